/*
 * Signs and verifies data on the server side with a key pair taken from a PKCS#12 file, presented
 * through the IUsbKey interface. The file's path and password come from SDeanServer.properties in
 * the working directory, read lazily by ReadConfig. ReadPfxCert fills the static certificate,
 * private key and public key on first use. sign, verify, getUserID and exportCertificate each
 * trigger that load when their field is still null, so every instance shares one loaded key set.
 * Failures are printed and turned into null, empty or 204 results rather than thrown.
 */
package com.dalverio.nc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import nc.vo.uap.security.IUsbKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 服务端USBKEY实现类，使用PFX证书文件完成签名和验签<br>
 * 没有列出的方法请参考IUsbKey接口的描述<br>
 */
public class DeanKeyServer implements IUsbKey{
    private static boolean sysOutFlag = true;
    /**
     * Checked once in the static block below, so BouncyCastle ("BC") is registered before any
     * Signature or KeyStore lookup by provider name.
     */
    private static int wasFlag = 1;                  //为1时注册BouncyCastle安全提供者
    private static String pfxPW="";//服务器证书的密码,从SDeanServer.properties中读取
    private static String pfxName="";//服务器证书文件所在的路径,从SDeanServer.properties中读取

	/**
	 * Set only by ReadPfxCert; it stays null until a PFX load reaches the end of its alias loop.
	 */
	private static X509Certificate ServerCert = null;			//用户证书保存证书的变量
	private static PrivateKey ServerPriKey = null; 				//用户证书保存私钥的变量
	private static PublicKey ServerPubKey = null;				//用户证书保存公钥的变量
    static {
    	
        if(1 == wasFlag) {
			Security.addProvider(new BouncyCastleProvider());
			Security.insertProviderAt(new BouncyCastleProvider(), 2);
		}
    } 
            
    /**
     * 判断USBKEY是否存在
     */
    public boolean isUsbKeyExistent() {
    	System.out.println("SSSDeanKeyServer isUsbKeyExistent.........");
        int certLen = 0;
        // certLen is fixed at 0, so this method returns true every time, whatever hardware is
        // present.
        if(0==certLen) {
            return true;
        }
        else {
            return false;
        }
    }
                
    /**
    * 检查用户密码,如果正确,返回true
    * @param psw     密码
    * @return boolean
    */
    public boolean checkPasswd(byte[] psw) {
        System.out.println("SSSDeanKeyServer checkPasswd.........");
    	// Decoded with the platform default charset, so the caller's bytes must use the same
    	// encoding the properties file used.
    	String passwd=new String(psw);
    	// An empty password is taken as "config not yet read". If the file sets password to empty,
    	// every call returns false.
    	if(pfxPW.length()==0)
			ReadConfig();
        if(pfxPW.length()!=0 && pfxPW.contentEquals(passwd)){
			System.out.println("=====>>>>>>Server cert password allocation is ok!" );
			return true;
		}
		System.out.println("******>>>>>>Server cert password error!" );
		return false;
    }

    /**
    * 获取USB时使用
    * @return byte[] 返回userid
    */
    public byte[] getUserID() {
    	System.out.println("SSSDeanKeyServer getUserID.........");
    	String userid="";
    	try{	
			System.out.println("======>>>>>>GetUserID begin!");
			if(ServerCert==null){
				System.out.println("======>>>>>>Get user name, get server pfx begin....." );
				ReadPfxCert();
			}
			if(ServerCert==null)
				throw new Exception("******>>>>>>ServerCert is null error!");
            String UserDN=ServerCert.getSubjectDN().toString();
			if(sysOutFlag)System.out.println("======>>>>>>User DN:"+UserDN);
            String UserIssuer=ServerCert.getIssuerDN().toString();
			if(sysOutFlag)System.out.println("======>>>>>>User Issusr:"+UserIssuer);
            // Takes the text between the last "CN=" and the last ",OU=". For "CN=srv01,OU=IT,O=X"
            // that is substring(3, 8), giving "srv01". If OU comes before CN, or either is absent,
            // substring throws, and the catch returns empty bytes.
            int posIndexa = UserDN.lastIndexOf("CN=");
            int posIndexb = UserDN.lastIndexOf(",OU=");
			userid = UserDN.substring(posIndexa + 3,posIndexb);
			if(sysOutFlag)System.out.println("======>>>>>>GetUserID end!" + userid);
			if(userid.length()==0)
				throw new Exception("******>>>>>>UserDN is null error!");
        }catch(Exception e){
            System.out.println("******>>>>>>Get user id error!" + e.getMessage());
            e.printStackTrace();
        }
        return userid.getBytes();
    }
	
