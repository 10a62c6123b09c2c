package nc.vo.uap.security;

/**
 * Stand-in for the host's supplier configuration tool (the host program is not rebuilt here):
 * the server id and the server key password come from the system properties
 * nc.ca.serverID and nc.ca.serverKeyPasswd.
 */
public class SupplierConfigTool {

	private static final SupplierConfigTool instance = new SupplierConfigTool();

	public static SupplierConfigTool getInstance() {
		return instance;
	}

	public SupplierConfig getSupplierConfig() {
		return new SupplierConfig(System.getProperty("nc.ca.serverID"),
				System.getProperty("nc.ca.serverKeyPasswd", ""));
	}
}
