package nc.bs.pub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * Stand-in for the host's data source access (the host program is not rebuilt here):
 * a data source code maps to the JDBC URL in the system property nc.datasource.<code>;
 * the no-argument constructor takes the code "default".
 */
public class DataManageObject {

	private final String url;

	public DataManageObject() throws NamingException, SystemException {
		this("default");
	}

	public DataManageObject(String dataSourceCode) throws NamingException, SystemException {
		url = System.getProperty("nc.datasource." + dataSourceCode);
		if (url == null) {
			throw new NamingException("no data source " + dataSourceCode);
		}
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url);
	}
}
