package JalraTor;

/**
 * The metadata settings of a connection: the type name configured for each kind of metadata, and
 * for each kind whether its cached entries are shared by every catalog and schema.
 */
class TableTypeNames {
	String catalogs;
	String schemas;
	String tables;
	String views;
	String columns;
	String procedures;
	String spParameters;
	String indexes;

	boolean sharedSchemas;
	boolean sharedTables;
	boolean sharedProcedures;
	boolean sharedFunctions;
	boolean sharedColumns;
	boolean sharedParameters;
	boolean sharedFunctionParameters;
	boolean sharedIndexes;
}
