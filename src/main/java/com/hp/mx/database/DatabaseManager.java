package com.hp.mx.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The server's database. The JDBC URL, user and password come from database.props in the CONFIG
 * folder (keys url, user, password); without them it is PostgreSQL's test database on this host.
 */
public class DatabaseManager {
	private static final DatabaseManager defaultDatabase = new DatabaseManager();

	public static DatabaseManager getDefaultDatabase() {
		return defaultDatabase;
	}

	public String getUrl() {
		return url(GlobalSettings.load("database.props"));
	}

	private static String url(Properties props) {
		return props.getProperty("url", "jdbc:postgresql://127.0.0.1:5432/test");
	}

	/**
	 * A new connection; the caller names itself for tracing only.
	 */
	public Connection getConnection(String caller) throws SQLException {
		Properties props = GlobalSettings.load("database.props");
		return DriverManager.getConnection(url(props), props.getProperty("user", "postgres"),
				props.getProperty("password", ""));
	}

	public void releaseConnection(Connection con) throws SQLException {
		con.close();
	}
}
