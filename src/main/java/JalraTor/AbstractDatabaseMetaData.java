package JalraTor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import cdata.jdbc.jdbcodbc.IntegerRef;
import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.StringRef;

/**
 * Database metadata answered by the ODBC driver: SQLGetInfo for the capabilities and limits,
 * the catalog functions (SQLTables, SQLColumns, SQLPrimaryKeys, SQLStatistics and the others) for
 * the catalog result sets. What the bridge itself does (forward-only, read-only cursors closed at
 * commit, no generated keys or savepoints) is answered here.
 */
public abstract class AbstractDatabaseMetaData implements DatabaseMetaData {

    protected AbstractOdbcConnection connection;

    public AbstractDatabaseMetaData(AbstractOdbcConnection connection) {
        this.connection = connection;
    }

    protected String getInfoString(int infoType) throws SQLException {
        StringRef value = new StringRef();
        connection.checkError(OdbcSql.SQLGetInfoAsString(connection.getHandle(), (short) infoType, value, connection.getCharset()));
        return value.getValue() != null ? value.getValue() : "";
    }

    protected int getInfoInt(int infoType) throws SQLException {
        IntegerRef value = new IntegerRef();
        connection.checkError(OdbcSql.SQLGetInfoAsInt(connection.getHandle(), (short) infoType, value));
        return value.getValue();
    }

    protected boolean getInfoFlag(int infoType) throws SQLException {
        return "Y".equalsIgnoreCase(getInfoString(infoType));
    }

    protected boolean getInfoBits(int infoType, int mask) throws SQLException {
        return (getInfoInt(infoType) & mask) != 0;
    }

    /**
     * A catalog function's rows on a statement handle of their own, freed with the result set.
     */
    protected interface CatalogCall {
        short call(long statement) throws SQLException;
    }

    protected GenericStatementWrapper catalogResult(CatalogCall call) throws SQLException {
        long statement = connection.allocateStatement();
        GenericStatementWrapper rs = new GenericStatementWrapper(connection, null, statement);
        try {
            OdbcSql.checkSQLError(call.call(statement), (short) 3, statement, rs, "", connection.getODBCVersion());
            rs.initialize();
        } catch (SQLException e) {
            rs.close();
            throw e;
        }
        return rs;
    }

    /**
     * SQL_TXN_CAPABLE: 0 none, 1 DML only, 2 DML and DDL, 3 DDL commits, 4 DDL ignored.
     */
    protected int getTransactionCapability() throws SQLException {
        return getInfoInt(46);
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return getInfoString(17);
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return getInfoString(18);
    }

    @Override
    public String getDriverName() throws SQLException {
        return getInfoString(6);
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return getInfoString(7);
    }

    @Override
    public String getUserName() throws SQLException {
        return getInfoString(47);
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        return getInfoString(29);
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        return getInfoString(89);
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        return getInfoString(14);
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return getInfoString(94);
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return getInfoString(39);
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return getInfoString(40);
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return getInfoString(42);
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        return getInfoString(41);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return getInfoFlag(25);
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return getInfoFlag(36);
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return getInfoFlag(37);
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        return getInfoFlag(38);
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return getInfoFlag(19);
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        return getInfoFlag(20);
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return getInfoFlag(21);
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return getInfoFlag(27);
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return !getInfoFlag(90);
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return getInfoFlag(113);
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return getInfoFlag(87);
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return getInfoFlag(73);
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return getInfoInt(30);
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return getInfoInt(35);
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return getInfoInt(32);
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return getInfoInt(34);
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return getInfoInt(105);
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return getInfoInt(100);
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return getInfoInt(101);
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        return getInfoInt(104);
    }

