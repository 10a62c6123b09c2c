/*
 * Looks up a user's DER certificate in a SQL Server database and uses it to check an RSA
 * signature, as an implementation of ICAServer. exportCertificate and getUserDN run the same chain
 * of nested subqueries, keyed by the identity code passed as userPk: one returns the certificate
 * bytes and the other its dn column. verify and verifyOperationSignature log the request to
 * t_ca_keyData through Writelog, then parse the exported certificate, check its validity period,
 * Base64-decode the signature and verify it with SHA1withRSA. They report the outcome as integer
 * codes. Every database call opens its own connection through getConnection, which reads its
 * settings from a classpath properties resource.
 */
package com.dalverio.nc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import nc.vo.uap.security.ICAServer;

/**
 * Holds no fields, so each public call stands alone and one instance can serve any number of
 * users.
 */
public class DatechCAServer implements ICAServer {

    public DatechCAServer() {
    }

	/**
	 * 从数据库查询某用户的证书
	 * @param userPk 用户ID，从UsbKey获取
	 * @return byte[]存放从数据库中获取到的证书数据，NULL为异常。
	 */
    public byte[] exportCertificate(byte[] userPk) {
    	
        System.out.println("SSSDatechCAServer exportCertificate("
                + new String(userPk)
                + ").........");
        
		// The query goes from the identity code through t_ra_appIdentity, limited to the
		// application whose alias is 'nc', to the user's certSerial. It then selects the DER bytes
		// of the state-2 certificate with that serial number. Each nested subquery is compared
		// with '=', so one that returns several rows raises a database error, which ends in the
		// catch block and returns null.
		String strSql = "select derCode from t_ca_cert where state=2 and "
				+ "serialNo=(select certSerial from t_ra_user where "
				+ "(id = (select userId from t_ra_appIdentity where "
				+ "identityCode=? and "
				+ "appId=(select id from t_ra_app where alias='nc'))))";

		PreparedStatement pstmt = null;
		Connection cn = null;
		ResultSet rsAllInfo = null;
		try {
            cn = getConnection();
            pstmt = cn.prepareStatement(strSql);
            // userPk is turned into text with the platform default charset; getUserDN does the
            // same, so both queries match the same identity code.
            pstmt.setString(1, new String(userPk));
            rsAllInfo = pstmt.executeQuery();
            // Only the first matching row is read. With no row at all, resources are closed and
            // null is returned; verify then passes that null to the certificate parser, which
            // throws and turns it into 210.
            if (!rsAllInfo.next()) {
                rsAllInfo.close();
                pstmt.close();
                cn.close();
                return null;
            }
            // The column is copied in 8192-byte chunks until read returns -1, so a 20000-byte
            // certificate takes reads of 8192, 8192 and 3616 bytes. A SQL NULL column gives a null
            // stream, which throws here and ends in the catch block.
            InputStream bin = rsAllInfo.getBinaryStream("derCode");
            java.io.ByteArrayOutputStream der = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int len;
            while ((len = bin.read(b, 0, b.length)) > 0) {
                der.write(b, 0, len);
            }
            bin.close();

			rsAllInfo.close();
			pstmt.close();
			cn.close();
			return der.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure closes whatever was opened and returns null. This includes a null
			// connection from getConnection, which throws as soon as prepareStatement is called.
			// Each close sits in its own try, so one failing close does not skip the others.
			try {
				if (rsAllInfo != null){
					rsAllInfo.close();	
				}
			} catch (Exception ex2) {
			}
			try {
				if (pstmt != null){
					pstmt.close();
				}
			} catch (Exception ex2) {
			}
			try {
				if (cn != null){
					cn.close();
				}
			} catch (Exception ex2) {
			}
            e.printStackTrace();
            System.out.println("SSSDatech CAServer Error======>DB Error:"
                    + e.getMessage());

            return null;
        } 
    }

