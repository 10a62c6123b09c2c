/*
 * Tests DeanKeyServer and DeanCAServer: password check, user id, export of the server
 * certificate's TBS part, sign and verify, and CA verification with logging. One test runs
 * HostLogin in a child JVM whose working directory is a new empty temporary directory, and checks
 * that an empty password is refused there. The tamper helper and the log lookup come from
 * DatechCAServerTest.
 */
package com.dalverio.nc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** DeanKeyServer with SDeanServer.properties, DeanCAServer with the server certificate dean-server.cer. */
public class DeanTest {

	private final DeanKeyServer key = new DeanKeyServer();

	private final DeanCAServer ca = new DeanCAServer();

	/**
	 * Both the key and the CA server export only the to-be-signed part of dean-server.cer, not its
	 * full DER, so the expected bytes are built the same way.
	 */
	private static byte[] serverTbsCertificate() throws Exception {
		return ((X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream("target/keys/dean-server.cer"))).getTBSCertificate();
	}

	@Test
	public void keyChecksThePasswordAndReadsUserAndCertificate() throws Exception {
		assertTrue(key.isUsbKeyExistent());
		assertTrue(key.checkPasswd("dean1234".getBytes()));
		assertFalse(key.checkPasswd("dean4321".getBytes()));
		assertEquals("deanuser", new String(key.getUserID()));
		assertArrayEquals(serverTbsCertificate(), key.exportCertificate());
	}

	@Test
	public void keyRefusesAnEmptyPasswordWithoutItsConfigFile() throws Exception {
		File dir = Files.createTempDirectory("no-config").toFile();
		File out = new File(dir, "out");
		// Starts a separate JVM with the same java and classpath and an empty PIN, so the changed
		// working directory affects only that process; waitFor blocks until it exits before the
		// output file is read.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.dalverio.stubs.HostLogin", DeanKeyServer.class.getName(), DeanCAServer.class.getName(), "", "login")
				.directory(dir).redirectErrorStream(true).redirectOutput(out).start().waitFor();
		String printed = new String(Files.readAllBytes(out.toPath()));
		// The printed output is the failure message, so a failing run shows what the child
		// printed.
		assertTrue(printed, printed.contains("HOST PIN wrong"));
	}

	@Test
	public void keySignsAndVerifies() {
		byte[] text = "sign me".getBytes();
		byte[] signature = key.sign(text);
		assertEquals(201, key.verify(text, signature));
		assertEquals(204, key.verify(text, DatechCAServerTest.tampered(signature)));
	}

	@Test
	public void caServerExportsItsCertificate() throws Exception {
		assertArrayEquals(serverTbsCertificate(), ca.exportCertificate("deanuser".getBytes()));
	}

	@Test
	public void caServerVerifiesAndLogs() throws Exception {
		String text = "login " + System.nanoTime();
		byte[] signature = key.sign(text.getBytes());
		assertEquals(201, ca.verify("deanuser".getBytes(), text.getBytes(), signature, true));
		// Here the logged userDn is the plain user code, not a certificate DN as with the Datech
		// key.
		assertEquals("deanuser", DatechCAServerTest.loggedDn(text));
		// With logging off, a tampered signature is still refused with 204.
		assertEquals(204, ca.verify("deanuser".getBytes(), text.getBytes(), DatechCAServerTest.tampered(signature), false));
	}
}
