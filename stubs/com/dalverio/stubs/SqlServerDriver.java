package com.dalverio.stubs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in JDBC driver for SQL Server, which cannot be had here: it takes
 * jdbc:sqlserver://host:port;DatabaseName=db URLs and hands each connection on to
 * the MariaDB server at the same host, port and database through Connector/J.
 */
public class SqlServerDriver implements Driver {

	private static final String PREFIX = "jdbc:sqlserver://";

	static {
		try {
			DriverManager.registerDriver(new SqlServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String[] parts = url.substring(PREFIX.length()).split(";");
		String database = "";
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].toLowerCase().startsWith("databasename=")) {
				database = parts[i].substring("databasename=".length());
			}
		}
		return DriverManager.getConnection("jdbc:mysql://" + parts[0] + "/" + database, info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
