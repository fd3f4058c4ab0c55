/*
 * Callback interface through which a session reports requests, column and table metadata, record
 * counts, command data, log lines, actions, content, values and connection details to a listener.
 * Array parameters such as accept, result, required, isKey and max let the listener hand values
 * back to the caller.
 */
package JalraTor;

/**
 * Session 入口， 用于处理callback
 *
 */
public interface SessionEventListener extends ValueCallback {
	/**
	 * Receives the request's name, source, target and type. The code, accept, result and response
	 * arrays are slots the listener may fill in.
	 */
	public void onRequest(String name, String source, String target, int type, int[] code, boolean[] accept,
			int[] result, String[] response);

	/**
	 * Describes one column of a table. The arrays carry whether the column is required, its
	 * default, whether it is a key, its maximum and its comment.
	 */
	public void onLookup(String tableName, String catalog, String schema, String columnName, String typeName,
			boolean[] required, String[] columnDefault, boolean[] isKey, int[] max, String[] comment);

	public void onColumn(String tableName, int columnSource, String columnName);

	public void onColumnFlags(String tableName, int columnSource, boolean[] columnFlags);

	public void onRecords(String tableName, int recordCount, String res);

	public void onRecordsDone(String tableName, int recordCount, String res);

	/**
	 * Carries the table name used for the event and, separately, TABLE_NAME and TABLE_TYPE values
	 * along with type code, size and a wildcard-match flag array.
	 */
	public void onTableInfo(String tableName, int recordCount, String catalog, String schema, String TABLE_NAME, String TABLE_TYPE, String user,
			int typeCode, String resultName, long length_precision, String txt, boolean[] isWildMatch);

	public void onCommandData(String sql, int command, byte[] res, int commandId, String tag);

	public void onLog(String msg);

	public void onAction(String ServerSpace, int Action, String[] actionDetails, String tableName, String keyName, String resultName, String command);

	public void onContent(String tableName, int option, String dataSource, String catalog, String schema,
			String keyName, String log, long size, byte[] content);

	public void onValue(String name, String value, int type);

	public void onConnectionInfo(String server, String username, String password, String dataSource, String database, String schema, int port, String authScheme, String[] propertyNames, String options, int propertyCount);

	public void onReference(String tableName, int option, String name, String value);
}
