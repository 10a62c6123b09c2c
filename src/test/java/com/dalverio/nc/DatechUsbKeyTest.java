/*
 * Tests DatechUsbKey against a software key file named by the system property ywuk.keyFile:
 * presence, PIN check, user code, certificate export, sign and verify, and acceptance of its
 * signature by DatechCAServer. Each test starts with the key opened by the right PIN.
 */
package com.dalverio.nc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Through DatechUsbKey and the YwUk_lib stand-in, with the software key of user 1001 (PIN 123456). */
public class DatechUsbKeyTest {

	private final DatechUsbKey key = new DatechUsbKey();

	/**
	 * Runs before every test, so the calls in each test find the key already open.
	 */
	@Before
	public void openKey() {
		assertTrue(key.checkPasswd("123456".getBytes()));
	}

	@Test
	public void keyIsPresentWithItsFileAndRefusesAWrongPin() {
		assertTrue(key.isUsbKeyExistent());
		assertFalse(key.checkPasswd("654321".getBytes()));
		String keyFile = System.getProperty("ywuk.keyFile");
		// A property naming a file that does not exist must make the key absent; the finally block
		// restores it so later tests still find the key.
		System.setProperty("ywuk.keyFile", keyFile + ".missing");
		try {
			assertFalse(key.isUsbKeyExistent());
		} finally {
			System.setProperty("ywuk.keyFile", keyFile);
		}
	}

	@Test
	public void readsTheUserCodeAndTheCertificate() throws Exception {
		assertEquals("1001", new String(key.getUserID()));
		assertArrayEquals(DatechCAServerTest.userCertificate("1001"), key.exportCertificate());
	}

	@Test
	public void signsAndVerifies() {
		byte[] text = "sign me".getBytes();
		byte[] signature = key.sign(text);
		assertEquals(201, key.verify(text, signature));
		// This key's verify returns 206 for a tampered signature, where DeanKeyServer's returns
		// 204.
		assertEquals(206, key.verify(text, DatechCAServerTest.tampered(signature)));
	}

	@Test
	public void caServerAcceptsTheKeysSignature() {
		byte[] text = ("login " + System.nanoTime()).getBytes();
		// The user id read from the key and the key's own signature go straight to the CA server,
		// so both classes must agree on format.
		assertEquals(201, new DatechCAServer().verify(key.getUserID(), text, key.sign(text), true));
	}
}
