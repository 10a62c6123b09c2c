/*
 * Verifies MD5withRSA signatures against a server certificate loaded from the classpath and, on
 * request, records each verification in a MySQL table. ReadConfig fills static fields with the
 * server ID and key password, and those fields are shared by every instance. The certificate
 * resource name is built from the ID as "<serverID>.cer". verify reads the config, decodes the
 * Base64 signature, loads and caches the certificate and public key, checks the validity dates,
 * verifies, logs through Writelog and getDBConnection when asked, and returns a numeric status.
 * exportCertificate hands out the cached certificate's TBS bytes.
 */
package com.dalverio.nc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import nc.vo.uap.security.ICAServer;
import nc.vo.uap.security.SupplierConfig;
import nc.vo.uap.security.SupplierConfigTool;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DeanCAServer implements ICAServer {
	/**
	 * Gates the extra console traces in verify, Writelog and ReadPfxCert.
	 */
	private static boolean sysOutFlag = true;

	private static String stcertPW = "";

	private static String stencCert = "";

	/**
	 * Static caches shared across all instances and calls; ReadX509Cert and ReadPfxCert both
	 * assign stServerPubKey as a side effect.
	 */
	private static X509Certificate stServerCert = null;

	private static PublicKey stServerPubKey = null;

	static {

		// Registers BouncyCastle so the "BC" provider named by ReadPfxCert's KeyStore lookup
		// exists; Security skips a provider whose name is already installed, so the second call
		// changes nothing once the first has added it.
		Security.addProvider(new BouncyCastleProvider());
		Security.insertProviderAt(new BouncyCastleProvider(), 2);
	}
	
	//读取配置文件
	private void ReadConfig() {
		
		System.out.println("SSSDeanCAServer ReadConfig.........");
		
		SupplierConfig conf = SupplierConfigTool.getInstance().getSupplierConfig();
				
		String serverID = conf.getServerID();
		
		stencCert = serverID + ".cer";
		
		System.out.println("SSSDeanCAServer ReadConfig: serverID(" + serverID + ").........");
				
		String serverKeyPasswd = conf.getServerKeyPasswd();
		
		stcertPW = serverKeyPasswd;
		
		System.out.println("SSSDeanCAServer ReadConfig: serverKeyPasswd(******).........");
	}
	
	private Connection getDBConnection() {
		
        System.out.println("SSSDatechCAServer getConnection.........");
        
		Properties configFile = new Properties();
		try {
			InputStream fis = super.getClass().getResourceAsStream(
					"/DAdb.property");
			configFile.load(fis);
			if (fis != null) {
				fis.close();
			}

		} catch (Exception e) {
			System.out.println("SSSDatechCAServer Error======>" + e
					+ "file DAdb.property not found");
		}
		String database_ip = configFile.getProperty("database_ip");
		String database_port = configFile.getProperty("database_port");
		String database_name = configFile.getProperty("database_name");
		String database_user = configFile.getProperty("database_user");
		String database_pass = configFile.getProperty("database_pass");
		String jdbcdriver = "com.mysql.jdbc.Driver";
		String connectString = "jdbc:mysql://" + database_ip + ":"
				+ database_port + "/" + database_name
				+ "?useUnicode=true&characterEncoding=utf-8";
		if (database_name.length() == 0 || database_user.length() == 0) {
			System.out
					.print("SSSDatechCAServer Error=======> 数据源错误");
			return null;
		}
		try {

			Class.forName(jdbcdriver);
			return DriverManager.getConnection(connectString,database_user,database_pass);
		} catch (ClassNotFoundException e) {
			System.out.println("Datech CAServer Error======>driver loader Error:"
					+ e.getMessage());
		} catch (SQLException e) {
			System.out
					.println("SSSDatechCAServer Error======>driver loader Error:" + e.getMessage());
		}

		return null;

	}

	/**
	 * Loads and caches the server certificate on the first call, then returns its DER-encoded
	 * TBSCertificate part, or null on any error.
	 */
	public byte[] exportCertificate(byte[] user_dn) {
		
        System.out.println("SSSDeanCAServer exportCertificate.........");
		
		try {
			System.out.println("======>>>>>>getUser cert begin!");
			
			if (stServerCert == null) {
				System.out.println("======>>>>>>Get user cert, get server cert begin.....");
				// If ReadConfig has not run yet, stencCert is still empty; ReadX509Cert detects
				// that, reads the config and rebuilds this path itself.
				stServerCert = ReadX509Cert("/com/dalverio/nc/" + stencCert);
			}
				
			if (stServerCert == null)
				throw new Exception("******>>>>>>ServerCert is null error!");
			return stServerCert.getTBSCertificate();
		} catch (Exception e) {
			System.out.println("******>>>>>>Export cert error!");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns 201 on success, 207 when the certificate is outside its validity period, 211 when
	 * flag is set and the log insert fails, and 204 otherwise. Any exception before verification
	 * leaves result false, so it ends as 204 unless logging fails. Example: flag true, bad
	 * signature, log written gives 204; the same call with a failed log gives 211.
	 */
	public int verify(byte[] user_dn, byte[] plain_data, byte[] signData,
			boolean flag) {
		
        System.out.println("SSSDeanCAServer verify.........");
        
		boolean result = false;
		try {
			
			ReadConfig();
			
			// signData is Base64 text, turned into a String with the platform default charset
			// before decoding.
			byte[] buf = org.bouncycastle.util.encoders.Base64.decode(new String(signData));

			// The key is loaded only once; later calls reuse the cached certificate and key.
			if (stServerPubKey == null) {
				System.out.println("======>>>>>>Verify data, get server pfx begin.....");
				if (stencCert == null) {
					ReadPfxCert();
				}
				// ReadX509Cert also sets stServerPubKey, which initVerify below depends on.
				stServerCert = ReadX509Cert("/com/dalverio/nc/" + stencCert);
			}
			
			// A null certificate makes checkValidity throw inside VerifyCertValidTime, so that
			// case also returns 207.
			boolean nResult = VerifyCertValidTime(stServerCert);
			if (!nResult) {
				System.out.println("******>>>>>>Error:The X509Certificate is invalid time!");
				return 207;
			}
			
			Signature certsignmd5verify = Signature.getInstance("MD5withRSA");
			certsignmd5verify.initVerify(stServerPubKey);
			certsignmd5verify.update(plain_data);
			result = certsignmd5verify.verify(buf);
			if (!result) {
				if (sysOutFlag)
					System.out.println("======>>>>>>Signdata verify end: false");
			} else if (sysOutFlag)
				System.out.println("======>>>>>>Signdata verify end: ture");

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("******>>>>>>VerifySignature Error:" + e.getMessage());
		}
		// Logging runs whatever the verification outcome, including after a caught exception, and
		// its failure takes precedence over 204.
		boolean nRet = true;
		if (flag) {
			nRet = Writelog(user_dn, plain_data, signData);
			if (!nRet) {
				System.out.println("******>>>>>>Write db log Error!");
				return 211;
			}
		}
		if (!result) {
			System.out.println("******>>>>>>Verify data false!");
			return 204;
		}
		
		System.out.println("======>>>>>>Verify data success!");
		return 201;
	}

	/**
	 * Inserts one row per call and closes the statement and connection on both the success path
	 * and the failure path. A null connection from getDBConnection makes prepareStatement throw,
	 * which yields false and so 211 in verify.
	 */
	private boolean Writelog(byte[] user_dn, byte[] plaindata, byte[] signdata) {
		
        System.out.println("SSSDeanCAServer Writelog.........");
		
		String USER_DN = new String(user_dn);
		String PLAINDATA = new String(plaindata);
		String SIGNDATA = new String(signdata);

		// "kk" is the 1–24 hour field, so the hour right after midnight is written as 24 rather
		// than 00.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddkkmmss");
		java.util.Date date = new java.util.Date();
		String strWORK_DATE = simpleDateFormat.format(date);
		if (sysOutFlag) {
			System.out.println("======>>>>>>Write log begin USER_DN:" + USER_DN);
		}
		if (sysOutFlag) {
			System.out.println("======>>>>>>Write log begin PLAINDATA:" + PLAINDATA);
		}
		if (sysOutFlag) {
			System.out.println("======>>>>>>Write log begin SIGNDATA:" + SIGNDATA);
		}
		if (sysOutFlag) {
			System.out.println("======>>>>>>Write log begin WORK_DATE:" + strWORK_DATE);
		}
		String Insertsql = "INSERT INTO t_ca_keyData (userDn, plainData, signData, workDate) VALUES (?, ?, ?, ?)";
		
		PreparedStatement stmt = null;
		Connection con = null;
		try {
			System.out.println("======>>>>>>Write log to db, get db connect begin.....");
			con = getDBConnection();
			stmt = con.prepareStatement(Insertsql);
			stmt.setString(1, USER_DN);
			stmt.setString(2, PLAINDATA);
			stmt.setString(3, SIGNDATA);
			stmt.setString(4, strWORK_DATE);

			stmt.executeUpdate();
			stmt.close();
			con.close();
			return true;
		} catch (Exception _e) {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
			}
			System.out.println("******>>>>>>Insert db log Error:" + _e.getMessage());
			_e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opens /com/dalverio/nc/server.pfx as PKCS#12 through the BC provider, using the password
	 * from ReadConfig, and caches the certificate and public key of its first entry. Errors while
	 * loading are dropped here; a store that never loaded makes aliases() throw, and the outer
	 * catch logs that.
	 */
	private void ReadPfxCert() {
		
        System.out.println("SSSDeanCAServer ReadPfxCert.........");
        
		try {
			KeyStore m_kstore = null;
			if(stcertPW.length()==0)
				ReadConfig();
			String password = stcertPW;
			try {
				m_kstore = KeyStore.getInstance("pkcs12", "BC");
			} catch (KeyStoreException e) {
				throw new Exception(" Unable rightness explains the pfx document error! ");
			} catch (NoSuchProviderException e) {
				throw new Exception(" Security Provider set error! ");
			}
			InputStream fin = super.getClass().getResourceAsStream("/com/dalverio/nc/server.pfx");
			if (sysOutFlag) {
				System.out.println("======>>>>>>Get pfxcert begin! new FileInputStream" + RunTimeFormate());
			}
				
				try {
					m_kstore.load(fin, password.toCharArray());
					if (sysOutFlag) {
						System.out.println("======>>>>>>Get pfxcert begin! load prxstore end" + RunTimeFormate());
					}
					if (fin != null) {
						fin.close();
					}
				} catch (CertificateException e2) {
				} catch (NoSuchAlgorithmException e2) {
				} catch (FileNotFoundException e2) {
				} catch (IOException e2) {
				} finally {
					if (fin != null) {
						fin.close();
					}
				}
			// Only the first alias is used; with several entries, which one comes first depends on
			// the KeyStore implementation.
			String AliasName = m_kstore.aliases().nextElement();
			X509Certificate cert = (X509Certificate) m_kstore
					.getCertificate(AliasName);

			stServerPubKey = cert.getPublicKey();
			stServerCert = cert;
			System.out.println("======>>>>>>Decode server certificate Success!");
		} catch (Exception e) {
			System.out.println("******>>>>>>Decode server certificate Error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Compares against the current time; expiry, a not-yet-valid date or a null certificate all
	 * give false.
	 */
	private boolean VerifyCertValidTime(X509Certificate cert) {
		
        System.out.println("SSSDeanCAServer VerifyCertValidTime.........");
        
		try {
			Date now = new Date();
			cert.checkValidity(now);
			return true;
		} catch (Exception e) {
			System.out.println("******>>>>>>VerifyCertValidTime Error:" + e.getMessage());
		}
		return false;
	}

	/**
	 * Gives the same timestamp format as Writelog, used only in ReadPfxCert's trace lines.
	 */
	private String RunTimeFormate() {
		
        System.out.println("SSSDeanCAServer RunTimeFormate.........");
        
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddkkmmss");
		java.util.Date date = new java.util.Date();
		String strTime = simpleDateFormat.format(date);
		return strTime;
	}

	/**
	 * Parses one X.509 certificate from a classpath resource and sets stServerPubKey from it. When
	 * the config is unread, the passed path is ignored and rebuilt from the server ID. A missing
	 * resource makes parsing fail, so the method returns null and leaves any earlier key in place.
	 */
	private X509Certificate ReadX509Cert(String PathUrl) {
		
        System.out.println("SSSDeanCAServer ReadX509Cert.........");
        
		try {
			if (stencCert.length() == 0) {
				ReadConfig();
				PathUrl = "/com/dalverio/nc/" + stencCert;
			}
			if (sysOutFlag) {
				System.out.println("======>>>>>>Get enccert begin! Cert path:"
						+ PathUrl);
			}
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			InputStream in = super.getClass().getResourceAsStream(PathUrl);
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
			if (in != null) {
				in.close();
			}

			stServerPubKey = cert.getPublicKey();
			System.out.println("======>>>>>>Decode server certificate Success!");
			return cert;
		} catch (Exception e) {
			System.out.println("******>>>>>>Decode server certificate Error:" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
}
