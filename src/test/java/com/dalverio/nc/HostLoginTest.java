/*
 * Runs HostLogin.main in this process with stdout captured, once for each supplier pair, and
 * checks that the CA server verification gives 201 and that a wrong PIN stops the flow before the
 * user id is read.
 */
package com.dalverio.nc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.dalverio.stubs.HostLogin;

/** The start: the host's login flow, as the README runs it, for each supplier. */
public class HostLoginTest {

	/**
	 * System.out is swapped for an auto-flushing buffer and restored in finally, so output after a
	 * throwing main still goes to the real stream.
	 */
	private static String login(String key, String caServer, String pin) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			HostLogin.main(new String[] { key, caServer, pin, "login " + System.nanoTime() });
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void logsInWithEitherSupplierAndStopsOnAWrongPin() throws Exception {
		assertTrue(login("com.dalverio.nc.DatechUsbKey", "com.dalverio.nc.DatechCAServer", "123456")
				.contains("HOST CA server verify: 201"));
		assertTrue(login("com.dalverio.nc.DeanKeyServer", "com.dalverio.nc.DeanCAServer", "dean1234")
				.contains("HOST CA server verify: 201"));
		String refused = login("com.dalverio.nc.DatechUsbKey", "com.dalverio.nc.DatechCAServer", "000000");
		assertTrue(refused.contains("HOST PIN wrong"));
		// The missing "HOST user id" line shows that the flow returned right after the refused
		// PIN.
		assertFalse(refused.contains("HOST user id"));
	}
}
