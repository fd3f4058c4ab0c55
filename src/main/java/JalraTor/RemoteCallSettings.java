package JalraTor;

/**
 * How a remote feed at one URL is called: credentials, method, headers, timeout, proxy and TLS
 * protocols. A number left at -1 and a text left null mean the HTTP client's own default.
 */
class RemoteCallSettings
{
	public String authToken;
	public String user;
	public String password;
	public String httpMethod;
	/** Further header lines, sent after the token header. */
	public String otherHeaders;
	public long timeout = -1L;
	public int authScheme = -1;

	public String proxyServer;
	public int proxyPort;
	public int proxyAuthScheme = -1;
	public String proxyUser;
	public String proxyPassword;
	public int proxySSL;

	/** The SSLEnabledProtocols bits. */
	public int sslProtocols = -1;
	/** Whether a 304 Not Modified answer counts as success rather than a failed call. */
	public boolean allowNotModified;
}
