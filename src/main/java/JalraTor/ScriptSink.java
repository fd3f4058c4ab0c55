/*
 * Declares a sink whose methods each deliver one kind of session event, such as a session start
 * with its connection string and session id, numeric and named codes, flag arrays, text, status
 * values and byte payloads. Every method returns nothing, so the sink cannot steer the caller
 * through return values.
 */
package JalraTor;

public interface ScriptSink {

	void onSessionStart(String connectionString, String time, boolean isgood, String connectionType, int sessionId);
	void onCode(int code);
	void onTextCode(int errorCode, String errorName);

	void onFlags(int intPrsnt, int stringPrsnt, boolean[] flags);

	void onPair(String executed, String rowsAffected);
	void onTriple(int rowsAffected, String clause, String entity);

	void onDetail(String details, int errorCode, int status, String service, String url, boolean isgood);

	void onMetric(int intPrsnt, long size1, long size2, int count);

	void onRecord(String connectionString, String time, String logLevel, String operation, int sessionId, String category, String key, String status, long elapsedTime, boolean containsData);

	void onOption(String transportKBytes, String serverKBytes, String reportedTime, boolean isfinal, int seconds, int finalPercent);

	void onChunk(byte[] header, String catalog, String schema, String tableName, boolean[] flags);

	void onText(String text);

	void onStatus(int newStatus);

	void onData(int count, long rowsInserted, int rowsFailed, byte[] payload);
}
