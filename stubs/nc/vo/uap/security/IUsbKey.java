package nc.vo.uap.security;

/**
 * Stand-in for the host's USB key type (the host program is not rebuilt here):
 * only the members that the plug-in implements.
 */
public interface IUsbKey {

	boolean isUsbKeyExistent();

	boolean checkPasswd(byte[] passwd);

	byte[] getUserID();

	byte[] exportCertificate();

	byte[] sign(byte[] object);

	int verify(byte[] object, byte[] signdata);
}
