package com.dalverio.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.util.encoders.Base64;

/**
 * Stand-in for the Datech USB key (a device, not rebuilt here), reached through the
 * stand-in libYwUk_lib.so: a software key in the PKCS#12 file named by the system
 * property ywuk.keyFile. The key is present when the file exists; its password is the
 * PIN, and a good PIN keeps it open for the process. Before that every other call
 * fails with a non-zero code.
 */
public final class YwUkSoftKey {

	static final int OK = 0;
	static final int NO_KEY = 1;
	static final int NOT_OPEN = 2;
	static final int FAILED = 3;
	static final int BAD_SIGNATURE = 9;

	private static PrivateKey privateKey;
	private static X509Certificate certificate;
	private static String signedData;

	private static File keyFile() {
		return new File(System.getProperty("ywuk.keyFile", ""));
	}

	static int initialize() {
		return certificate == null ? NOT_OPEN : OK;
	}

	static int finalizeKey() {
		signedData = null;
		return initialize();
	}

	static int getUsbKeyExistent() {
		return keyFile().isFile() ? OK : NO_KEY;
	}

	static int checkUserPasswd(String pin) {
		if (getUsbKeyExistent() != OK) {
			return NO_KEY;
		}
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(keyFile());
			try {
				store.load(in, pin.toCharArray());
			} finally {
				in.close();
			}
			for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				if (store.isKeyEntry(alias)) {
					privateKey = (PrivateKey) store.getKey(alias, pin.toCharArray());
					certificate = (X509Certificate) store.getCertificate(alias);
					return OK;
				}
			}
		} catch (Exception e) {
			System.out.println("YwUkSoftKey CheckUserPasswd: " + e.getMessage());
		}
		return FAILED;
	}

	static int searchCertificate(int certificateType) {
		return initialize();
	}

	static String getCertificate() {
		try {
			return certificate == null ? null : Base64.toBase64String(certificate.getEncoded());
		} catch (Exception e) {
			return null;
		}
	}

	static int signMessage(String msg, int msgLen) {
		if (privateKey == null) {
			return NOT_OPEN;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(privateKey);
			sig.update(msg.getBytes());
			signedData = Base64.toBase64String(sig.sign());
			return OK;
		} catch (Exception e) {
			return FAILED;
		}
	}

	static String getSignedData() {
		return signedData;
	}

	static int verifyMessage(String msg, int msgLen, String signed, int signedLen, int certHash) {
		if (certificate == null) {
			return NOT_OPEN;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(certificate.getPublicKey());
			sig.update(msg.getBytes());
			return sig.verify(Base64.decode(signed)) ? OK : BAD_SIGNATURE;
		} catch (Exception e) {
			return FAILED;
		}
	}
}
