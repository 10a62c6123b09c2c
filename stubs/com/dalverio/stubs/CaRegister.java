package com.dalverio.stubs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Stand-in for the CA's registration authority (outside this plug-in): it registers a
 * user's certificate for a user code of the application 'nc' in the CA database named
 * by DAdb.property, in state 2, replacing what that code had before.
 * Usage: CaRegister CODE CERT.der [CODE CERT.der ...]
 */
public class CaRegister {

	public static void main(String[] args) throws Exception {
		for (int i = 0; i + 1 < args.length; i += 2) {
			register(args[i], Files.readAllBytes(Paths.get(args[i + 1])));
			System.out.println("registered " + args[i + 1] + " for user code " + args[i]);
		}
	}

	private static void register(String userCode, byte[] der) throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		String serialNo = cert.getSerialNumber().toString(16);
		Properties db = new Properties();
		InputStream in = CaRegister.class.getResourceAsStream("/DAdb.property");
		db.load(in);
		in.close();
		Connection cn = DriverManager.getConnection("jdbc:mysql://" + db.getProperty("database_ip") + ":"
				+ db.getProperty("database_port") + "/" + db.getProperty("database_name"),
				db.getProperty("database_user"), db.getProperty("database_pass"));
		try {
			update(cn, "DELETE FROM t_ra_appIdentity WHERE identityCode=?", userCode);
			update(cn, "DELETE FROM t_ra_user WHERE certSerial=?", serialNo);
			update(cn, "DELETE FROM t_ca_cert WHERE serialNo=?", serialNo);
			PreparedStatement st = cn.prepareStatement(
					"INSERT INTO t_ca_cert (serialNo, derCode, state, dn) VALUES (?, ?, 2, ?)");
			st.setString(1, serialNo);
			st.setBytes(2, der);
			st.setString(3, cert.getSubjectX500Principal().toString());
			st.executeUpdate();
			st = cn.prepareStatement("INSERT INTO t_ra_user (certSerial) VALUES (?)",
					Statement.RETURN_GENERATED_KEYS);
			st.setString(1, serialNo);
			st.executeUpdate();
			ResultSet keys = st.getGeneratedKeys();
			keys.next();
			st = cn.prepareStatement("INSERT INTO t_ra_appIdentity (userId, identityCode, appId) "
					+ "VALUES (?, ?, (SELECT id FROM t_ra_app WHERE alias='nc'))");
			st.setLong(1, keys.getLong(1));
			st.setString(2, userCode);
			st.executeUpdate();
		} finally {
			cn.close();
		}
	}

	private static void update(Connection cn, String sql, String value) throws Exception {
		PreparedStatement st = cn.prepareStatement(sql);
		st.setString(1, value);
		st.executeUpdate();
	}
}
