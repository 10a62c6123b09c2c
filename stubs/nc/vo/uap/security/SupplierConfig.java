package nc.vo.uap.security;

/**
 * Stand-in for the host's CA supplier configuration (the host program is not rebuilt here).
 */
public class SupplierConfig {

	private final String serverID;

	private final String serverKeyPasswd;

	public SupplierConfig(String serverID, String serverKeyPasswd) {
		this.serverID = serverID;
		this.serverKeyPasswd = serverKeyPasswd;
	}

	public String getServerID() {
		return serverID;
	}

	public String getServerKeyPasswd() {
		return serverKeyPasswd;
	}
}
