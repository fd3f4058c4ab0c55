package JalraTor;

public class ConnectionErrorHandler
{
	
	private static final int SOCKET_ERROR = 151;
	private static final int CONNECTION_REFUSED = 163;
	private static final int HOST_UNREACHABLE = 164;
	private static final int NETWORK_UNREACHABLE = 165;
	private static final int UNKNOWN_HOST = 276;
	private static final int RESPONSE_ERROR = 301;
	
	
	/**
	 * Return the error message of the exception, HTTP error or response text.
	 *
	 * @param exception			An optional exception (may be null).
	 * @param exceptionMessage	An optional exception message that overrides the default exception message.
	 * @param statusMessage		The status message, from the protocol or system error.
	 * @param statusCode		The response status code.
	 * @return The error message.
	 */
	public static String getErrorMessage(Exception exception, String exceptionMessage, String statusMessage,
			int statusCode) throws ConnectorException {

		String s = exceptionMessage;

		// An explicit message always wins. The exception is only consulted when no message was
		// given.
		if (exception != null && StringUtils3.isNullOrEmpty(s)) {

			if (exception instanceof ChannelException
					&& ((ChannelException)exception).getCode() == RESPONSE_ERROR) {

				// For a response error with a 2xx status, the exception text says more than the
				// status message does.
				if (statusCode >= 200 && statusCode <= 299)
					s = StringUtils3.getExceptionMessage(exception);
				else	
					s = statusMessage;

			} else
				s = StringUtils3.getExceptionMessage(exception);
		}

		return s;
	}


	/**
	 * Return <host>:<port> from a url.
	 *
	 * @param url	The url.
	 * @return The host:port, or null.
	 */
	public static String getHostPort(String url)
	{
		if (StringUtils3.isNullOrEmpty(url))
			return null;

		try {

			Uri uri = new Uri(url);
			String host = uri.getHost();

			// The port is appended only when known, giving for example "db.example:5432".
			if (uri.getPortOrDefault() != -1)
				host += (":" + uri.getPortOrDefault());
		
			return host;

		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * Throw the appropriate connection exception when either an exception occurred
	 * (including socket timeout exceptions and other errors) or the response status code
	 * is not in the normal success range.
	 *
	 * @param exception				The exception, may be null.
	 * @param exceptionMessage			Exception message that overrides exception.getMessage().
	 * @param mainServer			The server url.
	 * @param statusCode			The response status code.
	 * @param statusText			The response status text.
	 * @param isAfterConnected		Set to true to throw a ConnectionException when the protocol has
	 *								already been connected and one of these errors occurs.
	 * @param mappedServerErrors	Error messages seen that should be mapped to a ConnectionException.
	 */
	public static void throwIfConnectionError(Exception exception, String exceptionMessage, String mainServer,
			int statusCode, String statusText, boolean isAfterConnected, String[] mappedServerErrors) throws ConnectorException
	{
		// fn is used with contains and startsWith below, so it must be non-null
		// text here.
		String fn = getErrorMessage(exception, exceptionMessage, statusText, statusCode);
		if (fn == null)
			fn = "";
			
		String m = !StringUtils3.isNullOrEmpty(fn) ? fn : statusText;
		String host = getHostPort(mainServer);
		
		if (!StringUtils3.isNullOrEmpty(host)) {
			
			// The host is prefixed only when the message does not already name it.
			if (!m.contains(host))
				m = "Unable to connect to " + host + ". " + m;
		}
			
		// The message checks below only turn errors into a ConnectionException after the
		// connection was made. Mapped server errors apply either way.
		if (isAfterConnected) {
			
			if (fn.contains("Action impossible while not connected."))
				throw new ConnectionException(statusCode + "", m);

			if (fn.startsWith("Timeout"))
				throw new ConnectionException(statusCode + "", m);
	
			if (fn.startsWith("System error: Connection timed out"))
				throw new ConnectionException(statusCode + "", m);
			
			if (fn.contains("System error: Connection reset"))
				throw new ConnectionException(statusCode + "", m);
			
			if (fn.startsWith("System error: Socket is closed"))
				throw new ConnectionException(statusCode + "", m);
			
			if (fn.contains("Remote host terminated the handshake"))
				throw new ConnectionException(statusCode + "", m);
	
			// Unlike the checks above, this one tests the caller's message rather than fn.
			if (StringUtils3.containsText(exceptionMessage, "Read timed out", true)) {
				
				StringBuilder sb = new StringBuilder();
				
				if (!StringUtils3.isNullOrEmpty(exceptionMessage)) {
					
					sb.append(fn);
				}
				
				if (sb.length() > 0)
					sb.append(", ");
				
				sb.append(exceptionMessage);
					
				if (!StringUtils3.isNullOrEmpty(statusText))
					sb.append(", Status: ").append(statusText);
				
				throw new ConnectionException(statusCode + "", sb.toString());
			}
	
			if (statusCode == 504) {
				
				StringBuilder sb = new StringBuilder();
				sb.append("HTTP protocol error. 504 GATEWAY_TIMEOUT. ");
				
				if (!StringUtils3.isNullOrEmpty(fn)) 
					sb.append(fn);
				
				throw new ConnectionException(statusCode + "", sb.toString());
			}
	
			// Handle socket errors and timeouts.
			if (exception != null && exception instanceof ChannelException) {
				
				ChannelException se = (ChannelException)exception;
				
				// These are socket-level codes that mean the server could not be reached.
				if ((se.getCode() == UNKNOWN_HOST) ||
						(se.getCode() == CONNECTION_REFUSED) ||
						(se.getCode() == HOST_UNREACHABLE) ||
						(se.getCode() == NETWORK_UNREACHABLE) ||
						(se.getCode() == 10035) ||
						(se.getCode() == 10052) ||
						(se.getCode() == 10054) ||
						(se.getCode() == 10060) ||
						(se.getCode() == 32000)) {

					String message = fn;
					
					// A status text of "OK" is not used as an error message.
					if (StringUtils3.isNullOrEmpty(message) && !StringUtils3.equalsIgnoreCase(statusText, "OK"))
						message = statusText;

					if (StringUtils3.isNullOrEmpty(message))
						message = StringUtils3.getExceptionMessage(exception);

					if (!StringUtils3.isNullOrEmpty(host))
						message = "Unable to connect to " + host + ". " + message;
					
					throw new ConnectionException(statusCode + "", message);
				}
			}
		}

		// Any fn containing a configured substring becomes a ConnectionException, whether or not
		// the connection was already made.
		if (mappedServerErrors != null) {

			for (String serr : mappedServerErrors) {

				if (fn.contains(serr))
					throw new ConnectionException(statusCode + "", m);
			}
		}
	}
}