    /**
     * 验证电子签名
	 * 证书从数据库中取出；
	 * @param byte[] userPk
	 *            用户ID
	 * @param byte[] plainData
	 *            明文数据
	 * @param byte[] cipherData
	 *            签名数据
	 * @return 所定义的错误码
	 */
	public int verify(byte[] userPk, byte[] plainData, byte[] cipherData, boolean bWriteLog) {

		// Returns 211 when a requested log write fails, 210 when no certificate can be parsed, and
		// 207 when the certificate is outside its validity period. It returns 204 when the
		// signature does not verify or cannot be checked, and 201 when it verifies. The checks run
		// in that order, so an earlier failure hides the later ones.
		System.out.println("SSSDatechCAServer verify("
				+ new String(userPk)
				+ ","
				+ new String(plainData)
				+ ","
				+ new String(cipherData)
				+ ").........");	
		
		// With bWriteLog set, a failed insert stops here, before the certificate is even looked
		// up.
		if (bWriteLog) {
			// 向t_ca_keyData表中插入数据
			boolean bRet = Writelog(userPk, plainData, cipherData);
			if (!bRet) {
				return 211;
			}
		}		

		// 导出证书
		byte[] b = this.exportCertificate(userPk);
        X509Certificate cert;

        try {
            // 获取证书对象
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Parsing sits inside the try, so a null array from exportCertificate or malformed DER
            // ends in 210. After a successful parse the request is written to t_ca_keyData
            // whatever bWriteLog says, and the result of that write is ignored.
            cert = (X509Certificate) cf
                    .generateCertificate(new ByteArrayInputStream(b));

			// 向t_ca_keyData表中插入数据
			Writelog(userPk, plainData, cipherData);

        } catch (Exception ex) {
            System.out.println("SSSDatech CAServer Error======>generateCertificate Error:"
                    + ex.getMessage());
            return 210;
        }

        // checkValidity compares against the current time, so an expired or not-yet-valid
        // certificate returns 207 before any signature work.
        if (!VerifyCertValidTime(cert)) {
            System.out.println("SSSDatech CAServer Error======>Error:The X509Certificate is invalid!");
            return 207;
        }
        
        // 验证签名 
		boolean bSuccess = false;
		try {
			// cipherData is treated as Base64 text of the raw signature bytes. A decoding error, a
			// missing algorithm or a wrong key type is caught below and leaves bSuccess false, so
			// it is reported as 204 like a plain mismatch.
			byte[] _sig = org.bouncycastle.util.encoders.Base64.decode(new String(
					cipherData));
			System.out.println("SSSDatechCAServer sigValue:" + _sig.length);
			
			// SHA1withRSA hashes plainData with SHA-1 and checks the PKCS#1 signature against the
			// certificate's public key, so plainData must be exactly the bytes that were signed.
			Signature sig = Signature.getInstance("SHA1WITHRSA");
			PublicKey publickey = cert.getPublicKey();

			sig.initVerify(publickey);
			sig.update(plainData);
			bSuccess = sig.verify(_sig);
			System.out.println("SSSDatechCAServer sig check return " + bSuccess);
		} catch (Exception e) {
			System.out.println("SSSDatech CAServer Error======>VerifySignature Error:"
					+ e.getMessage());
		}

		if (!bSuccess) {
			return 204;
		} else {
			return 201;
		}
	}

