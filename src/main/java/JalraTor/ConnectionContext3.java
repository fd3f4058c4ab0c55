package JalraTor;

import java.nio.charset.Charset;

/**
 * What a command handler sees of its client session: who it is, where replies go, which sequence
 * id the next packet takes, the character set and the session's settings.
 */
interface ConnectionContext3 {

	String getConnectionId();

	ConnectionPair getSession();

	ProviderSettings getSettings();

	ServerConnectionBase getServer();

	RawWriter getWriter();

	ValueWriter3 getValueWriter();

	/**
	 * Takes the sequence id of the client's command; replies number on from it.
	 */
	void setSequence(byte sequence);

	int nextSequenceId();

	Charset getCharset();

	/**
	 * The MySQL collation id of the session's character set.
	 */
	int getCharsetId();

	boolean isConnected();

	void setState(ConnectionState state);

	ConnectionState getState();

	void setLastActivity(long time);

	long getLastActivity();

	/**
	 * The user the session logged in as.
	 */
	String getUser();

	/**
	 * The database the session is using, empty when none.
	 */
	String getDetails();

	/**
	 * Disconnects the client.
	 */
	void close();

	void setCatalog(NamedItemStore catalog);

	boolean databaseExists(String name);
}
