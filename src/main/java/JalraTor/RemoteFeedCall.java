/*
 * Fetches a remote feed over HTTP and parses the reply with FeedResponseParser. log stores the
 * resource path, and setEnabled appends it to the endpoint prefix. setEnabled then configures a
 * new HttpEngine from per-URL RemoteCallSettings and the connection options, sends a GET or POST,
 * and raises ConnectorException on a reported error. The engine gets this object as its listener,
 * and writeNamedIndex records the status code that the not-modified check reads.
 */
package JalraTor;

public class RemoteFeedCall implements WireWriter, Handler
{
	private HttpEngine httpClient;
	/**
	 * Set from the engine's callback and read only when a request fails.
	 */
	private int statusCode;
	private String resourcePath = "";
	private FeedResponseParser responseReader = null;
	private String endpointPrefix = "";
	
	public RemoteFeedCall(String endpointPrefix)
	{
		this.endpointPrefix = endpointPrefix;
	}

	private void setRequestBody(RowKey opTree) throws DataException, ConnectorException
	{
		// The body is the serialized input node, Base64-encoded.
		httpClient.setPostData(Base64Encoder.encode(StringUtils3.serialize(opTree)));
	}

	private void applyConnectionSettings(EngineOptions context, HttpEngine remoteagent)
	throws DataException, ConnectorException
	{
		// Any non-null value except exactly false turns on auto-detection and skips every other
		// proxy option.
		if ((context.proxyAutoDetect != null) && (!context.proxyAutoDetect.equals("false")))
		{
			remoteagent.setProxyAutoDetect(true);
			
			return;
		}
		if (context.proxyServer != null) {
			remoteagent.setProxyServer(context.proxyServer);
		}
		if (context.proxyUser != null) {
			remoteagent.setProxyUser(context.proxyUser);
		}
		if (context.proxyPassword != null) {
			remoteagent.setProxyPassword(context.proxyPassword);
		}
		int port;
		if (context.proxyPort != null)
		{
			// A port that parses to 0 is not applied.
			port = StringUtils3.parseInt(context.proxyPort);
			if (port != 0) {
				remoteagent.setProxyPort(port);
			}
		}
		if (context.proxyAuthScheme != null) {
			// Each scheme accepts its name in any case or its number: basic or 0 maps to 0, digest
			// or 1 to 1, and ntlm or 4 to 4. Other values leave the scheme as it was.
			if ((context.proxyAuthScheme.toLowerCase().equals("basic")) || (context.proxyAuthScheme.equals("0")))
			{
				remoteagent.setProxyAuthScheme(0);
			} else if ((context.proxyAuthScheme.toLowerCase().equals("digest")) || (context.proxyAuthScheme.equals("1")))
			{
				remoteagent.setProxyAuthScheme(1);
			} else if ((context.proxyAuthScheme.toLowerCase().equals("ntlm")) || (context.proxyAuthScheme.equals("4"))) {
				remoteagent.setProxyAuthScheme(4);
			}
		}
		if (context.proxySSLType != null) {
			// auto matches as a prefix, while the other SSL types must match whole; unmatched
			// values change nothing.
			if ((context.proxySSLType.toLowerCase().startsWith("auto")) || (context.proxySSLType.equals("0")))
			{
				remoteagent.setProxySsl(0);
			} else if ((context.proxySSLType.toLowerCase().equals("always")) || (context.proxySSLType.equals("1")))
			{
				remoteagent.setProxySsl(1);
			} else if ((context.proxySSLType.toLowerCase().equals("never")) || (context.proxySSLType.equals("2"))) {
				remoteagent.setProxySsl(2);
			} else if ((context.proxySSLType.toLowerCase().equals("tunnel")) || (context.proxySSLType.equals("3")))
			{
				remoteagent.setProxySsl(3);
			}
		}
	}

