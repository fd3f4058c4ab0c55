/*
 * Contract for a session-based server handler. Callers attach a listener, logger and statistics
 * writer, and set options such as host, port, catalog, timeouts and limits. They open and
 * authenticate a session, then stop, reset or close timed-out sessions. The order of calls and the
 * error behavior are left to each implementation.
 */
package JalraTor;

public interface SessionHandler {

	void setListener(RemotingEventListener listener);
	String getServerName();
	void openSession() throws Exception;
	void stop();
	void authenticate(String userName, String password, String domain) throws Exception;
	void setProperty(String selector, String value) throws Exception;
	void setOption(String selector, Object value) throws Exception;
	void reset();
	boolean isAllowedSession(String host);
	void removeProperty(String s) throws Exception;
	TableMetadata getSessionInfo(String s);
	void setHostPort(String pod, String host, int port) throws Exception;
	void registerHandler(String selector, CatalogLookup handler);
	void logMessage(int level, String category, String text, String s);
	void setReadOnly(boolean readOnly) throws Exception;
	void setPort(int port) throws Exception;
	void setCatalog(String value) throws Exception;
	void setTimeout(int value) throws Exception;
	void setMaxConnections(int value) throws Exception;
	void setMaxRows(int value) throws Exception;
	void setQueryTimeout(int value) throws Exception;
	void setEnabled(boolean enabled) throws Exception;
	void setLogger(TraceLogger2 logger) throws Exception;
	void setAttribute(String name, String value) throws Exception;
	ValueWriter3 getStatistics();
	void setStatistics(ValueWriter3 statistics);
	void closeTimedOutSessions();
}
