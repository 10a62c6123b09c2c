/*
 * Tests that DatechCAServer exports the certificate registered for a user code, accepts
 * SHA1withRSA signatures made with that user's PKCS#12 key, refuses bad ones with distinct codes,
 * and logs the signer's subject DN in t_ca_keyData. The helpers read key files under target/keys,
 * sign texts into Base64 bytes, and query the ca database directly to see what was logged. Each
 * text carries System.nanoTime() so that its log row can be found by plain text alone.
 */
package com.dalverio.nc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

/** Through DatechCAServer, the SQL Server stand-in driver and MariaDB; keys from stubs/make-keys.sh. */
public class DatechCAServerTest {

	private final DatechCAServer ca = new DatechCAServer();

	/**
	 * Other test classes compare against these DER bytes too, so the file for a user code is the
	 * single expected certificate.
	 */
	static byte[] userCertificate(String userCode) throws Exception {
		return Files.readAllBytes(Paths.get("target/keys/datech-" + userCode + ".cer"));
	}

	/**
	 * Signs the text's bytes with the private key under alias "key" and returns the Base64 text of
	 * the signature as bytes, the form verify is given in these tests.
	 */
	private static byte[] sign(String userCode, String text) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream("target/keys/datech-" + userCode + ".p12"), "123456".toCharArray());
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign((PrivateKey) store.getKey("key", "123456".toCharArray()));
		sig.update(text.getBytes());
		return Base64.toBase64String(sig.sign()).getBytes();
	}

	/** The Base64 signature with its first character changed: still Base64, no longer the signature. */
	static byte[] tampered(byte[] signature) {
		byte[] copy = signature.clone();
		// Swapping only between 'A' and 'B' keeps the first character inside the Base64 alphabet,
		// so decoding still succeeds while the signature bits differ; for example "QUJD..."
		// becomes "AUJD...".
		copy[0] = (byte) (copy[0] == 'A' ? 'B' : 'A');
		return copy;
	}

	/** The userDn of the t_ca_keyData row logged for this plain text, or null. */
	static String loggedDn(String plainData) throws Exception {
		// Opens its own connection and closes it in finally; if the same plain text was logged
		// more than once, only the first row read is returned.
		Connection con = new DeanDBConnection("ca").getCon();
		try {
			PreparedStatement st = con.prepareStatement("SELECT userDn FROM t_ca_keyData WHERE plainData=?");
			st.setString(1, plainData);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	/**
	 * Column 2 of SHOW STATUS holds the value of Threads_connected, the number of connections open
	 * on the database server at that moment.
	 */
	private static int openConnections(Connection con) throws Exception {
		ResultSet rs = con.createStatement().executeQuery("SHOW STATUS LIKE 'Threads_connected'");
		rs.next();
		return rs.getInt(2);
	}

	@Test
	public void exportsTheUsersCertificate() throws Exception {
		assertArrayEquals(userCertificate("1001"), ca.exportCertificate("1001".getBytes()));
		assertNull(ca.exportCertificate("9999".getBytes()));
	}

	@Test
	public void verifiesALoginSignatureAndLogsTheCertificatesDn() throws Exception {
		String text = "login " + System.nanoTime();
		// 201 is the code expected for an accepted signature.
		assertEquals(201, ca.verify("1001".getBytes(), text.getBytes(), sign("1001", text), true));
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(userCertificate("1001")));
		// The logged DN must equal the toString form of the certificate's subject principal.
		assertEquals(cert.getSubjectX500Principal().toString(), loggedDn(text));
	}

	@Test
	public void refusesBadSignaturesExpiredAndMissingCertificates() throws Exception {
		String text = "login " + System.nanoTime();
		byte[] good = sign("1001", text);
		// 204 is expected for a signature that decodes but does not match.
		assertEquals(204, ca.verify("1001".getBytes(), text.getBytes(), tampered(good), true));
		// User 1002's signature is genuine, so the expected 207 has to come from that user's
		// certificate rather than from the signature.
		assertEquals(207, ca.verify("1002".getBytes(), text.getBytes(), sign("1002", text), true));
		Connection con = new DeanDBConnection("ca").getCon();
		// Counted on a connection opened beforehand, so that connection is in both the before and
		// after figures.
		int before = openConnections(con);
		// User code 9999 has no registered certificate; 210 is expected.
		assertEquals(210, ca.verify("9999".getBytes(), text.getBytes(), good, true));
		// Polls up to 20 times at 100 ms, about 2 seconds, for the server's count to fall back
		// before the assertion.
		for (int i = 0; i < 20 && openConnections(con) > before; i++) {
			Thread.sleep(100);
		}
		// Any connection that verify opened and left open keeps the count above its value before
		// the call.
		assertEquals("connections left open", before, openConnections(con));
		con.close();
	}

	@Test
	public void verifiesAnOperationSignature() throws Exception {
		String text = "operation " + System.nanoTime();
		// An operation signature is made exactly as a login one and is expected to give 201 as
		// well.
		assertEquals(201, ca.verifyOperationSignature("1001".getBytes(), text.getBytes(), sign("1001", text), true));
	}
}