	/**
	 * Uses the same handling as applyConnectionSettings but sends the values to the firewall
	 * settings. Host, user, password and port go to httpClient and the type goes to remoteagent;
	 * in the call from setEnabled these are the same engine.
	 */
	private void applyProxySettings(EngineOptions context, HttpEngine remoteagent)
	throws DataException, ConnectorException
	{
		if ((context.proxyAutoDetect != null) && (!context.proxyAutoDetect.equals("false")))
		{
			this.httpClient.setFirewallAutoDetect(true);
			
			return;
		}
		if (context.proxyServer != null) {
			this.httpClient.setFirewallHost(context.proxyServer);
		}
		if (context.proxyUser != null) {
			this.httpClient.setFirewallUser(context.proxyUser);
		}
		if (context.proxyPassword != null) {
			this.httpClient.setFirewallPassword(context.proxyPassword);
		}
		int port;
		if (context.proxyPort != null)
		{
			port = StringUtils3.parseInt(context.proxyPort);
			if (port != 0) {
				this.httpClient.setFirewallPort(port);
			}
		}
		if (context.proxyType != null) {
			// tunnel or 1 gives type 1, socks4 or 2 gives 2, and socks5 or 3 gives 3; other values
			// change nothing.
			if ((context.proxyType.toLowerCase().equals("tunnel")) || (context.proxyType.equals("1")))
			{
				remoteagent.setFirewallType(1);
			} else if ((context.proxyType.toLowerCase().equals("socks4")) || (context.proxyType.equals("2")))
			{
				remoteagent.setFirewallType(2);
			} else if ((context.proxyType.toLowerCase().equals("socks5")) || (context.proxyType.equals("3"))) {
				remoteagent.setFirewallType(3);
			}
		}
	}

	@Override
	public void log(String resourcePath)
	{
		this.resourcePath = resourcePath;
	}