	public int verifyOperationSignature(byte[] userPk, byte[] plainData, byte[] cipherData, boolean bWriteLog) {
		
		// Performs the same steps as verify with the same return codes. The two bodies are
		// line-for-line identical, so a change to one must be repeated in the other.
		System.out.println("SSSDatechCAServer verify("
				+ new String(userPk)
				+ ","
				+ new String(plainData)
				+ ","
				+ new String(cipherData)
				+ ").........");	
		
		if (bWriteLog) {
			// 向t_ca_keyData表中插入数据
			boolean bRet = Writelog(userPk, plainData, cipherData);
			if (!bRet) {
				return 211;
			}
		}		

		// 导出证书
		byte[] b = this.exportCertificate(userPk);
        X509Certificate cert;

        try {
            // 获取证书对象
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf
                    .generateCertificate(new ByteArrayInputStream(b));

			// 向t_ca_keyData表中插入数据
			Writelog(userPk, plainData, cipherData);

        } catch (Exception ex) {
            System.out.println("SSSDatech CAServer Error======>generateCertificate Error:"
                    + ex.getMessage());
            return 210;
        }

        if (!VerifyCertValidTime(cert)) {
            System.out.println("SSSDatech CAServer Error======>Error:The X509Certificate is invalid!");
            return 207;
        }
        
        // 验证签名 
		boolean bSuccess = false;
		try {
			byte[] _sig = org.bouncycastle.util.encoders.Base64.decode(new String(
					cipherData));
			System.out.println("SSSDatechCAServer sigValue:" + _sig.length);
			
			Signature sig = Signature.getInstance("SHA1WITHRSA");
			PublicKey publickey = cert.getPublicKey();

			sig.initVerify(publickey);
			sig.update(plainData);
			bSuccess = sig.verify(_sig);
			System.out.println("SSSDatechCAServer sig check return " + bSuccess);
		} catch (Exception e) {
			System.out.println("SSSDatech CAServer Error======>VerifySignature Error:"
					+ e.getMessage());
		}

		if (!bSuccess) {
			return 204;
		} else {
			return 201;
		}
	}

    // 验证证书是否过期
	private boolean VerifyCertValidTime(X509Certificate cert) {

        // Returns true only when the current time lies between the certificate's notBefore and
        // notAfter. The exception checkValidity throws for an expired or not-yet-valid certificate
        // becomes false.
        System.out.println("SSSDatechCAServer VerifyCertValidTime.........");

		try {
			Date today = new Date();
			cert.checkValidity(today);
		} catch (Exception e) {
			System.out.println("SSSDatech CAServer Error======>VerifyCertValidTime Error:"
					+ e.getMessage());
			return false;
		}

		return true;
	}

    // 签名信息写数据库日志
	private boolean Writelog(byte[] userPk, byte[] plainData, byte[] cipherData) {

        // Inserts one row holding the certificate dn, the plain text, the signature text and a
        // 14-character timestamp. Returns true only when the insert completes without an
        // exception.
        System.out.println("SSSDatechCAServer Writelog.........");
        
        String userDn = this.getUserDN(userPk);
        String plainDatas = new String(plainData);
        String cipherDatas = new String(cipherData);	

        // kk is the 1–24 hour field, so half past midnight formats its time part as 243000, while
        // 13:05:09 gives 130509.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmss");   
        Date today = new Date();       
        String workDate =dateFormat.format(today);
        
        String strSql = "INSERT INTO t_ca_keyData (userDn, plainData, signData, workDate) VALUES (?, ?, ?, ?)";

        PreparedStatement st = null;
        Connection cn = null;
        try {      	
            cn = getConnection();
            st = cn.prepareStatement(strSql); //由st执行SQL语句
            // getUserDN may return null when no certificate matches. String.valueOf then stores
            // the four-character text "null" rather than a SQL NULL.
            st.setString(1, String.valueOf(userDn));
            st.setString(2, plainDatas);
            st.setString(3, cipherDatas);
            st.setString(4, workDate);
            st.executeUpdate();
            st.close();
            cn.close();
            return true;

		} catch (Exception e) {
			// On any failure, each opened resource is closed in its own try, so one failing close
			// does not skip the rest, and false is reported.
			try {
				if (cn != null){
					cn.close();	
				}
			} catch (Exception ex2) {
			}
			try {
				if (st != null){
					st.close();
				}
			} catch (Exception ex2) {
			}
			try {
				if (cn != null){
					cn.close();
				}
			} catch (Exception ex2) {
			}
            e.printStackTrace();
            System.out.println("SSSDatech CAServer Error======>DB Error:"
                    + e.getMessage());

            return false;
        } 
	}