    /**
     * 获取USBKEY的证书，主要用来获得证书的＂subject＂等相关信息
     * @return byte[]
     */
    public byte[] exportCertificate() {
    	System.out.println("SSSDeanKeyServer exportCertificate.........");
		// If loading fails, ServerCert stays null and the call below throws NullPointerException,
		// which the catch turns into a null return.
		if (ServerCert==null) {
			System.out.println("======>>>>>>Export cert, get server pfx begin....." );
        	ReadPfxCert();
		}
		try{
			// Returns only the DER-encoded to-be-signed part of the certificate, not the full
			// certificate with its signature.
			return ServerCert.getTBSCertificate();
		}catch(Exception ex){
			System.out.println("******>>>>>>Export cert error!" );
			ex.printStackTrace();
			return null;
		}
    }

    /**
     * 私钥签名
     * @param orgData 原始文件
     * @return byte[]
     */
    public byte[] sign(byte[] orgData) {
    	System.out.println("SSSDeanKeyServer sign.........");
        try {			
			String b64Sign ;
			byte [] sgndata ;
			if(ServerPriKey==null){
				System.out.println("======>>>>>>Sign data, get server pfx begin....." );
				ReadPfxCert();
			}
			if(ServerPriKey==null)
				throw new Exception("Prikey is  null error!");
			// Needs the "BC" provider registered in the static block; another provider name here
			// would have to match what verify uses.
			Signature signature = Signature.getInstance("MD5withRSA","BC");
            signature.initSign(ServerPriKey);
			signature.update(orgData);
			sgndata = signature.sign();
			System.out.println("======>>>>>>Sign data success!" + sgndata.toString());
			
			// The result is Base64 text as bytes, not raw signature bytes, and verify expects that
			// same form.
			b64Sign = org.bouncycastle.util.encoders.Base64.toBase64String(sgndata);
			System.out.println("======>>>>>>Sign data base64 encoder success!" + b64Sign );
			return b64Sign.getBytes();
        } catch (Exception e) {
        	e.printStackTrace();
            System.out.println("******>>>>>>sign data error");
            return null;
        }
    }
    
    /**
     * 验证签名/验章 
     * @param orgData 原始文件
     * @param sigData 待验证的签名结果
     * @return int 201 签名正确, 204 签名错误
     */
    public int verify(byte[] orgData, byte[] sigData) {
    	System.out.println("SSSDeanKeyServer verify.........");
		boolean flag = false;
        try {									
			// Decoding happens before the key load, so malformed Base64 ends in 204 without
			// touching the PFX file.
			byte[] decodedBytes = org.bouncycastle.util.encoders.Base64.decode(new String(sigData));
			if(ServerPubKey==null){
				System.out.println("======>>>>>>Verify data, get server pfx begin....." );
				ReadPfxCert();
			}
            Signature sig = Signature.getInstance("MD5withRSA","BC");
			// If loading left ServerPubKey null, initVerify throws, and any exception in this
			// block leaves flag false, giving 204.
			sig.initVerify(ServerPubKey);
			sig.update(orgData);
			flag = sig.verify(decodedBytes);
        } catch (Exception e) {
			System.out.println("******>>>>>>VerifySignature Error:"+e.getMessage());
			e.printStackTrace();
        }
		if(!flag)
			return 204;  //签名错误
		return 201; //签名正确
    }
    /**
	 *读取SDeanServer.properties配置文件
	 */
	private void ReadConfig() {

		try {
			System.out.println("SSSDeanKeyServer ReadConfig.........");			
			// Resolved against the process's current working directory, so the server must be
			// started from the directory holding this file.
			File file = new File("SDeanServer.properties");   //相对于当前工作目录
			FileInputStream fi = new FileInputStream(file);
			Properties props = new Properties();    
			props.load(fi);                                       
		    // pfxName is null when the key is missing; ReadPfxCert then fails building the File
		    // and only logs the error.
		    pfxName=props.getProperty("pfxName"); 				 // 获取pfxName
		    System.out.println("SSSDeanKeyServer ReadConfig: pfxName("+pfxName + ").........");
		    pfxPW=props.getProperty("password", "");
		    System.out.println("SSSDeanKeyServer ReadConfig: pfxPW(******).........");
			
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("SSSDeanKeyServer ReadConfig:Error:读取证书配置文件出错!");
		}
	}
	private boolean VerifyCertValidTime(X509Certificate cert){
		System.out.println("SSSDeanKeyServer VerifyCertValidTime.........");
		boolean rv = true ;
		try {
			Date now = new Date();
			// Throws when now is after notAfter or before notBefore, and either case makes the
			// method return false.
			cert.checkValidity(now);									
       }  catch (Exception e2) {
           rv = false;
		   System.out.println("******>>>>>>VerifyCertValidTime Error:"+e2.getMessage());
       }
		return rv;
	}
 
