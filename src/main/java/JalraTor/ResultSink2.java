package JalraTor;

/**
 * The receiver that ForwardingHandler passes a connection's events on to and DelegatingWriter
 * passes a server's writes on to, each under its own name.
 */
interface ResultSink2 {

	void connected(int statusCode, String description);

	void notification(String event, int statusCode, String description);

	void dataIn(byte[] data, boolean endOfLine);

	void disconnected(int statusCode, String description);

	void error(int errorCode, String description);

	void endTransfer();

	void status(String message);

	void serverAuthentication(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept);

	void writeTableText(String tableName, int totalRows, String sql);

	void writeTableFlags(String tableName, int totalRows, boolean[] facets);

	void writeTableBytes(String tableName, byte[] data, boolean front);

	void writeTableSummary(String tableName, int totalRows, String sql);

	void writeTableDetail(String tableName, int totalRows, String sql);

	void writeLine(String line);

	void writeField(Object set, byte[] data, String name, String value, String type, boolean[] flags);

	void writeMessage(Object jobId, String message);

	void writeColumns(Object jobId, String name, String contentType, int[] wrapIndexes, String[] names, String[] types, String[] descriptions);
}
