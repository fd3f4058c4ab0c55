/*
 * Holds the spellings of server setting names as string constants, so code that reads a setting
 * uses one shared name.
 */
package JalraTor;

public class ConfigKeys2 {

	public static final String listeningPort = "ListeningPort";

	public static final String sslCert = "SSLCert";

	public static final String sslAuthenticateClients = "SSLAuthenticateClients";

	public static final String keepAlive = "KeepAlive";

	public static final String keepAliveTime = "KeepAliveTime";

	public static final String keepAliveInterval = "KeepAliveInterval";

	public static final String sessionTimeout = "SessionTimeout";

	public static final String idleTcpTimeout = "IdleTcpTimeout";

	public static final String maxConnections = "MaxConnections";

	public static final String maxThreads = "MaxThreads";

	/**
	 * From here through allowed_ipaddresses the names switch to lower case with underscores, while
	 * the others use capitalized words, so a lookup must match each constant's exact spelling.
	 */
	public static final String maxSessions = "max_sessions";

	public static final String maxUsers = "max_users";

	public static final String maxDatabases = "max_databases";

	public static final String requireSsl = "require_ssl";

	public static final String enableSsl = "enable_ssl";

	public static final String allowedIpAddresses = "allowed_ipaddresses";

	/**
	 * The remaining names return to the capitalized-word form.
	 */
	public static final String dynamicIpBlocking = "DynamicIPBlocking";

	public static final String outBufferSize = "OutBufferSize";

	public static final String sslCipherSuites = "SslCipherSuites";

	public static final String sslProtocols = "SslProtocols";

}
