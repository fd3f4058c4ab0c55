package cdata.jdbc.jdbcodbc;

import JalraTor.ConnectionContext;
import JalraTor.JdbcTypeNames;
import JalraTor.OdbcDriver3;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The driver's start: a JDBC application reaches it through DriverManager (it is registered in
 * META-INF/services/java.sql.Driver) with a URL of the form jdbc:jdbcodbc:DSN=name;UID=...;
 * The text after the prefix and the given properties become the connection's properties, from
 * which OdbcDriver3 builds the ODBC connection string.
 */
public class JDBCODBCDriver extends OdbcDriver3 implements Driver {

	private static String runtimeKey;

	static {
		try {
			DriverManager.registerDriver(new JDBCODBCDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public JDBCODBCDriver() throws SQLException {
		super();
	}

	/**
	 * The runtime key for every connection of this JVM that names none itself.
	 */
	public static void setRTK(String rtk) {
		runtimeKey = rtk;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (url == null || !acceptsURL(url))
			return null;
		Properties properties = info != null ? info : new Properties();
		JDBCODBCConnection connection = new JDBCODBCConnection(createContext(url, properties));
		connection.setDriver(new JDBCODBCDriver(), properties);
		connection.setUrl(url);
		return connection;
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		String prefix = JdbcTypeNames.urlPrefix;
		return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		setCDataConnection(createContext(url, info != null ? info : new Properties()));
		return super.getPropertyInfo(url, info);
	}

	@Override
	public int getMajorVersion() {
		return 24;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	/**
	 * The URL's properties, then the given ones over them; the runtime key set by setRTK applies
	 * when neither names one.
	 */
	private static ConnectionContext createContext(String url, Properties info) {
		ConnectionContext context = new ConnectionContext(url.substring(JdbcTypeNames.urlPrefix.length()));
		for (String name : info.stringPropertyNames()) {
			context.setConnectionProperty(name, info.getProperty(name));
		}
		if (context.getConnectionProperty("rtk") == null && runtimeKey != null)
			context.setConnectionProperty("rtk", runtimeKey);
		return context;
	}
}
