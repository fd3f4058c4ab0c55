package JalraTor;

/**
 * What an OK packet reports: the affected rows, the last insert id, the warning count and an
 * informational message.
 */
final class UpdateResult {
	private final long affectedRows;
	private final long insertId;
	private final int warnings;
	private final String message;

	public UpdateResult(long affectedRows) {
		this(affectedRows, 0, 0, "");
	}

	public UpdateResult(long affectedRows, long insertId, int warnings, String message) {
		this.affectedRows = affectedRows;
		this.insertId = insertId;
		this.warnings = warnings;
		this.message = message;
	}

	public long getAffectedRows() {
		return affectedRows;
	}

	public long getInsertId() {
		return insertId;
	}

	public int getWarnings() {
		return warnings;
	}

	public String getMessage() {
		return message;
	}
}
