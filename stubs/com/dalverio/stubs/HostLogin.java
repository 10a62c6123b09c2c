package com.dalverio.stubs;

import nc.vo.uap.security.ICAServer;
import nc.vo.uap.security.IUsbKey;

/**
 * Stand-in for the host application's certificate login (the host is not rebuilt here):
 * it loads a key class and a CA server class by name and runs the login flow with them.
 * Usage: HostLogin KEY_CLASS CA_SERVER_CLASS PIN TEXT
 */
public class HostLogin {

	public static void main(String[] args) throws Exception {
		IUsbKey key = (IUsbKey) Class.forName(args[0]).newInstance();
		ICAServer ca = (ICAServer) Class.forName(args[1]).newInstance();
		byte[] text = args[3].getBytes();

		boolean present = key.isUsbKeyExistent();
		System.out.println("HOST key found: " + present);
		if (!present) {
			return;
		}
		if (!key.checkPasswd(args[2].getBytes())) {
			System.out.println("HOST PIN wrong: login refused");
			return;
		}
		System.out.println("HOST PIN accepted");
		byte[] userID = key.getUserID();
		System.out.println("HOST user id: " + new String(userID));
		System.out.println("HOST key certificate length: " + key.exportCertificate().length);
		byte[] signature = key.sign(text);
		System.out.println("HOST signature: " + new String(signature));
		System.out.println("HOST key verify: " + key.verify(text, signature));
		System.out.println("HOST CA server verify: " + ca.verify(userID, text, signature, true));
		byte[] caCert = ca.exportCertificate(userID);
		System.out.println("HOST CA server certificate length: " + (caCert == null ? "none" : caCert.length));
	}
}