	@Override
	public void setEnabled(RequestContext context, boolean flag) throws ConnectorException
	{
		String url = this.endpointPrefix + this.resourcePath;
		RemoteCallSettings config = null;
		try
		{
			// Settings for the exact URL take precedence, and the entry under the empty key is the
			// fallback for every other URL.
			config = (RemoteCallSettings)context.remoteCallSettings.get(StringUtils3.toLookupKey(url));
			if (config == null) {
				config = (RemoteCallSettings)context.remoteCallSettings.get("");
			}
			this.httpClient = new HttpEngine(this);
			// -1 stays the timeout unless the settings supply one.
			this.httpClient.setTimeout(-1);
			
			// This is the default protocol setting, replaced below when the settings give
			// sslProtocols.
			this.httpClient.config("SSLEnabledProtocols=4032");
			if (config != null)
			{
				String authToken = "";
				if (config.authToken != null) {
					authToken = AuthOptionNames.AUTH_TOKEN_HEADER + ": " + config.authToken;
				}
				if (config.authToken != null) {
					authToken = AuthOptionNames.LEGACY_AUTH_TOKEN_HEADER + ": " + config.authToken;
				}
				if (config.authToken != null) {
					authToken = AuthOptionNames.SERVER_AUTH_TOKEN_HEADER + ": " + config.authToken;
				}
				if (config.user != null) {
					this.httpClient.setUser(config.user);
				}
				if (config.password != null) {
					this.httpClient.setPassword(config.password);
				}
				if (config.timeout != -1L) {
					this.httpClient.setTimeout((int) config.timeout);
				}
				if (config.httpMethod != null) {
					this.httpClient.setHttpMethod(config.httpMethod);
				}
				if (config.otherHeaders != null) {
					// Extra headers are appended after the token header, on a line of their own.
					if (authToken.length() > 0) {
						authToken = authToken + "\r\n";
					}
					authToken = authToken + config.otherHeaders;
				}
				this.httpClient.setOtherHeaders(authToken);
				if (config.authScheme > -1) {
					this.httpClient.setAuthScheme(config.authScheme);
				}
				if (config.proxyServer != null)
				{
					this.httpClient.setProxy(config.proxyServer, config.proxyPort);
					// With no proxy auth scheme in the settings, scheme 3 is used and no proxy
					// user or password is passed.
					if (config.proxyAuthScheme == -1) {
						this.httpClient.setProxyAuthScheme(3);
					} else {
						this.httpClient.setProxyAuthScheme(config.proxyAuthScheme);
						this.httpClient.setProxyUser(config.proxyUser);
						this.httpClient.setProxyPassword(config.proxyPassword);
					}
					this.httpClient.setProxySsl(config.proxySSL);
				}
				if (config.sslProtocols != -1) {
					this.httpClient.config("SSLEnabledProtocols=" + config.sslProtocols);
				}
			}
			this.httpClient.config("useragent=FeedAgent - http://www.feedagent.example");
			this.httpClient.setFollowRedirects(1);
			
			String proxyType = context.options.proxyType;
			// A proxy type other than http takes the firewall path, while null or http uses the
			// proxy fields. Either way these options are applied after the proxy from the
			// settings.
			if ((proxyType != null) && (!proxyType.equalsIgnoreCase("http"))) {
				applyProxySettings(context.options, this.httpClient);
			} else {
				applyConnectionSettings(context.options, this.httpClient);
			}

			// SSL provider 1 is chosen unless the engine's UseManagedSecurityAPI setting reads as
			// true.
			if (!StringUtils3.toBoolean(this.httpClient.config("UseManagedSecurityAPI"), false))
			{
				this.httpClient.setSSLProvider(1);
				
			}
			this.responseReader = new FeedResponseParser(context);
			RowKey inputNode = context.getInputNode();
			// GET is used when there are no settings, no method, or the method is get in any case.
			// Any other method posts the encoded input node as a form body.
			if ((config == null) || (config.httpMethod == null) || ("get".equals(config.httpMethod.toLowerCase())))
			{
				this.httpClient.get(url);
			}
			else
			{
				setRequestBody(inputNode);
				
				this.httpClient.setHttpMethod(config.httpMethod);
				this.httpClient.setContentType("application/x-www-form-urlencoded");
				this.httpClient.post(url);
			}
			this.httpClient.config("encoding=UTF-8/");
			// When the engine reports a non-empty encoding after this setting, the received data
			// is Base64-decoded before parsing; otherwise it is parsed as received.
			if (!this.httpClient.config("encoding").equals("")) {
				this.responseReader.parse(Base64Encoder.decode(this.httpClient.getTransferredData()));
			} else {
				this.responseReader.parse(this.httpClient.getTransferredData());
			}
			// A parsed error code turns a completed transfer into a ConnectorException.
			if (this.responseReader.getErrorCode() != null) {
				throw new ConnectorException(this.responseReader.getErrorCode(), this.responseReader.getErrorMessage());
			}
		}
		catch (ChannelException error)
		{
			// If the settings allow it, a 304 status with received headers ends the call quietly
			// instead of failing.
			if ((config != null) && (config.allowNotModified))
			{
				if ((!StringUtils3.isNullOrEmpty(this.httpClient.getReceivedHeaders())) && (304 == this.statusCode)) {
					return;
				}
			}
			// Other transport errors are rethrown with the URL in the message.
			throw new ConnectorException("rsb:remote_feed_call", "Failed to get the feed '" + url + "' because of the following error. " + error.getMessage());
		}
	}

	@Override
	public Operation describe(RequestContext context) throws ConnectorException
	{
		throw new ConnectorException("info_not_available", "Info is not available for remote calls.");
	}

	@Override
	public void writeNamedIndex(String name, int code, String text)
	{
		// Only the code is kept; the name and text are dropped.
		this.statusCode = code;
	}

	@Override
	public void writeFlagged(String name, boolean[] flags){}

	@Override
	public void writeNamedCount(String name, int count, String text){}
	
	@Override
	public void writeTriple(int code, String name, String value){}
	
	@Override
	public void writePair(String name, String value){}
	
	@Override
	public void writeCodeText(int code, String text){}
	
	@Override
	public void writeCode(int code){}
	
	@Override
	public void writeStatusText(int code, String text){}
	
	@Override
	public void writeRecord(String first, String second, String third, String fourth, String fifth, boolean flag){}
	
	@Override
	public void writeBlob(byte[] data, String name, String type, String encoding, boolean[] handled)
	{
		// Each received blob is marked as handled without being kept, so handled needs at least
		// one element.
		handled[0] = true;
	}

	@Override
	public void writeLabel(String label){}
	
	@Override
	public void writeLength(int length){}
	
	@Override
	public void writeIndexedText(int index, String text){}
	
	@Override
	public void writeLongBlock(int code, long position, int length, byte[] data){}
}
