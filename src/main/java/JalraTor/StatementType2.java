package JalraTor;

/**
 * The kinds of statement a client sends, as the privilege checks tell them apart.
 */
public enum StatementType2 {
	ALTER,
	COM_FIELD_LIST,
	CREATE_DATABASE,
	CREATE_USER,
	CREATE_TABLE,
	DROP,
	DELETE,
	GRANT,
	INSERT,
	REVOKE,
	SHOW_COLUMNS,
	SHOW_TABLES,
	SHOW_OTHERS,
	SELECT,
	SELECT_VARIABLE,
	SET,
	UPSERT,
	UPDATE,
	USE,
	EXEC,
	OTHERS,
	DESCRIBE;
}
