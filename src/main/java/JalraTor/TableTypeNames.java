package JalraTor;

/**
 * The metadata settings of a connection: for each kind of metadata whether it is queried in full
 * (the QueryFullMetadata option), and whether its cached entries are shared by every catalog and
 * schema.
 */
class TableTypeNames {
	boolean catalogs;
	boolean schemas;
	boolean tables;
	boolean views;
	boolean columns;
	boolean procedures;
	boolean spParameters;
	boolean indexes;

	boolean sharedSchemas;
	boolean sharedTables;
	boolean sharedProcedures;
	boolean sharedFunctions;
	boolean sharedColumns;
	boolean sharedParameters;
	boolean sharedFunctionParameters;
	boolean sharedIndexes;
}