 private String RunTimeFormate(){
		System.out.println("SSSDeanKeyServer RunTimeFormate.........");
		// kk is hour-of-day 1–24, so half past midnight prints its hour as 24. The string has 14
		// digits and is used only in log lines.
		String pattern = "yyyyMMddkkmmss";
		//获得当前时间格式化日期
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(pattern);
		Date date = new Date();
		String pattDate = sdf.format(date);
		return pattDate;
	 }
	
	private void ReadPfxCert(){
 		try{                         		
 			System.out.println("SSSDeanKeyServer ReadPfxCert.........");
 			// Runs ReadConfig only when no password has been read yet, so pfxName is set before
 			// the file is opened below.
 			if (pfxPW.length() == 0)
				ReadConfig();
			
			// 取得保护私钥的口令(与导出P12证书时输入的口令应一致)
			String pswd = pfxPW;
			
			if(sysOutFlag)System.out.println("======>>>>>>Get pfxcert begin!" + RunTimeFormate());
			
			KeyStore p12 = null;
			
			try {					
				// Looks up the PKCS#12 store by name from the BouncyCastle provider. The two
				// specific failures are rethrown with readable messages.
				p12 =KeyStore.getInstance("pkcs12","BC");
			} catch (KeyStoreException e) {
				throw new Exception(" Unable rightness explains the pfx document error! ");
			} catch (NoSuchProviderException err1) {				
				throw new Exception(" Security Provider set error! ");
			}								
					
	       //得到证书文件输入流		
			java.io.File ff = new java.io.File(pfxName);
                       	
			FileInputStream fis = new FileInputStream(ff);
	   
			if(sysOutFlag)System.out.println("======>>>>>>Get pfxcert begin! new FileInputStream" + RunTimeFormate());			
			try {						
				//得到密钥库

				System.out.println("======>>>>>>load pfx");
				// The same password unlocks the store here and each private key in the loop below.
				p12.load(fis, pswd.toCharArray());	
				if(sysOutFlag)System.out.println("======>>>>>>Get pfxcert begin! load prxstore end" + RunTimeFormate());			
			} catch (CertificateException err1) {
				throw new Exception(" The prx certificate form error! ");
			} catch (NoSuchAlgorithmException errs) {
				throw new Exception("Cert algorithm don't hold out error! ");
			} catch (FileNotFoundException errf) {
				throw new Exception("The certificate file don't find error! ");
			} catch (IOException err2) {
				throw new Exception("The certificate read error! ");
			} finally {
				// Closes the stream whether load succeeded or threw.
				fis.close();
			}
			
			X509Certificate rcert = null;
			String alias = "";
    		// Each alias overwrites ServerPriKey and ServerPubKey when it has a key or
    		// certificate, so with several entries the last one that has each wins.
    		for (Enumeration<String> e = p12.aliases(); e.hasMoreElements();) {
    			alias = e.nextElement();
    			if(sysOutFlag)System.out.println("======>>>>>>Get pfxcert begin! load prxstore end, keystroe element to string" + RunTimeFormate());			
				 if(sysOutFlag)System.out.println("======>>>>>>str2("+alias+")");
				//加载私钥和公钥证书
            	PrivateKey pk = (PrivateKey) p12.getKey(alias, pswd.toCharArray());
				if(pk!=null)
				ServerPriKey=pk;
				if(sysOutFlag)System.out.println("======>>>>>>Get pfxcert begin! Get prikey" + RunTimeFormate());				
				rcert = (X509Certificate) p12.getCertificate(alias);
				if(rcert!=null){
					if(sysOutFlag)System.out.println("======>>>>>>Get pfxcert begin! Get cert" + RunTimeFormate());				
				    ServerPubKey=rcert.getPublicKey();
				    if(sysOutFlag)System.out.println("======>>>>>>Get pfxcert begin! get pubkey" + RunTimeFormate());				
				}

			}
			if(ServerPriKey==null)
				System.out.println("******>>>>>>Decode server certificate prikey error!");
			if(ServerPubKey==null)
				System.out.println("******>>>>>>Decode server certificate pubkey error!");
			// rcert comes from the last alias, so ServerCert can be null even though an earlier
			// alias supplied the keys.
			ServerCert=rcert;
			System.out.println("======>>>>>>Decode server certificate Success!");
		}catch(Exception e){
			// Any failure is only logged. Fields not yet assigned stay null, and callers recheck
			// them after this returns.
			System.out.println("******>>>>>>Decode server certificate Error:"+e.getMessage());
		}
    }

}