    @Override
    public int getMaxConnections() throws SQLException {
        return getInfoInt(0);
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return getInfoInt(1);
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return getInfoInt(107);
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return getInfoInt(102);
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return getInfoInt(108);
    }

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        return getInfoInt(112);
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return getInfoInt(97);
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return getInfoInt(98);
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return getInfoInt(99);
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return getInfoInt(106);
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return getInfoInt(31);
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return getInfoInt(33);
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        return getInfoInt(26);
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        return getInfoBits(96, 0x1);
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return getInfoBits(96, 0x2);
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return getInfoBits(95, 0x1);
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return getInfoBits(95, 0x2);
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return getInfoBits(95, 0x4);
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return getInfoBits(95, 0x8);
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return getInfoBits(95, 0x10);
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return getInfoBits(86, 0x1);
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return getInfoBits(86, 0x2);
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return getInfoBits(80, 0x1);
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return getInfoBits(80, 0x2);
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return getInfoBits(80, 0x4);
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return getInfoBits(91, 0x1);
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return getInfoBits(91, 0x2);
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return getInfoBits(91, 0x4);
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return getInfoBits(91, 0x8);
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return getInfoBits(91, 0x10);
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return getInfoBits(92, 0x1);
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return getInfoBits(92, 0x2);
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return getInfoBits(92, 0x4);
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return getInfoBits(92, 0x8);
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return getInfoBits(92, 0x10);
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return getInfoBits(115, 0x1);
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return getInfoBits(115, 0x4);
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        return getInfoBits(48, 0x1);
    }

    private static final String[] NUMERIC_FUNCTIONS = { "ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING", "COS", "COT", "EXP", "FLOOR", "LOG", "MOD", "SIGN", "SIN", "SQRT", "TAN", "PI", "RAND", "DEGREES", "LOG10", "POWER", "RADIANS", "ROUND", "TRUNCATE" };
    private static final String[] STRING_FUNCTIONS = { "CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH", "LOCATE", "LCASE", "REPEAT", "REPLACE", "RIGHT", "RTRIM", "SUBSTRING", "UCASE", "ASCII", "CHAR", "DIFFERENCE", null, "SOUNDEX", "SPACE", "BIT_LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH", "OCTET_LENGTH", "POSITION" };
    private static final String[] SYSTEM_FUNCTIONS = { "USER", "DATABASE", "IFNULL" };
    private static final String[] TIMEDATE_FUNCTIONS = { "NOW", "CURDATE", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "MONTH", "QUARTER", "WEEK", "YEAR", "CURTIME", "HOUR", "MINUTE", "SECOND", "TIMESTAMPADD", "TIMESTAMPDIFF", "DAYNAME", "MONTHNAME", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "EXTRACT" };

    /**
     * The names whose bits are set in the info bitmask, bit 0 first, comma separated.
     */
    protected String getFunctionList(int infoType, String[] names) throws SQLException {
        int bits = getInfoInt(infoType);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if ((bits & (1 << i)) != 0 && names[i] != null) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(names[i]);
            }
        }
        return sb.toString();
    }

    /**
     * One part of a "major.minor.release" version text, 0 when it has none.
     */
    protected static int versionPart(String version, int part) {
        String[] parts = version.trim().split("[^0-9]+");
        try {
            return parts.length > part ? Integer.parseInt(parts[part]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // JDBC type, its SQL_CONVERT_* info type, and its SQL_CVT_* bit
    private static final int[][] CONVERSIONS = {
        { -5, 53, 0x4000 }, { -2, 54, 0x400 }, { -7, 55, 0x1000 }, { 1, 56, 0x1 }, { 91, 57, 0x8000 },
        { 3, 58, 0x4 }, { 8, 59, 0x80 }, { 6, 60, 0x20 }, { 4, 61, 0x8 }, { -1, 62, 0x200 },
        { 2, 63, 0x2 }, { 7, 64, 0x40 }, { 5, 65, 0x10 }, { 92, 66, 0x10000 }, { 93, 67, 0x20000 },
        { -6, 68, 0x2000 }, { -3, 69, 0x800 }, { 12, 70, 0x100 }, { -4, 71, 0x40000 }
    };

    private static int[] conversion(int jdbcType) {
        for (int[] conversion : CONVERSIONS) {
            if (conversion[0] == jdbcType) {
                return conversion;
            }
        }
        return null;
    }

    /**
     * Asks the driver's SQL_CONVERT_* mask of the source type for the target type's bit.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        int[] from = conversion(fromType);
        int[] to = conversion(toType);
        return from != null && to != null && getInfoBits(from[1], to[2]);
    }

    @Override
    public String getURL() throws SQLException {
        return connection.getUrl();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    @Override
    public int getDriverMajorVersion() {
        try {
            return versionPart(getInfoString(7), 0);
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public int getDriverMinorVersion() {
        try {
            return versionPart(getInfoString(7), 1);
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        return versionPart(getInfoString(18), 0);
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return versionPart(getInfoString(18), 1);
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return getInfoInt(85) == 0;
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        return getInfoInt(85) == 1;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return getInfoInt(85) == 2;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return getInfoInt(85) == 4;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        return getInfoInt(84) != 0;
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return getInfoInt(84) == 1;
    }

    // SQL_IDENTIFIER_CASE (28) and SQL_QUOTED_IDENTIFIER_CASE (93): 1 upper, 2 lower, 3 sensitive, 4 mixed
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return getInfoInt(28) == 3;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return getInfoInt(28) == 1;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return getInfoInt(28) == 2;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return getInfoInt(28) == 4;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return getInfoInt(93) == 3;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return getInfoInt(93) == 1;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return getInfoInt(93) == 2;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return getInfoInt(93) == 4;
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        return getFunctionList(49, NUMERIC_FUNCTIONS);
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return getFunctionList(50, STRING_FUNCTIONS);
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return getFunctionList(51, SYSTEM_FUNCTIONS);
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return getFunctionList(52, TIMEDATE_FUNCTIONS);
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        // SQL_CONCAT_NULL_BEHAVIOR: 0 is SQL_CB_NULL
        return getInfoInt(22) == 0;
    }

    // SQL_CORRELATION_NAME: 0 none, 1 different names, 2 any
    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return getInfoInt(74) != 0;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return getInfoInt(74) == 1;
    }

    // SQL_GROUP_BY: 0 none, 1 equals select, 2 contains select, 3 no relation, 4 collate
    @Override
    public boolean supportsGroupBy() throws SQLException {
        return getInfoInt(88) != 0;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return getInfoInt(88) == 3;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        int groupBy = getInfoInt(88);
        return groupBy == 2 || groupBy == 3;
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return getInfoInt(75) == 1;
    }

    // SQL_ODBC_SQL_CONFORMANCE: 0 minimum, 1 core, 2 extended
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return getInfoInt(15) >= 0;
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return getInfoInt(15) >= 1;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return getInfoInt(15) >= 2;
    }

    // SQL_SQL_CONFORMANCE: 1 entry, 2 FIPS transitional, 4 intermediate, 8 full
    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return getInfoInt(118) >= 1;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return getInfoInt(118) >= 4;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return getInfoInt(118) >= 8;
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return getInfoInt(114) == 1;
    }

    // SQL_CURSOR_COMMIT_BEHAVIOR (23), SQL_CURSOR_ROLLBACK_BEHAVIOR (24): 0 delete, 1 close, 2 preserve
    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return getInfoInt(23) == 2;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return getInfoInt(24) == 2;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return getInfoInt(23) != 0;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return getInfoInt(24) != 0;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return getInfoFlag(103);
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        return getTransactionCapability() != 0;
    }

    /**
     * The ODBC isolation bits (SQL_TXN_ISOLATION_OPTION) have the values of the JDBC levels.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        if (level == Connection.TRANSACTION_NONE) {
            return !supportsTransactions();
        }
        return (getInfoInt(72) & level) != 0;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return getTransactionCapability() == 2;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return getTransactionCapability() == 1;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return getTransactionCapability() == 3;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return getTransactionCapability() == 4;
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return catalogResult(statement -> OdbcSql.SQLProcedures(statement, catalog, schemaPattern, procedureNamePattern));
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return catalogResult(statement -> OdbcSql.SQLPrimaryKeys(statement, catalog, schema, table));
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return getCrossReference(null, null, null, catalog, schema, table);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return getCrossReference(catalog, schema, table, null, null, null);
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return catalogResult(statement -> OdbcSql.SQLForeignKeys(statement, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable));
    }

    /**
     * The types go to the driver as one comma-separated list, all types when null.
     */
    @Override
    public ResultSet getTables(final String catalog, final String schemaPattern, final String tableNamePattern, String[] types) throws SQLException {
        final String typeList = types != null ? String.join(",", types) : null;
        return catalogResult(statement -> OdbcSql.SQLTables(statement, catalog, schemaPattern, tableNamePattern, typeList));
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        return getSchemas("", "%");
    }

    /**
     * SQLTables lists schemas, catalogs and table types in its own five columns; the JDBC
     * results take the one or two that they name.
     */
    @Override
    public ResultSet getSchemas(final String catalog, final String schemaPattern) throws SQLException {
        GenericStatementWrapper rs = catalogResult(statement -> OdbcSql.SQLTables(statement, catalog, schemaPattern != null ? schemaPattern : "%", "", ""));
        rs.selectColumns(new int[] { 2, 1 }, new String[] { "TABLE_SCHEM", "TABLE_CATALOG" });
        return rs;
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        GenericStatementWrapper rs = catalogResult(statement -> OdbcSql.SQLTables(statement, "%", "", "", ""));
        rs.selectColumns(new int[] { 1 }, new String[] { "TABLE_CAT" });
        return rs;
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        GenericStatementWrapper rs = catalogResult(statement -> OdbcSql.SQLTables(statement, "", "", "", "%"));
        rs.selectColumns(new int[] { 4 }, new String[] { "TABLE_TYPE" });
        return rs;
    }

    @Override
    public ResultSet getColumns(final String catalog, final String schemaPattern, final String tableNamePattern, final String columnNamePattern) throws SQLException {
        return catalogResult(statement -> OdbcSql.SQLColumns(statement, catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        // SQL_ALL_TYPES
        return catalogResult(statement -> OdbcSql.SQLGetTypeInfo(statement, (short) 0));
    }

    private static SQLException notAvailable(String what) {
        return new SQLFeatureNotSupportedException(what + " is not available through the ODBC bridge.");
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        GenericStatementWrapper rs = catalogResult(statement -> OdbcSql.SQLProcedureColumns(statement, catalog, schemaPattern, procedureNamePattern, columnNamePattern));
        rs.selectColumns(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 },
                new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX",
                        "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE" });
        return rs;
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return catalogResult(statement -> OdbcSql.SQLColumnPrivileges(statement, catalog, schema, table, columnNamePattern));
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return catalogResult(statement -> OdbcSql.SQLTablePrivileges(statement, catalog, schemaPattern, tableNamePattern));
    }

    /**
     * The JDBC scopes and nullability have the values of the ODBC ones; SQL_BEST_ROWID is 1,
     * SQL_ROWVER 2.
     */
    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        return catalogResult(statement -> OdbcSql.SQLSpecialColumns(statement, (short) 1, catalog, schema, table, (short) scope, (short) (nullable ? 1 : 0)));
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return catalogResult(statement -> OdbcSql.SQLSpecialColumns(statement, (short) 2, catalog, schema, table, (short) 0, (short) 1));
    }

    /**
     * SQL_INDEX_UNIQUE is 0 and SQL_INDEX_ALL 1; SQL_QUICK is 0 and SQL_ENSURE 1.
     */
    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return catalogResult(statement -> OdbcSql.SQLStatistics(statement, catalog, schema, table, (short) (unique ? 0 : 1), (short) (approximate ? 0 : 1)));
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        throw notAvailable("getUDTs");
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw notAvailable("getSuperTypes");
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw notAvailable("getSuperTables");
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw notAvailable("getAttributes");
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        throw notAvailable("getClientInfoProperties");
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw notAvailable("getFunctions");
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw notAvailable("getFunctionColumns");
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw notAvailable("getPseudoColumns");
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        return type == ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return 2;
    }

    @Override
    public int getSQLStateType() throws SQLException {
        return DatabaseMetaData.sqlStateSQL;
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return false;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return supportsStoredProcedures();
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Cannot unwrap to " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