    // 获取证书userDN
    private String getUserDN(byte[] userPk) {

        System.out.println("SSSDatechCAServer getUserDN.........");
	
		// Uses the same lookup chain as exportCertificate but reads the dn column. Returns null
		// when no row matches or any database error occurs.
		String strSql = "select dn from t_ca_cert where state=2 and "
				+ "serialNo=(select certSerial from t_ra_user where "
				+ "(id = (select userId from t_ra_appIdentity where "
				+ "identityCode=? and "
				+ "appId=(select id from t_ra_app where alias='nc'))))";

		PreparedStatement pstmt = null;
		Connection cn = null;
		ResultSet rsAllInfo = null;
		String userDn = null;

		try {
            cn = getConnection();
            pstmt = cn.prepareStatement(strSql);
            pstmt.setString(1, new String(userPk));
            rsAllInfo = pstmt.executeQuery();
            if (!rsAllInfo.next()) {
                rsAllInfo.close();
                pstmt.close();
                cn.close();
                return null;
            }
            userDn = rsAllInfo.getString("dn");

			rsAllInfo.close();
			pstmt.close();
			cn.close();
			return userDn;

		} catch (Exception e) {
			try {
				if (rsAllInfo != null){
					rsAllInfo.close();	
				}
			} catch (Exception ex2) {
			}
			try {
				if (pstmt != null){
					pstmt.close();
				}
			} catch (Exception ex2) {
			}
			try {
				if (cn != null){
					cn.close();
				}
			} catch (Exception ex2) {
			}
            e.printStackTrace();
            System.out.println(e.getMessage());
            return null;
        } 
	} // getUserDN
	
    /*
     *DBOperation begin...
     */
    private Connection getConnection() {

        // 打印系统日志
        System.out.println("===========开始连接数据库\n");
         
		Properties properties = new Properties();
        try {
			// The resource is read from the classpath root. If it is missing, load throws and the
			// error is only logged, which leaves properties empty.
			InputStream isPg = super.getClass().getResourceAsStream("/DAdb.property");
			
			properties.load(isPg);
        } catch (Exception ex) {
            System.out.println("SDTechServerVerifierPfx Error======>" + ex
                    + "file SDdb.properties not found");
        }	

		String jdbcDriver = properties.getProperty("database_driver");
		String jdbcHost = properties.getProperty("database_ip");
		String jdbcPort = properties.getProperty("database_port");
		String jdbcDB = properties.getProperty("database_name");
		String jdbcUser = properties.getProperty("database_user");
		String jdbcPassword = properties.getProperty("database_pass");

		String connRes = "jdbc:sqlserver://" + jdbcHost + ":" + jdbcPort
				+ ";DatabaseName=" + jdbcDB;
		
        // An empty database name or user returns null without trying to connect. Callers then fail
        // at prepareStatement and fall into their catch blocks.
        if ((jdbcDB.length() == 0) || (jdbcUser.length() == 0)) {
            System.out.print("SDTechServerVerifierPfx Error=======> 数据源错误");
            return null;
        }

        try {
            //装载JDBC驱动程序
            Class.forName(jdbcDriver);

            //建立连接，经过DriverManager的getConnection()方法获得，其中url,user,pwd是String类型的。 
            Connection cn = DriverManager.getConnection(connRes, jdbcUser,
                    jdbcPassword);
            System.out.println("===========连接数据库字符串" + connRes + "\n");
            System.out.print("bbbbbbbbbbbbbbbb======>用户名 " + jdbcUser + "\n");
            System.out.print("bbbbbbbbbbbbbbbb======> 密码" + "******" + "\n");
            return cn;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            System.out.println("SDTechServerVerifierPfx Error-a======>driver loader Error:"
                    + e.getMessage());
        } catch (SQLException e) {
            System.out.println("SDTechServerVerifierPfx Error-b======>driver loader Error:"
                    + e.getMessage());
        } 

        // Reached only after a caught driver-loading or SQL error.
        return null;
    }
    /*
     *DBOperation end...
     */
} // DatechCAServer
