package JalraTor;

/**
 * Where a client session comes from, and the database it is using.
 */
class TableMetadata {
	private final String host;
	private final int port;
	private final String databaseName;

	public TableMetadata(String host, int port, String databaseName) {
		this.host = host;
		this.port = port;
		this.databaseName = databaseName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * In MySQL a schema is a database.
	 */
	public String getSchema() {
		return databaseName;
	}
}
