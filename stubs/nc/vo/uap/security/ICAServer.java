package nc.vo.uap.security;

/**
 * Stand-in for the host's CA server type (the host program is not rebuilt here):
 * only the members that the plug-in implements.
 */
public interface ICAServer {

	byte[] exportCertificate(byte[] userPk);

	int verify(byte[] userPk, byte[] plainData, byte[] cipherData, boolean bWriteLog);
}
