/*
 * Adapts a generic JDBC data-access layer to Oracle. It reads catalog metadata (tables plus
 * synonyms, columns, keys, procedures) through driver metadata and dictionary views such as
 * ALL_CONSTRAINTS and ALL_SYNONYMS. It rewrites parsed SQL into Oracle text, using ROWNUM for
 * paging, and runs bulk-write helpers: MERGE statements, sync UPDATE/INSERT pairs and global
 * temporary staging tables. Identifiers are upper-cased when the rebuild options say the store
 * keeps upper case, and table names are cut to maxNameLength, which openConnection sets from the
 * server version. beforeTableWrite and afterTableWrite share pendingIndexes, and temp table names
 * are kept in tempTableNames so drops, merges and write hooks can truncate or skip them.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.Dialect;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.MetaInfo;
import cdata.sql.OracleDialect;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class OracleConnector extends JdbcDataAccess {
  /**
   * The thin and default names equal the plain one; only the legacy pair points at the older
   * oracle.jdbc.driver package.
   */
  public static final String CONNECTION_CLASS = "oracle.jdbc.OracleConnection";
  public static final String THIN_CONNECTION_CLASS = "oracle.jdbc.OracleConnection";
  public static final String LEGACY_CONNECTION_CLASS = "oracle.jdbc.driver.OracleConnection";
  public static final String DEFAULT_CONNECTION_CLASS = "oracle.jdbc.OracleConnection";
  public static final String DRIVER_CLASS = "oracle.jdbc.OracleDriver";
  public static final String THIN_DRIVER_CLASS = "oracle.jdbc.OracleDriver";
  public static final String LEGACY_DRIVER_CLASS = "oracle.jdbc.driver.OracleDriver";
  public static final String DEFAULT_DRIVER_CLASS = "oracle.jdbc.OracleDriver";
  /**
   * Keys in a synonym TableInfo's extended properties; getSynonyms2 writes these same names and
   * getSynonymColumns reads them back to find the table a synonym points to.
   */
  private static final String SYNONYM_TABLE_NAME_KEY = "SynonymTableName";
  private static final String SYNONYM_TABLE_SCHEMA_KEY = "SynonymTableSchema";
  /**
   * 30 and 128 match the identifier limits openConnection picks for older and newer servers.
   */
  private static final int DEFAULT_NAME_MAX_LENGTH = 30;
  private static final int MAX_NAME_LENGTH = 128;
  /**
   * Same value as java.sql.Types.VARCHAR; used for both the VARCHAR2 and CLOB entries of the type
   * list and in the wide-column checks.
   */
  private static final int VARCHAR_TYPE_CODE = 12;
  /**
   * Character source columns wider than this count as large in createColumnMapping.
   */
  private static final int MAX_VARCHAR_SIZE = 4000;
  /**
   * Set by getColumns from the first primary-key column before the columns are read, so
   * readColumnInfo can flag that column; it keeps the last table's value between calls.
   */
  private String identityColumnName;
  private String driverName;
  /**
   * Indexes and constraints disabled by beforeTableWrite, waiting for afterTableWrite to rebuild
   * or re-enable them; each entry carries its table name so several tables can be pending at once.
   */
  private Vector<PendingIndex> pendingIndexes = new Vector<PendingIndex>();
  /**
   * Created lazily by createTempTableFrom; null means no temp table has been made by this
   * instance, and every reader checks for null before calling contains.
   */
  private List<String> tempTableNames = null;
  private static final String[] URL_PREFIXES = new String[]{"jdbc:oracle:thin:"};
  private BinlogSource connectionOptions;
  /**
   * Set once createTempTableFrom succeeds and never reset; the write hooks skip a table only when
   * this is set and the name is listed.
   */
  private boolean tempTableCreated = false;

  public OracleConnector(IDataConnection dataConnection) {
    this(dataConnection, "oracle.jdbc.OracleDriver");
  }

  /**
   * driver is kept and later handed to DriverLoader.load in createDriver; the one-argument
   * constructor passes the plain thin driver class.
   */
  public OracleConnector(IDataConnection dataConnection, String driver) {
    super(dataConnection);
    this.driverName = driver;
  }

  /**
   * Starts from the base model and adds Oracle settings: grouping by server and sid, plus two
   * feature flags. The result is also stored in capabilities.
   */
  @Override
  public ParseSettings getSchemaModel() {
    this.capabilities = super.getSchemaModel();
    this.capabilities.groupByColumns = new String[]{"server", "sid"};
    this.capabilities.featureEnabled = true;
    this.capabilities.extendedFeatureEnabled = true;
    return this.capabilities;
  }

  @Override
  public String getDisplayName() {
    return "OracleDataAccess";
  }

  /**
   * Oracle has no catalogs, so one fixed catalog name is reported; readTableCat, readTableCatalog
   * and readProcedureCat return the same constant, so all metadata agree.
   */
  @Override
  public CatalogInfo[] getCatalogs() throws Exception {
    this.ensureConnected();
    this.logMessage("Invoking getCatalogs()", 5);
    this.logMessage("Single Catalog:CData", 5);
    return new CatalogInfo[]{new CatalogInfo("CData", null)};
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    this.ensureConnected();
    // Upper-cased only when the options report upper-case identifiers, as Oracle folds unquoted
    // names; createRebuildOptions turns that on by default.
    catalog = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(catalog) : catalog;
    this.logMessage(StringUtils3.format("Invoking getSchemas({0})", new String[]{catalog}), 5);
    // Schemas come from driver metadata for the case-folded catalog and are converted by
    // readSchemas.
    return this.readSchemas(new ResultSetReader(this.jdbcConnection.getMetaData().getSchemas(catalog, null)), catalog);
  }

  /**
   * The table name is shortened to maxNameLength before upper-casing so it matches the name the
   * table was created under; catalog and schema are only case-folded.
   */
  @Override
  public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
    catalog = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(catalog) : catalog;
    schema = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(schema) : schema;
    table = shortenName(table, this.maxNameLength);
    table = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(table) : table;
    return super.getIndexes(catalog, schema, table);
  }

  @Override
  public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
    this.ensureConnected();
    catalog = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(catalog) : catalog;
    schema = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(schema) : schema;
    table = shortenName(table, this.maxNameLength);
    table = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(table) : table;
    // Must run before readColumns, because readColumnInfo compares each column with
    // identityColumnName to flag the pseudo column.
    this.identityColumnName = this.getIdentityColumn(table);
    // A second cut to maxNameLength; a limit of 0 or less turns the cut off, and null passes
    // through. Example: with limit 30, a 35-character name keeps its first 30 characters.
    table = this.maxNameLength <= 0 || table == null || table.length() <= this.maxNameLength ? table : table.substring(0, this.maxNameLength);
    this.logMessage(StringUtils3.format("Invoking getColumns({0}, {1}, {2})", new String[]{catalog, schema, table}), 2);
    List<String> keyColumns = this.getPrimaryKeyNames(catalog, schema, table);
    // The catalog is passed to the driver as null, since the fixed catalog name does not exist on
    // the server.
    ColumnInfo[] columnInfos = this.readColumns(new ResultSetReader(this.jdbcConnection.getMetaData().getColumns(null, schema, table, null)), keyColumns, catalog, schema, table);
    // An empty result is taken to mean the name may be a synonym, so the columns of its target
    // table are fetched instead and relabelled with this schema and table.
    return columnInfos == null || columnInfos.length == 0 ? this.getSynonymColumns(catalog, schema, table) : columnInfos;
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    catalog = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(catalog) : catalog;
    schema = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(schema) : schema;
    table = shortenName(table, this.maxNameLength);
    table = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(table) : table;
    // Reads key columns straight from the dictionary views, matched by exact table name and by an
    // owner pattern with '/' as escape; rows are sorted by column name, while key_seq carries each
    // column's position inside the key.
    String sqlText = "SELECT NULL AS table_cat,\n       c.owner AS table_schem,\n       c.table_name,\n       c.column_name,\n       c.position AS key_seq,\n       c.constraint_name AS pk_name\nFROM all_cons_columns c, all_constraints k\nWHERE k.constraint_type = 'P'\n  AND k.table_name = :1\n  AND k.owner like :2 escape '/'\n  AND k.constraint_name = c.constraint_name \n  AND k.table_name = c.table_name \n  AND k.owner = c.owner \nORDER BY column_name\n";
    QueryParameterCollection params = new QueryParameterCollection();
    params.add(new QueryParameter("1", table));
    // With no schema the pattern % matches every owner, so same-named tables in different schemas
    // all contribute rows.
    params.add(new QueryParameter("2", schema == null ? "%" : schema));
    // Rows are turned into results by readPrimaryKeyInfo, which reads this query's column aliases.
    return this.readPrimaryKeys(this.executeSimpleQuery(sqlText, params), catalog, schema);
  }

  @Override
  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
    catalog = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(catalog) : catalog;
    schema = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(schema) : schema;
    table = shortenName(table, this.maxNameLength);
    table = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(table) : table;
    String pkTable = null;
    String fkTable = null;
    String pkSchema = null;
    String fkSchema = null;
    // direction 2 treats table as the referenced (primary key) side and returns the keys that
    // point at it; any other value treats it as the referencing side and returns its own foreign
    // keys.
    if (direction == 2) {
      pkSchema = schema;
      pkTable = table;
    } else {
      fkSchema = schema;
      fkTable = table;
    }
    // Filters are appended only for the sides that were set, each with its own bind name :1 to :4,
    // so parameters need no fixed position. delete_rule maps CASCADE to 0, SET NULL to 2 and
    // anything else to 1; deferrability maps to 5, 6 or 7. Rows are sorted by the side that was
    // not fixed.
    String sqlText = "SELECT NULL AS pktable_cat,       p.owner as pktable_schem,       p.table_name as pktable_name,       pc.column_name as pkcolumn_name,       NULL as fktable_cat,       f.owner as fktable_schem,       f.table_name as fktable_name,       fc.column_name as fkcolumn_name,       fc.position as key_seq,       NULL as update_rule,       decode (f.delete_rule, 'CASCADE', 0, 'SET NULL', 2, 1) as delete_rule,       f.constraint_name as fk_name,       p.constraint_name as pk_name,       decode(f.deferrable,       'DEFERRABLE',5      ,'NOT DEFERRABLE',7      , 'DEFERRED', 6      ) deferrability       FROM all_cons_columns pc, all_constraints p,      all_cons_columns fc, all_constraints f WHERE 1 = 1" + (pkTable != null ? "  AND p.table_name = :1" : "") + (fkTable != null ? "  AND f.table_name = :2" : "") + (pkSchema != null ? "  AND p.owner = :3" : "") + (fkSchema != null ? "  AND f.owner = :4" : "") + "  AND f.constraint_type = 'R'  AND p.owner = f.r_owner  AND p.constraint_name = f.r_constraint_name  AND p.constraint_type = 'P'  AND pc.owner = p.owner  AND pc.constraint_name = p.constraint_name  AND pc.table_name = p.table_name  AND fc.owner = f.owner  AND fc.constraint_name = f.constraint_name  AND fc.table_name = f.table_name  AND fc.position = pc.position" + (fkTable == null ? " ORDER BY fktable_schem, fktable_name, key_seq" : " ORDER BY pktable_schem, pktable_name, key_seq");
    QueryParameterCollection params = new QueryParameterCollection();
    // Binds are added in exactly the cases that added their placeholders, so every named
    // placeholder in the text has a value.
    if (pkTable != null) {
      params.add(new QueryParameter("1", pkTable));
    }
    if (fkTable != null) {
      params.add(new QueryParameter("2", fkTable));
    }
    if (pkSchema != null) {
      params.add(new QueryParameter("3", pkSchema));
    }
    if (fkSchema != null) {
      params.add(new QueryParameter("4", fkSchema));
    }
    return this.readForeignKeys(this.executeSimpleQuery(sqlText, params), catalog, schema);
  }

  /**
   * The procedure filter is not sent to the driver (null is passed); it is handed to
   * readProcedures together with the fixed catalog name.
   */
  @Override
  public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
    this.ensureConnected();
    catalog = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(catalog) : catalog;
    schema = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(schema) : schema;
    this.logMessage(StringUtils3.format("Invoking getProcedures({0}, {1})", new String[]{catalog, schema}), 5);
    return this.readProcedures(new ResultSetReader(this.jdbcConnection.getMetaData().getProcedures(null, schema, null)), "CData", schema, procedure);
  }

  @Override
  public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
    this.ensureConnected();
    catalog = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(catalog) : catalog;
    schema = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(schema) : schema;
    procedure = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(procedure) : procedure;
    this.logMessage(StringUtils3.format("Invoking getProcedureParameters({0}, {1}, {2})", new String[]{catalog, schema, procedure}), 5);
    return this.readProcedureParameters(new ResultSetReader(this.jdbcConnection.getMetaData().getProcedureColumns(null, schema, procedure, null)), "CData", schema, procedure);
  }

  /**
   * Functions are not listed for Oracle; this and getFunctionParameters return empty arrays
   * whatever the arguments.
   */
  @Override
  public SpInfo[] getFunctions(String catalog, String schema, String procedure) throws Exception {
    return new SpInfo[]{};
  }

  @Override
  public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String procedure) throws Exception {
    return new SpParameterInfo[]{};
  }

  /**
   * Before a DROP TABLE, a tracked temp table is truncated first, as Oracle refuses to drop a
   * global temporary table while the session still holds rows in it; truncateTempTable does
   * nothing for tables not in tempTableNames.
   */
  @Override
  public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int cursorType) throws Exception {
    if (statement.getQuery().getQuery().getStatementType() == StatementType.DROP) {
      SqlDropStatement deleteStatement = statement.getQuery().getQuery().getDrop();
      if (deleteStatement != null && StringUtils3.equals("TABLE", deleteStatement.dropTargetType())) {
        this.truncateTempTable(deleteStatement.getTable());
      }
    }
    return super.executeQuery(statement, parameters, cursorType);
  }

  /**
   * Merges originTable's rows into srcTable. Key columns, as ColumnUtils.isKeyColumn decides for
   * the options, form the ON condition; other columns are updated on a match and all columns are
   * inserted otherwise. Column names come from srcTable's own columns. Throws first when the
   * server version is not supported.
   */
  @Override
  public void mergeTables(SqlTable originTable, SqlTable srcTable, WriteOptions connectionSettings) throws Exception {
    if (!this.isServerVersionSupported()) {
      throw new MergeNotSupportedException(ErrorFactory4.formatMessage("The merge operation is not supported in {0} data base.", new Object[]{this.getDataAccessName()}));
    }
    ColumnInfo[] originColumnInfos = this.getColumns(srcTable.getCatalog(), srcTable.getSchema(), srcTable.getName(), null);
    ArrayList<String> originColumnNames = new ArrayList<String>();
    ArrayList<Integer> keyIndexes = new ArrayList<Integer>();
    int originColumnCount = originColumnInfos.length;
    for (int col = 0; col < originColumnCount; ++col) {
      ColumnInfo column = originColumnInfos[col];
      String columnName = column.getColumnName();
      originColumnNames.add(columnName);
      if (!ColumnUtils.isKeyColumn(column, connectionSettings)) continue;
      keyIndexes.add(col);
    }
    // Copies the key positions into a primitive array for buildMergeSql. Example: columns ID,
    // NAME, AGE with ID as key give {0}.
    int[] keyColIndexes = new int[keyIndexes.size()];
    for (int i = 0; i < keyColIndexes.length; ++i) {
      keyColIndexes[i] = keyIndexes.get(i);
    }
    String sourceName = this.buildTableName(this.truncateTableForLength(srcTable, this.maxNameLength));
    String originName = this.buildTableName(this.truncateTableForLength(originTable, this.maxNameLength));
    String sqlText = this.buildMergeSql(sourceName, originName, originColumnNames, keyColIndexes);
    // afterTableWrite runs in finally so indexes disabled by beforeTableWrite are restored even
    // when the MERGE fails.
    try {
      this.beforeTableWrite(srcTable, connectionSettings);
      this.runQuery(new SQLQuery(new SqlParser(sqlText, null, StatementType.UNKNOWN), 1), null, 0);
    }
    finally {
      this.afterTableWrite(srcTable, connectionSettings);
    }
    // Only reached when the MERGE succeeded; clears the staged rows if originTable is a tracked
    // temp table.
    this.truncateTempTable(originTable);
  }

  /**
   * Same MERGE as mergeTables, but the caller supplies the columns: an origin column also found in
   * srcColumns (looked up with usePaging as the match option) joins the ON condition, every other
   * column goes to the update list, and all origin columns are inserted. Example: origin ID, NAME
   * with srcColumns ID gives ON (A.ID=B.ID) WHEN MATCHED THEN UPDATE SET A.NAME=B.NAME, names
   * quoted by quoteName.
   */
  @Override
  public void mergeTablesWithColumns(SqlTable originTable, SqlTable srcTable, ColumnInfo[] originColumns, ColumnInfo[] srcColumns, WriteOptions connectionSettings) throws Exception {
    String originName = this.buildTableName(this.truncateTableForLength(originTable, this.maxNameLength));
    String sourceName = this.buildTableName(this.truncateTableForLength(srcTable, this.maxNameLength));
    StringBuilder conditionBuilder = new StringBuilder();
    StringBuilder updateBuilder = new StringBuilder();
    StringBuilder insertCols = new StringBuilder();
    StringBuilder insertVals = new StringBuilder();
    for (ColumnInfo column : originColumns) {
      String columnName = column.getColumnName();
      if (insertCols.length() > 0) {
        insertCols.append(",");
      }
      insertCols.append(this.quoteName(columnName));
      if (ColumnUtils.indexOfColumn(srcColumns, columnName, connectionSettings.usePaging) != -1) {
        if (conditionBuilder.length() > 0) {
          conditionBuilder.append(" AND ");
        }
        conditionBuilder.append("A").append(".").append(this.quoteName(columnName)).append("=B").append(".").append(this.quoteName(columnName));
      } else {
        if (updateBuilder.length() > 0) {
          updateBuilder.append(",");
        }
        updateBuilder.append("A").append(".").append(this.quoteName(columnName)).append("=B").append(".").append(this.quoteName(columnName));
      }
      if (insertVals.length() > 0) {
        insertVals.append(",");
      }
      insertVals.append("B").append(".").append(this.quoteName(columnName));
    }
    // The WHEN MATCHED branch is left out when every column is in the condition, since an empty
    // SET list would not parse; the APPEND hint asks Oracle for direct-path inserts.
    String sqlText = "MERGE /*+ APPEND */ INTO " + sourceName + " A USING " + originName + " B ON (" + conditionBuilder.toString() + ")" + (updateBuilder.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateBuilder.toString() : "") + " WHEN NOT MATCHED THEN INSERT (" + insertCols.toString() + ") VALUES (" + insertVals.toString() + ")";
    try {
      this.beforeTableWrite(srcTable, connectionSettings);
      this.runQuery(new SQLQuery(new SqlParser(sqlText, null, StatementType.UNKNOWN), 1), null, 0);
    }
    finally {
      this.afterTableWrite(srcTable, connectionSettings);
    }
    this.truncateTempTable(originTable);
  }

  /**
   * Names are normalized and the tables rebuilt before use, so the sync statements see the same
   * spelling that table creation used.
   */
  @Override
  public void mergeInsertedRows(SqlTable originTable, SqlTable srcTable, WriteOptions connectionSettings) throws Exception {
    String srcTableName = IdentifierQuoter.normalize(srcTable.getName(), this.rebuildOptions);
    String srcTableSchema = IdentifierQuoter.normalize(srcTable.getSchema(), this.rebuildOptions);
    String srcTableCatalog = IdentifierQuoter.normalize(srcTable.getCatalog(), this.rebuildOptions);
    srcTable = SqlTable.createBuilder(srcTableCatalog, srcTableSchema, srcTableName).build();
    String originTableName = IdentifierQuoter.normalize(originTable.getName(), this.rebuildOptions);
    String originTableSchema = IdentifierQuoter.normalize(originTable.getSchema(), this.rebuildOptions);
    String originTableCatalog = IdentifierQuoter.normalize(originTable.getCatalog(), this.rebuildOptions);
    originTable = SqlTable.createBuilder(originTableCatalog, originTableSchema, originTableName).build();
    String[] columns = connectionSettings.columnNames;
    String srcTableName2 = this.buildTableName(this.truncateTableForLength(srcTable, this.maxNameLength));
    String originTableName2 = this.buildTableName(this.truncateTableForLength(originTable, this.maxNameLength));
    // Three strategies: with compressed and ignoreCase both set, the column-aware buildSyncSql
    // pair runs; with query flag 4 only the UPDATE that closes old rows runs; otherwise the plain
    // buildSyncStatement pair runs. In each pair the UPDATE goes first, so it marks only rows that
    // existed before and the rows just inserted stay active.
    if (connectionSettings.compressed && connectionSettings.ignoreCase) {
      String sqlText = this.buildSyncSql(srcTable, originTable, columns, false);
      this.runQuery(new SQLQuery(new SqlParser(sqlText, null, StatementType.UNKNOWN), 1), null, 0);
      sqlText = this.buildSyncSql(srcTable, originTable, columns, true);
      this.runQuery(new SQLQuery(new SqlParser(sqlText, null, StatementType.UNKNOWN), 1), null, 0);
    } else if (connectionSettings.hasQueryFlag(4)) {
      String sqlText = this.buildSyncStatement(srcTableName2, originTableName2, columns, false);
      this.runQuery(new SQLQuery(new SqlParser(sqlText, null, StatementType.UNKNOWN), 1), null, 0);
    } else {
      String sqlText = this.buildSyncStatement(srcTableName2, originTableName2, columns, false);
      this.runQuery(new SQLQuery(new SqlParser(sqlText, null, StatementType.UNKNOWN), 1), null, 0);
      sqlText = this.buildSyncStatement(srcTableName2, originTableName2, columns, true);
      this.runQuery(new SQLQuery(new SqlParser(sqlText, null, StatementType.UNKNOWN), 1), null, 0);
    }
  }

  /**
   * Builds one of two statements for a target carrying _cdatasync_active, _cdatasync_start and
   * _cdatasync_end columns. With isInsert it copies every origin row into sourceName with SELECT
   * *, which needs both tables to share column order. Otherwise it closes active target rows whose
   * keys appear in origin: active becomes 0 and end takes origin's start. Key names are used
   * unquoted.
   */
  protected String buildSyncStatement(String sourceName, String originName, String[] keyNames, boolean isInsert) throws Exception {
    int i;
    if (isInsert) {
      return "INSERT INTO " + sourceName + " SELECT * FROM " + originName;
    }
    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder.append("UPDATE ").append(sourceName).append(" SET _cdatasync_active = 0, _cdatasync_end = ( SELECT _cdatasync_start FROM ").append(originName).append(" WHERE ");
    for (i = 0; i < keyNames.length; ++i) {
      if (i != 0) {
        sqlBuilder.append(" AND ");
      }
      sqlBuilder.append(originName).append(".").append(keyNames[i]).append(" = ").append(sourceName).append(".").append(keyNames[i]);
    }
    // Example for keys {ID}: ... WHERE S._cdatasync_active = 1 AND S.ID = ( SELECT ID FROM O WHERE
    // O.ID = S.ID ), so only active rows with a match in origin change. Origin must hold at most
    // one row per key, as both subqueries must return a single value.
    sqlBuilder.append(") WHERE ").append(sourceName).append("._cdatasync_active = 1 AND ");
    for (i = 0; i < keyNames.length; ++i) {
      if (i != 0) {
        sqlBuilder.append(" AND ");
      }
      sqlBuilder.append(sourceName).append(".").append(keyNames[i]).append(" = ( SELECT ").append(keyNames[i]).append(" FROM ").append(originName).append(" WHERE ").append(originName).append(".").append(keyNames[i]).append(" = ").append(sourceName).append(".").append(keyNames[i]).append(")");
    }
    return sqlBuilder.toString();
  }

  /**
   * Column-aware version of the sync pair. Columns come from the first table, which is also the
   * one written to; the second table is read from. Unlike buildSyncStatement it quotes names and
   * allows several origin rows per key by taking the latest _cdatasync_start.
   */
  protected String buildSyncSql(SqlTable originTable, SqlTable srcTable, String[] keyNames, boolean isInsert) throws Exception {
    int i;
    ColumnInfo[] tableColumns = this.getColumns(originTable.getCatalog(), originTable.getSchema(), originTable.getName(), null);
    originTable = this.truncateTableForLength(originTable, this.maxNameLength);
    srcTable = this.truncateTableForLength(srcTable, this.maxNameLength);
    String srcTableName = this.buildTableName(originTable);
    String originTableName = this.buildTableName(srcTable);
    String syncChars = "_cdatasync_";
    String activeSuffix = "active";
    String endSuffix = "end";
    String startSuffix = "start";
    String startChars = syncChars + startSuffix;
    StringBuilder sqlBuilder = new StringBuilder();
    // INSERT lists every target column and selects them from origin alias A joined to B, the
    // per-key maximum of _cdatasync_start, so only the latest row of each key is copied. Example
    // for key ID: ... INNER JOIN (SELECT ID, max(start) AS "T" FROM O GROUP BY ID) "B" ON A.ID =
    // B.ID AND A.start = B."T".
    if (isInsert) {
      sqlBuilder.append("INSERT INTO ").append(srcTableName).append(" (");
      for (i = 0; i < tableColumns.length; ++i) {
        sqlBuilder.append(this.quoteName(tableColumns[i].getColumnName()));
        // The closing parenthesis is written after the last column, inside the loop, in place of a
        // separator.
        if (i != tableColumns.length - 1) {
          sqlBuilder.append(", ");
          continue;
        }
        sqlBuilder.append(")");
      }
      sqlBuilder.append(" SELECT ");
      for (i = 0; i < tableColumns.length; ++i) {
        sqlBuilder.append("\"A\".");
        sqlBuilder.append(this.quoteName(tableColumns[i].getColumnName()));
        if (i == tableColumns.length - 1) continue;
        sqlBuilder.append(", ");
      }
      sqlBuilder.append(" FROM ").append(originTableName).append(" \"A\" ");
      sqlBuilder.append("INNER JOIN (SELECT ");
      for (i = 0; i < keyNames.length; ++i) {
        if (i != 0) {
          sqlBuilder.append(", ");
        }
        sqlBuilder.append(this.quoteName(keyNames[i]));
      }
      sqlBuilder.append(", max(").append(this.quoteName(startChars)).append(") AS \"T\" FROM ").append(originTableName).append(" GROUP BY ");
      for (i = 0; i < keyNames.length; ++i) {
        if (i != 0) {
          sqlBuilder.append(", ");
        }
        sqlBuilder.append(this.quoteName(keyNames[i]));
      }
      sqlBuilder.append(") \"B\" ");
      sqlBuilder.append("ON ");
      for (i = 0; i < keyNames.length; ++i) {
        if (i != 0) {
          sqlBuilder.append(" AND ");
        }
        sqlBuilder.append("\"A\".").append(this.quoteName(keyNames[i])).append(" = \"B\".").append(this.quoteName(keyNames[i]));
      }
      sqlBuilder.append(" AND \"A\".").append(this.quoteName(startChars)).append(" = \"B\".\"T\"");
    } else {
      // UPDATE closes active target rows: active is set to 0 and end to the latest origin start
      // for that key; max keeps the subquery to one value.
      sqlBuilder.append("UPDATE ").append(srcTableName).append(" SET ").append(srcTableName).append(".").append(this.quoteName(syncChars + activeSuffix)).append(" = 0, ").append(srcTableName).append(".").append(this.quoteName(syncChars + endSuffix)).append(" = ( SELECT max(").append(this.quoteName(syncChars + startSuffix)).append(") FROM ").append(originTableName).append(" WHERE ");
      for (i = 0; i < keyNames.length; ++i) {
        if (i != 0) {
          sqlBuilder.append(" AND ");
        }
        sqlBuilder.append(originTableName).append(".").append(this.quoteName(keyNames[i])).append(" = ").append(srcTableName).append(".").append(this.quoteName(keyNames[i]));
      }
      sqlBuilder.append(") WHERE ").append(srcTableName).append(".").append(this.quoteName(syncChars + activeSuffix)).append(" = 1 AND ");
      for (i = 0; i < keyNames.length; ++i) {
        if (i != 0) {
          sqlBuilder.append(" AND ");
        }
        // SELECT DISTINCT keeps this key subquery to one row even when origin holds several
        // versions of a key.
        sqlBuilder.append(srcTableName).append(".").append(this.quoteName(keyNames[i])).append(" = ( SELECT DISTINCT ").append(this.quoteName(keyNames[i])).append(" FROM ").append(originTableName).append(" WHERE ").append(originTableName).append(".").append(this.quoteName(keyNames[i])).append(" = ").append(srcTableName).append(".").append(this.quoteName(keyNames[i])).append(")");
      }
    }
    return sqlBuilder.toString();
  }

  /**
   * Runs the guarded truncate-and-drop block, which ignores a missing table, so the call acts as a
   * drop-if-exists.
   */
  @Override
  public void dropTable(SqlTable table, boolean ifExists) throws Exception {
    this.dropTableIfExists(table);
  }

  @Override
  public String getTempKeyword(boolean isGlobalTemp) throws Exception {
    return "";
  }

  /**
   * Marks matching rows by updating a join view: the inner SELECT joins resultTable to tempTable
   * (alias DR) on every primary key and exposes deleteColumn, which is set to 1. Example for key
   * ID: UPDATE (SELECT T.DEL FROM T, TMP DR WHERE T.ID = DR.ID) SET DEL = 1. Oracle allows this
   * only when resultTable stays key-preserved, which a unique index on DR's keys gives.
   */
  @Override
  public String buildUpdateFromSql(SqlTable resultTable, String deleteColumn, String tempTable, ArrayList<String> primaryKeys) throws Exception {
    String keyName;
    int i;
    String resultTableName = this.buildTableName(resultTable);
    StringBuilder sqlBuilder = new StringBuilder("UPDATE (SELECT ").append(resultTableName).append(".").append(deleteColumn).append(" FROM ").append(resultTableName).append(", ").append(tempTable).append(" DR WHERE ");
    for (i = 0; i < primaryKeys.size(); ++i) {
      keyName = primaryKeys.get(i);
      if (i > 0) {
        sqlBuilder.append(" AND ");
      }
      sqlBuilder.append(resultTableName).append(".").append(keyName).append(" = DR.").append(keyName);
    }
    sqlBuilder.append(") SET ").append(deleteColumn).append(" = 1");
    return sqlBuilder.toString();
  }

  /**
   * Creates a fresh key table named t_temp_delete_ plus a name generated from the source table,
   * dropping any earlier copy first, then adds a unique index over keyNames.
   */
  @Override
  public SqlTable createTempKeyTable(SqlTable table, String columnName, ArrayList<String> keyNames) throws Exception {
    String tiggerPrefix = "temp";
    String indexPrefix = "index";
    String tempName = "t_" + tiggerPrefix + "_delete_" + this.generateTempName(table.getCatalog(), table.getSchema(), table.getName());
    String index = tiggerPrefix + "_" + indexPrefix;
    SqlTable tempTable = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), tempName).build();
    this.dropTable(tempTable, true);
    this.createTempTable(tempTable, columnName, null, true);
    // The unique index is what lets buildUpdateFromSql update its join view; it also rejects
    // duplicate keys loaded into the table.
    StringBuilder sql = new StringBuilder("CREATE UNIQUE INDEX ").append(index).append(" ON ").append(this.buildTableName(tempTable)).append("(");
    for (int i = 0; i < keyNames.size(); ++i) {
      String keyName = keyNames.get(i);
      if (i > 0) {
        sql.append(",");
      }
      sql.append(keyName);
    }
    sql.append(")");
    this.runQuery(new SQLQuery(new SqlParser(sql.toString(), null, StatementType.UNKNOWN), 1), null, 0);
    return tempTable;
  }

  /**
   * Undoes beforeTableWrite for destTable. Does nothing unless persistent is set, and skips
   * tracked temp tables. Non-primary-key indexes are rebuilt first, then primary-key constraints
   * are re-enabled, each entry leaving pendingIndexes once handled. Errors are logged, not thrown,
   * so a failed step leaves the rest of the entries pending.
   */
  @Override
  public void afterTableWrite(SqlTable destTable, WriteOptions connSettings) {
    if (!connSettings.persistent) {
      this.log2(5, "Ignore PostWrite when DisableOracleIndexesOnInsert is set to false. ", new Object[0]);
      return;
    }
    // The name is cut the same way as in beforeTableWrite, so entries recorded there match here.
    destTable = this.truncateTableForLength(destTable, this.maxNameLength);
    if (this.tempTableNames != null && this.tempTableNames.contains(destTable.getName()) && this.tempTableCreated) {
      this.log2(5, "Ignore PostWrite when the '{0}' table is the temp table. ", new Object[]{destTable.getName()});
      return;
    }
    try {
      String sql;
      PendingIndex pendingIndex;
      int j;
      // Walks backwards so remove(j) does not shift entries still to be visited. Example: with
      // entries 0 to 2, removing 2 and then 1 leaves entry 0 in place.
      for (j = this.pendingIndexes.size() - 1; j >= 0; --j) {
        pendingIndex = this.pendingIndexes.get(j);
        if (!StringUtils3.equalsIgnoreCase(pendingIndex.tableName, destTable.getName()) || StringUtils3.equalsIgnoreCase("P", pendingIndex.constraintType)) continue;
        this.log2(5, "Enable the '{0}' index.", new Object[]{pendingIndex.indexName});
        sql = "ALTER INDEX " + pendingIndex.indexName + " REBUILD";
        this.runQuery(new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1), null, 0);
        this.pendingIndexes.remove(j);
      }
      for (j = this.pendingIndexes.size() - 1; j >= 0; --j) {
        pendingIndex = this.pendingIndexes.get(j);
        if (!StringUtils3.equalsIgnoreCase(pendingIndex.tableName, destTable.getName()) || !StringUtils3.equalsIgnoreCase("P", pendingIndex.constraintType)) continue;
        this.log2(5, "Enable the '{0}' primary key. ", new Object[]{pendingIndex.constraintName});
        sql = "ALTER TABLE " + this.buildTableName(destTable) + " ENABLE CONSTRAINT " + pendingIndex.constraintName;
        this.runQuery(new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1), null, 0);
        this.pendingIndexes.remove(j);
      }
    }
    catch (Exception e) {
      this.log2(1, "Invoking postWrite is failed, ERROR: {0}", new Object[]{StringUtils3.getErrorMessage(e)});
    }
  }

  /**
   * Before a bulk write, when persistent and mode flag 1 are set, lists the indexes of destTable
   * with any constraint they back, records each in pendingIndexes, then disables them: primary
   * keys with DISABLE CONSTRAINT, other indexes with UNUSABLE. Failures are logged and the write
   * goes on.
   */
  @Override
  public void beforeTableWrite(SqlTable destTable, WriteOptions connSetts) {
    if (!connSetts.persistent) {
      this.log2(5, "Ignore preWrite when DisableOracleIndexesOnInsert is set to false. ", new Object[0]);
      return;
    }
    destTable = this.truncateTableForLength(destTable, this.maxNameLength);
    if (this.tempTableNames != null && this.tempTableNames.contains(destTable.getName()) && this.tempTableCreated) {
      this.log2(5, "Ignore PreWrite when the '{0}' table is the temp table. ", new Object[]{destTable.getName()});
      return;
    }
    if (connSetts.hasModeFlag(1)) {
      // The LEFT JOIN keeps indexes that back no constraint; their type reads as empty and they
      // are treated as plain indexes. Constraints come from USER_CONSTRAINTS, so only the
      // connected user's constraints are matched.
      String sqlText = "SELECT i.INDEX_NAME, c.CONSTRAINT_TYPE, c.CONSTRAINT_NAME FROM ALL_INDEXES i LEFT JOIN USER_CONSTRAINTS c ON i.INDEX_NAME=c.INDEX_NAME AND i.TABLE_OWNER=c.OWNER WHERE ";
      StringBuilder queryBuilder = new StringBuilder();
      QueryParameterCollection params = new QueryParameterCollection();
      if (!StringUtils3.isEmpty(destTable.getSchema())) {
        queryBuilder.append(" i.TABLE_OWNER=:TABLE_OWNER");
        params.add(new QueryParameter("TABLE_OWNER", destTable.getSchema()));
      }
      // Owner and name filters are joined with AND only when both are present.
      if (!StringUtils3.isEmpty(destTable.getName()) && queryBuilder.length() > 0) {
        queryBuilder.append(" AND ");
        queryBuilder.append(" i.TABLE_NAME=:TABLE_NAME");
        params.add(new QueryParameter("TABLE_NAME", destTable.getName()));
      } else if (!StringUtils3.isEmpty(destTable.getName()) && queryBuilder.length() == 0) {
        queryBuilder.append(" i.TABLE_NAME=:TABLE_NAME");
        params.add(new QueryParameter("TABLE_NAME", destTable.getName()));
      }
      queryBuilder.insert(0, sqlText);
      ResultSetReader rowsReader = null;
      try {
        try {
          rowsReader = this.executeSimpleQuery(queryBuilder.toString(), params);
          while (rowsReader.next()) {
            PendingIndex index = new PendingIndex();
            index.tableName = destTable.getName();
            index.indexName = rowsReader.getString("INDEX_NAME", "");
            index.constraintName = rowsReader.getString("CONSTRAINT_NAME", "");
            index.constraintType = rowsReader.getString("CONSTRAINT_TYPE", "");
            this.pendingIndexes.add(index);
          }
        }
        finally {
          if (rowsReader != null) {
            rowsReader.close();
          }
        }
        // Every pending entry for this table is disabled, including any left from an earlier call
        // that afterTableWrite did not clear.
        for (int j = 0; j < this.pendingIndexes.size(); ++j) {
          PendingIndex pendingIndex = this.pendingIndexes.get(j);
          if (!StringUtils3.equalsIgnoreCase(pendingIndex.tableName, destTable.getName())) continue;
          if (StringUtils3.equalsIgnoreCase("P", pendingIndex.constraintType)) {
            this.log2(5, "Disable the '{0}' primary key. ", new Object[]{pendingIndex.constraintName});
            sqlText = "ALTER TABLE " + this.buildTableName(destTable) + " DISABLE CONSTRAINT " + pendingIndex.constraintName;
            this.runQuery(new SQLQuery(new SqlParser(sqlText, null, StatementType.UNKNOWN), 1), null, 0);
            continue;
          }
          this.log2(5, "Disable the '{0}' index.", new Object[]{pendingIndex.indexName});
          sqlText = "ALTER INDEX " + pendingIndex.indexName + " UNUSABLE";
          this.runQuery(new SQLQuery(new SqlParser(sqlText, null, StatementType.UNKNOWN), 1), null, 0);
        }
      }
      catch (Exception e) {
        this.log2(1, "Invoking preWrite is failed. ERROR: {0}", new Object[]{StringUtils3.getErrorMessage(e)});
      }
    }
  }

  /**
   * Builds an empty global temporary staging table shaped like originTable. Its name comes from
   * srcTable, shortened and case-folded, in originTable's schema with no catalog. Failures are
   * rethrown with the temp table's name. The name is added to tempTableNames so merges, drops and
   * the write hooks can recognise it.
   */
  @Override
  public SqlTable createTempTableFrom(SqlTable originTable, SqlTable srcTable, boolean isDropTable, WriteOptions connectionSettings) throws Exception {
    String tableName = IdentifierQuoter.normalize(originTable.getName(), this.rebuildOptions);
    tableName = shortenName(tableName, this.maxNameLength);
    tableName = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(tableName) : tableName;
    String schemaName = IdentifierQuoter.normalize(originTable.getSchema(), this.rebuildOptions);
    schemaName = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(schemaName) : schemaName;
    String dstTableName = IdentifierQuoter.normalize(srcTable.getName(), this.rebuildOptions);
    dstTableName = shortenName(dstTableName, this.maxNameLength);
    SqlTable tempTable = SqlTable.createBuilder(null, schemaName, this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(dstTableName) : dstTableName).build();
    if (isDropTable) {
      this.dropTableIfExists(tempTable);
    }
    try {
      // Columns are read under the shortened name with the original catalog and schema; an empty
      // list aborts, since a table needs at least one column.
      ColumnInfo[] columnInfos = this.getColumns(originTable.getCatalog(), originTable.getSchema(), tableName, null);
      if (columnInfos == null || columnInfos.length < 1) {
        throw new Exception("Lack of the column information.");
      }
      // GLOBAL TEMPORARY with PRESERVE keeps rows private to the session and across commits, so
      // staged rows stay until truncated.
      ColumnUtils.createTable(this, tempTable, columnInfos, "GLOBAL TEMPORARY", "PRESERVE", connectionSettings);
      this.tempTableCreated = true;
    }
    catch (Exception e) {
      throw ErrorFactory4.formatError(this.getDataAccessName(), "Failed to create the temp table '{0}'. Error message: [{1}].", new Object[]{tempTable == null ? "" : tempTable.getFullName(), StringUtils3.getErrorMessage(e)});
    }
    if (this.tempTableNames == null) {
      this.tempTableNames = new ArrayList<String>();
    }
    this.tempTableNames.add(tempTable.getName());
    return tempTable;
  }

  /**
   * Applies the rewriter from createQueryModifier to the parsed statement, then renders Oracle
   * text, where buildOracleSql wraps paged SELECTs in ROWNUM filters.
   */
  @Override
  public String modifyStatement(SqlStatement statement) throws Exception {
    SqlParser parser = new SqlParser(statement);
    DataAccessHelper queryModifier = this.createQueryModifier();
    if (queryModifier != null) {
      queryModifier.modify(parser);
    }
    OracleDialect dialect = new OracleDialect();
    dialect.setRebuildOptions(this.rebuildOptions);
    return this.buildOracleSql(parser, this.rebuildOptions, dialect);
  }

  /**
   * Case-folds the filters, then appends matching synonyms after the real tables and views, so
   * synonyms are listed as tables; when only one part has rows, that part is returned as is.
   */
  @Override
  protected TableInfo[] getTablesInternal(String catalog, String schema, String table, boolean getViews) throws Exception {
    catalog = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(catalog) : catalog;
    schema = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(schema) : schema;
    table = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(table) : table;
    TableInfo[] tableInfos = super.getTablesInternal(catalog, schema, table, getViews);
    TableInfo[] synonymInfos = this.getSynonyms2(catalog, schema, table);
    if (tableInfos != null && tableInfos.length > 0) {
      if (synonymInfos != null && synonymInfos.length > 0) {
        ArrayList<TableInfo> allTables = new ArrayList<TableInfo>();
        for (TableInfo ti : tableInfos) {
          allTables.add(ti);
        }
        for (TableInfo ti : synonymInfos) {
          allTables.add(ti);
        }
        TableInfo[] allTableArray = new TableInfo[allTables.size()];
        allTableArray = allTables.toArray(allTableArray);
        return allTableArray;
      }
      return tableInfos;
    }
    return synonymInfos;
  }

  /**
   * On reopen, derives the longest allowed identifier: 128 from server version 12.2 on, 30 before.
   * The tablenamemaxsize property can lower that but not raise it, and -1 means the server limit.
   * Example: a 19.x server with the property at 200 gives 128; an 11.x server with 20 gives 20.
   * The session then counts VARCHAR2 lengths in characters, so sizes from the type list mean
   * characters, not bytes.
   */
  @Override
  protected void openConnection(boolean reopen) throws Exception {
    super.openConnection(reopen);
    if (reopen) {
      IntRange version = this.getServerVersion();
      int maxLength = 30;
      if (version.low == 12 && version.high >= 2 || version.low > 12) {
        maxLength = 128;
      }
      this.maxNameLength = StringUtils3.parseInt(this.getConnectionProperty("tablenamemaxsize"), maxLength);
      this.maxNameLength = this.maxNameLength > maxLength || this.maxNameLength == -1 ? maxLength : this.maxNameLength;
      String sqlText = "ALTER SESSION SET NLS_LENGTH_SEMANTICS = 'CHAR'";
      SqlParser sqlParser = new SqlParser(sqlText, null, StatementType.ALTERTABLE);
      SQLQuery sqlQuery = new SQLQuery(sqlParser, 1);
      this.runQuery(sqlQuery, new QueryParameterCollection(), 0);
    }
  }

  @Override
  public String getDataAccessName() {
    return "Oracle";
  }

  /**
   * url, user name and JDBC parameters are not used here; only the class given to the constructor
   * is loaded.
   */
  @Override
  protected DriverLoader createDriver(String url, String userName, HashMap<String, String> jdbcParams) throws Exception {
    return DriverLoader.load(this.driverName);
  }

  /**
   * A new rewriter is made for each modifyStatement call, carrying the current maxNameLength.
   */
  @Override
  protected DataAccessHelper createQueryModifier() {
    return new IndexOfRewriter(this, this.maxNameLength, false, true);
  }

  @Override
  protected String readTableCat(ResultSetReader reader) throws Exception {
    return "CData";
  }

  @Override
  protected String readTableCatalog(ResultSetReader reader) throws Exception {
    return "CData";
  }

  @Override
  protected String readProcedureCat(ResultSetReader reader) throws Exception {
    return "CData";
  }

  /**
   * Builds a thin-driver URL from lower-case property keys. user falls back to userid, and user
   * and password form user/password. With datasource set, it appends Data Source text; otherwise
   * server, protocol, port and one of servicename or sid are required. Example: user U, password
   * P, server h, protocol TCP, port 1521, sid X gives
   * jdbc:oracle:thin:U/P@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))(CONNECT_DATA=(SID=X))).
   */
  @Override
  protected String buildConnectionString(HashMap<String, String> properties) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append("jdbc:oracle:thin:");
    String userName = properties.get("user");
    if (userName == null || userName.length() <= 0) {
      userName = properties.get("userid");
    }
    if (userName != null && userName.length() > 0) {
      sb.append(userName);
    }
    String password = properties.get("password");
    if (password != null && password.length() > 0) {
      sb.append("/").append(password);
    }
    String dataSource = properties.get("datasource");
    if (dataSource != null && dataSource.length() > 0) {
      sb.append("Data Source=").append(dataSource).append(";");
    } else {
      String host = properties.get("server");
      if (host == null || host.length() <= 0) {
        throw new ConnectorException("Oracle", "To connect please provide a value for host.");
      }
      String transport = properties.get("protocol");
      if (transport == null || transport.length() <= 0) {
        throw new ConnectorException("Oracle", "To connect please provide a value for protocol.");
      }
      String port = properties.get("port");
      if (port == null || port.length() <= 0) {
        throw new ConnectorException("Oracle", "To connect please provide a value for port.");
      }
      String serviceName = properties.get("servicename");
      String sid = properties.get("sid");
      if ((serviceName == null || serviceName.length() <= 0) && (sid == null || sid.length() <= 0)) {
        throw new ConnectorException("Oracle", "To connect please provide a value for ServiceName or SID.");
      }
      String sids = "(DESCRIPTION=(ADDRESS=(PROTOCOL={0})(HOST={1})(PORT={2}))(CONNECT_DATA=({3})))";
      // servicename wins over sid when both are given; the same variable then holds the
      // CONNECT_DATA entry.
      sid = serviceName != null && serviceName.length() > 0 ? "SERVICE_NAME=" + serviceName : "SID=" + sid;
      sb.append("@");
      sb.append(StringUtils3.format(sids, new String[]{transport, host, port, sid}));
    }
    String integratedSecurity = properties.get("integratedsecurity");
    if (integratedSecurity != null && integratedSecurity.length() >= 0 && StringUtils3.toBoolean(integratedSecurity, false)) {
    }
    return sb.toString();
  }

  /**
   * Turns one metadata row into a ColumnInfo. The ordinal becomes zero-based, types are remapped
   * with mapJdbcType, and sizes are adjusted: CLOB gets Integer.MAX_VALUE, code -104 adds its
   * decimal digits plus 11, and code -103 adds 4. Example: a -104 column of size 2 with 6 decimal
   * digits ends at 19.
   */
  @Override
  protected ColumnInfo readColumnInfo(ResultSetReader reader, List<String> keyColumns, String catalog, String schema, String table) throws Exception {
    int ordinal = reader.getInt("ORDINAL_POSITION");
    if (ordinal > 0) {
      --ordinal;
    }
    String catalogName = reader.getString("TABLE_CAT", catalog);
    String schemaName = reader.getString("TABLE_SCHEM", schema);
    String tableName = reader.getString("TABLE_NAME", table);
    String columnName = reader.getString("COLUMN_NAME");
    String sqlType = reader.getString("TYPE_NAME");
    int pseudoDataType = reader.getInt("DATA_TYPE", -99);
    int dataType = this.mapJdbcType(pseudoDataType);
    // 2000 is used when the driver returns no COLUMN_SIZE.
    int dataLength = reader.getInt("COLUMN_SIZE", 2000);
    if (pseudoDataType == Types.CLOB) {
      dataLength = Integer.MAX_VALUE;
    } else if (pseudoDataType == -104) {
      dataLength += reader.getInt("DECIMAL_DIGITS") + 11;
    } else if (pseudoDataType == -103) {
      dataLength += 4;
    }
    // Extended properties are a flat name/value list: each name is followed directly by its value.
    String isSearchable = this.getBooleanTrueLiteral(pseudoDataType, "");
    List<String> extendedProperties = new ArrayList<String>();
    extendedProperties.add("SystemDataType");
    extendedProperties.add(sqlType);
    extendedProperties.add("isSearchable");
    extendedProperties.add(isSearchable);
    if (dataType == Types.TIMESTAMP && this.isLocalDateTimeType(sqlType)) {
      extendedProperties.add("IsLocalDateTime");
      extendedProperties.add("true");
    }
    // Nullability reads the IS_NULLABLE text, with NULLABLE == 1 passed as the fallback to
    // toBoolean.
    boolean isDbGenerated = StringUtils3.toBoolean(reader.getString("IS_GENERATEDCOLUMN"), false);
    // Flags the column found by getIdentityColumn during the enclosing getColumns call; the
    // comparison ignores case.
    Boolean isPseudoColumn = StringUtils3.equalsIgnoreCase(columnName, this.identityColumnName);
    return new ColumnInfo(ordinal, catalogName, schemaName, tableName, columnName, dataType, 0, dataLength, JdbcTypes.getSizeAdjusted(dataType, dataLength), reader.getInt("DECIMAL_DIGITS", -127), isDbGenerated, true, false, StringUtils3.toBoolean(reader.getString("IS_NULLABLE"), reader.getInt("NULLABLE") == 1), reader.getBoolean("ISREADONLY"), keyColumns.contains(columnName), isPseudoColumn, reader.getString("REMARKS"), null, extendedProperties);
  }

  /**
   * Returns the first primary-key column by position for a table of this name, or null when it has
   * none. Errors are wrapped in a ConnectorException, and the reader is closed either way.
   */
  private String getIdentityColumn(String tableName) throws Exception {
    ResultSetReader rowsReader = null;
    String sqlText = "SELECT cols.column_name, cols.position\nFROM all_constraints cons, all_cons_columns cols\nWHERE cols.table_name = :1\nAND cons.constraint_type = 'P'\nAND cons.constraint_name = cols.constraint_name\nAND cons.owner = cols.owner\nORDER BY cols.table_name, cols.position";
    QueryParameterCollection params = new QueryParameterCollection();
    params.add(new QueryParameter("1", tableName));
    try {
      rowsReader = this.executeSimpleQuery(sqlText, params);
      if (rowsReader.next()) {
        return rowsReader.getString("column_name");
      }
      return null;
    }
    catch (Exception e) {
      throw new ConnectorException("GetIdentityColumn", ExceptionText.getMessageText(e), e);
    }
    finally {
      if (rowsReader != null) {
        rowsReader.close();
      }
    }
  }

  /**
   * Folds codes onto standard java.sql.Types values: -101, -102 and DATE (91) become TIMESTAMP
   * (93), FLOAT (6) and NUMERIC (2) become DECIMAL (3), and -103 and -104 are read as VARCHAR
   * text. Other codes go to the base mapping.
   */
  @Override
  protected int mapJdbcType(int odbcType) {
    switch (odbcType) {
      case -102: 
      case -101: 
      case 91: {
        return 93;
      }
      case 6: 
      case 2: {
        return 3;
      }
      case -103: 
      case -104: {
        return VARCHAR_TYPE_CODE;
      }
    }
    return super.mapJdbcType(odbcType);
  }

  /**
   * BOOLEAN (16) is treated as INTEGER (4), in line with convertValue, which writes booleans as 1
   * or 0.
   */
  @Override
  protected int normalizeType(int dataType) {
    switch (dataType) {
      case 16: {
        return 4;
      }
    }
    return dataType;
  }

  /**
   * TIMESTAMP strings are parsed into Java dates, booleans become 1 or 0, and values with the UUID
   * type code 66647 are sent as text, matching their VARCHAR2(36) column type. Every other case
   * goes to the base conversion.
   */
  @Override
  public Object convertValue(Object value, int srcType, int targetType) throws Exception {
    if (srcType == Types.TIMESTAMP) {
      if (value instanceof String) {
        return DateTimeValue.parse((String)value).toJavaDate();
      }
    } else if (srcType == Types.BOOLEAN) {
      if (value instanceof Boolean) {
        return (Boolean)value != false ? Integer.valueOf(1) : Integer.valueOf(0);
      }
    } else if (srcType == 66647) {
      return value.toString();
    }
    return super.convertValue(value, srcType, targetType);
  }

  /**
   * TIMESTAMP values are read through getTimestampValue with the storeGmtDateTime setting; other
   * types use the base reader.
   */
  @Override
  protected Object readResultValue(ResultSet results, int ordinal, int dataType) throws Exception {
    if (dataType == Types.TIMESTAMP) {
      return this.getTimestampValue(results, ordinal, this.storeGmtDateTime);
    }
    try {
      return super.readResultValue(results, ordinal, dataType);
    }
    catch (Exception e) {
      throw e;
    }
  }

  /**
   * Upper-case identifiers default to on and lower-case to off, matching how Oracle folds unquoted
   * names; connection properties can override both.
   */
  @Override
  public RebuildOptions createRebuildOptions() throws Exception {
    RebuildOptions options = super.createRebuildOptions();
    boolean storesLowercaseIdentifiers = StringUtils3.toBoolean(this.getConnectionProperty("storeslowercaseidentifiers"), false);
    boolean storesUppercaseIdentifiers = StringUtils3.toBoolean(this.getConnectionProperty("storesuppercaseidentifiers"), true);
    options.setStoresLowercaseIdentifiers(storesLowercaseIdentifiers);
    options.setStoresUpperCaseIdentifiers(storesUppercaseIdentifiers);
    return options;
  }

  /**
   * Writers built here use TypeMapper, which relaxes size checks on wide character columns.
   */
  @Override
  protected AlterHelper createTransferHandler() {
    return new TypeMapper(this, this.dataConnection.getLogger());
  }

  /**
   * Returns SQL that reads the column's largest value as the identity value, such as SELECT
   * MAX("ID") AS "ID" FROM the built table name; the whole table name text is upper-cased too when
   * identifiers are upper case.
   */
  @Override
  protected String getIdentityValueSql(String columnName, String catalog, String schema, String table) throws Exception {
    String tableName = this.buildTableName(SqlTable.createBuilder(catalog, schema, table).build());
    tableName = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(tableName) : tableName;
    columnName = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(columnName) : columnName;
    return StringUtils3.format("SELECT MAX(\"{0}\") AS \"{1}\" FROM {2}", new String[]{columnName, columnName, tableName});
  }

  /**
   * Lists the Oracle column types the writer can create, each tied to a JDBC type code. VARCHAR2
   * and CLOB share the VARCHAR code, with VARCHAR2 capped at 4000 and CLOB unlimited. Every
   * numeric type, BOOLEAN included, becomes NUMBER; TIME and TIMESTAMP both become TIMESTAMP;
   * UUIDs become VARCHAR2(36).
   */
  @Override
  protected Vector createDataTypeList() {
    Vector<TypeInfo2> dataTypes = new Vector<TypeInfo2>();
    TypeInfo2 typeInfo = new TypeInfo2();
    typeInfo.typeName = "VARCHAR2";
    typeInfo.dataType = VARCHAR_TYPE_CODE;
    typeInfo.maxPrecision = 4000;
    typeInfo.createFormat = "VARCHAR2({0})";
    typeInfo.createParams = "length";
    typeInfo.providerType = "VARCHAR";
    typeInfo.supportsMax = false;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "CLOB";
    typeInfo.dataType = VARCHAR_TYPE_CODE;
    typeInfo.maxPrecision = Integer.MAX_VALUE;
    typeInfo.createFormat = "CLOB";
    typeInfo.createParams = null;
    typeInfo.providerType = "VARCHAR";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "CHAR";
    typeInfo.dataType = Types.CHAR;
    typeInfo.maxPrecision = 255;
    typeInfo.createFormat = "CHAR({0})";
    typeInfo.createParams = "length";
    typeInfo.providerType = "CHAR";
    typeInfo.supportsMax = false;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "VARCHAR2";
    typeInfo.baseDataType = VARCHAR_TYPE_CODE;
    typeInfo.dataType = Types.CHAR;
    typeInfo.maxPrecision = Integer.MAX_VALUE;
    typeInfo.createFormat = "VARCHAR2({0})";
    typeInfo.createParams = "length";
    typeInfo.providerType = "CHAR";
    typeInfo.supportsMax = false;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "NUMBER";
    typeInfo.baseDataType = Types.DECIMAL;
    typeInfo.dataType = Types.BOOLEAN;
    typeInfo.maxPrecision = 38;
    typeInfo.createFormat = "NUMBER";
    typeInfo.createParams = null;
    typeInfo.providerType = "BIT";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "BLOB";
    typeInfo.dataType = Types.BINARY;
    typeInfo.maxPrecision = Integer.MAX_VALUE;
    typeInfo.createFormat = "BLOB";
    typeInfo.createParams = null;
    typeInfo.providerType = "BINARY";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "BLOB";
    typeInfo.dataType = Types.VARBINARY;
    typeInfo.maxPrecision = Integer.MAX_VALUE;
    typeInfo.createFormat = "BLOB";
    typeInfo.createParams = null;
    typeInfo.providerType = "VARBINARY";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "NUMBER";
    typeInfo.dataType = Types.BIGINT;
    typeInfo.maxPrecision = 38;
    typeInfo.createFormat = "NUMBER";
    typeInfo.createParams = null;
    typeInfo.providerType = "BIGINT";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "NUMBER";
    typeInfo.dataType = Types.INTEGER;
    typeInfo.maxPrecision = 38;
    typeInfo.createFormat = "NUMBER";
    typeInfo.createParams = null;
    typeInfo.providerType = "INTEGER";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "NUMBER";
    typeInfo.dataType = Types.SMALLINT;
    typeInfo.maxPrecision = 38;
    typeInfo.createFormat = "NUMBER";
    typeInfo.createParams = null;
    typeInfo.providerType = "SMALLINT";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "NUMBER";
    typeInfo.dataType = Types.FLOAT;
    typeInfo.maxPrecision = 38;
    typeInfo.createFormat = "NUMBER";
    typeInfo.createParams = null;
    typeInfo.providerType = "FLOAT";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "NUMBER";
    typeInfo.dataType = Types.DOUBLE;
    typeInfo.maxPrecision = 38;
    typeInfo.createFormat = "NUMBER";
    typeInfo.createParams = null;
    typeInfo.providerType = "DOUBLE";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "NUMBER";
    typeInfo.dataType = Types.DECIMAL;
    typeInfo.maxPrecision = 38;
    typeInfo.createFormat = "NUMBER";
    typeInfo.createParams = null;
    typeInfo.providerType = "DECIMAL";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "DATE";
    typeInfo.dataType = Types.DATE;
    typeInfo.maxPrecision = 7;
    typeInfo.createFormat = "DATE";
    typeInfo.createParams = null;
    typeInfo.providerType = "DATE";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "TIMESTAMP";
    typeInfo.dataType = Types.TIME;
    typeInfo.maxPrecision = 11;
    typeInfo.createFormat = "TIMESTAMP";
    typeInfo.createParams = null;
    typeInfo.providerType = "TIME";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "TIMESTAMP";
    typeInfo.dataType = Types.TIMESTAMP;
    typeInfo.maxPrecision = 11;
    typeInfo.createFormat = "TIMESTAMP";
    typeInfo.createParams = null;
    typeInfo.providerType = "TIMESTAMP";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "VARCHAR2(36)";
    typeInfo.dataType = 66647;
    typeInfo.maxPrecision = 36;
    typeInfo.createFormat = "VARCHAR2({0})";
    typeInfo.createParams = null;
    typeInfo.providerType = "UUID";
    typeInfo.supportsMax = false;
    typeInfo.useMaxSize = false;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    typeInfo = new TypeInfo2();
    typeInfo.typeName = "TIMESTAMP WITH TIME ZONE";
    typeInfo.dataType = 132184;
    typeInfo.baseDataType = Types.TIMESTAMP;
    typeInfo.maxPrecision = 11;
    typeInfo.createFormat = "TIMESTAMP WITH TIME ZONE";
    typeInfo.createParams = null;
    typeInfo.providerType = "TIMESTAMP_TZ";
    typeInfo.supportsMax = true;
    typeInfo.useMaxSize = true;
    typeInfo.defaultPrecision = null;
    typeInfo.defaultScale = null;
    dataTypes.add(typeInfo);
    return dataTypes;
  }

  /**
   * On servers whose version low part is above 11, the base mapping is used. For older ones,
   * destination columns are ordered with regular columns first and large ones last. Slots left
   * unfilled hold -1. Example: A with a VARCHAR(5000) source, B INTEGER, and C missing from the
   * source gives {1, 0, -1}.
   */
  @Override
  public Integer[] createColumnMapping(ColumnInfo[] srcColumns, ColumnInfo[] dstColumns, WriteOptions savedSetts) throws Exception {
    if (this.getServerVersion().low > 11) {
      return super.createColumnMapping(srcColumns, dstColumns, savedSetts);
    }
    Integer[] columnMap = new Integer[dstColumns.length];
    Vector<Integer> largeColumnIndexes = new Vector<Integer>();
    Vector<Integer> regularColumnIndexes = new Vector<Integer>();
    boolean relateTable = savedSetts.hasQueryFlag(4);
    for (int i = 0; i < dstColumns.length; ++i) {
      ColumnInfo dst = dstColumns[i];
      int srcIndex = ColumnUtils.indexOfColumn(srcColumns, dst.getColumnName(), savedSetts.usePaging);
      if (srcIndex == -1) continue;
      ColumnInfo src = srcColumns[srcIndex];
      boolean add = true;
      // Under query flag 4, a destination column whose name equals savedSetts.schemaName is left
      // out of the mapping.
      if (relateTable && savedSetts.schemaName != null && StringUtils3.equalsIgnoreCase(savedSetts.schemaName, dst.getColumnName())) {
        add = false;
      }
      if (!add) continue;
      // Large means a CHAR or VARCHAR source wider than MAX_VARCHAR_SIZE, or any BINARY source
      // whatever its size.
      if ((src.getDataType() == VARCHAR_TYPE_CODE || src.getDataType() == 1) && src.getColumnSize() > MAX_VARCHAR_SIZE || src.getDataType() == -2) {
        largeColumnIndexes.add(i);
        continue;
      }
      regularColumnIndexes.add(i);
    }
    int index = 0;
    for (int i = 0; i < regularColumnIndexes.size(); ++i) {
      columnMap[index] = regularColumnIndexes.get(i);
      ++index;
    }
    // Under query flag 4, large columns get no slot; their positions are filled with -1 below.
    if (!savedSetts.hasQueryFlag(4)) {
      for (int i = 0; i < largeColumnIndexes.size(); ++i) {
        columnMap[index] = largeColumnIndexes.get(i);
        ++index;
      }
    }
    while (index < columnMap.length) {
      columnMap[index] = -1;
      ++index;
    }
    return columnMap;
  }

  /**
   * Builds result-column metadata from ResultSetMetaData. The table comes from the parsed
   * statement when its select list has exactly as many columns as the result; otherwise the
   * driver's table name is used and doubles as alias. Codes -104 and -103 get display sizes from
   * precision and scale plus 11, or precision plus 4.
   */
  @Override
  protected List<MetaInfo> readResultMetaInfo(ResultSet rs, SqlStatement statement) throws Exception {
    ArrayList<MetaInfo> columns = new ArrayList<MetaInfo>();
    ResultSetMetaData meta = rs.getMetaData();
    int columnCount = rs.getMetaData().getColumnCount();
    for (int i = 0; i < columnCount; ++i) {
      int ordinal = i + 1;
      String catalogName = null;
      // getCatalogName is wrapped so that a driver throwing here leaves the catalog null instead
      // of failing the read.
      try {
        catalogName = meta.getCatalogName(ordinal);
      }
      catch (Throwable t) {
      }
      String schemaName = meta.getSchemaName(ordinal);
      String tableName = null;
      String alias = null;
      // Statement columns line up with result positions only when the counts are equal; otherwise
      // the driver's table name is used.
      if (statement != null && statement.getColumns() != null && statement.getColumns().size() == columnCount) {
        SqlTable sqlTable = this.getColumnTable(statement, i);
        if (sqlTable != null) {
          tableName = sqlTable.getName();
          alias = sqlTable.getAlias();
        }
      }
      if (tableName == null) {
        // A null driver table name becomes an empty string.
        tableName = meta.getTableName(ordinal) == null ? "" : meta.getTableName(ordinal);
        alias = tableName;
      }
      String columnName = meta.getColumnLabel(ordinal);
      String columnAlias = columnName;
      boolean isKey = false;
      int columnSize = meta.getColumnDisplaySize(ordinal);
      int dataType = this.mapJdbcType(meta.getColumnType(ordinal));
      int jdbcType = meta.getColumnType(ordinal);
      String sqlType = meta.getColumnTypeName(ordinal);
      // Type names uniqueidentifier and UUID are reported as UUID with code 66647, the code the
      // type list maps to VARCHAR2(36).
      if (StringUtils3.equalsIgnoreCase("uniqueidentifier", meta.getColumnTypeName(ordinal)) || StringUtils3.equalsIgnoreCase("UUID", meta.getColumnTypeName(ordinal))) {
        sqlType = "UUID";
        dataType = 66647;
      } else if (jdbcType == -104) {
        columnSize = meta.getPrecision(ordinal) + meta.getScale(ordinal) + 11;
      } else if (jdbcType == -103) {
        columnSize = meta.getPrecision(ordinal) + 4;
      }
      List<String> extendedProperties = new ArrayList<String>();
      extendedProperties.add("SystemDataType");
      extendedProperties.add(sqlType);
      if (dataType == Types.TIMESTAMP && this.isLocalDateTimeType(sqlType)) {
        extendedProperties.add("IsLocalDateTime");
        extendedProperties.add("true");
      }
      extendedProperties.add("RealDbExtendDataType");
      extendedProperties.add(this.passThroughType(sqlType, dataType) + "");
      MetaInfo column = new MetaInfo(ordinal - 1, catalogName, schemaName, tableName, alias, columnName, columnAlias, dataType, 0, columnSize, meta.getPrecision(ordinal), meta.getScale(ordinal), false, false, false, meta.isNullable(ordinal) != 0, meta.isReadOnly(ordinal), isKey, meta.isAutoIncrement(ordinal), null, null, extendedProperties);
      columns.add(column);
    }
    return columns;
  }

  /**
   * Reads server, port and sid from the text after '@' (character code 64), split on colons. Both
   * host:port/sid and host:port:sid work, and a slash in the port part takes precedence. Example:
   * ...@h:1521/X and ...@h:1521:X both give server h, port 1521, sid X.
   */
  @Override
  protected Hashtable parseConnectionProperties(String connectString) throws Exception {
    this.stripPrefix(connectString, URL_PREFIXES);
    Hashtable<String, String> properties = new Hashtable<String, String>();
    int atIndex = connectString.indexOf(64);
    if (atIndex != -1 && atIndex + 1 < connectString.length()) {
      String subString = connectString.substring(atIndex + 1);
      String[] parts = StringUtils3.split(subString, true, ":");
      if (parts.length >= 1) {
        properties.put("server", parts[0]);
      }
      if (parts.length >= 2) {
        int slashIndex = parts[1].indexOf("/");
        if (slashIndex == -1) {
          properties.put("port", parts[1]);
        } else {
          String port = parts[1].substring(0, slashIndex);
          // A trailing slash with nothing after it stores an empty sid, which also stops a third
          // part from being used.
          String sid = slashIndex + 1 < parts[1].length() ? parts[1].substring(slashIndex + 1) : "";
          properties.put("port", port);
          properties.put("sid", sid);
        }
      }
      if (parts.length >= 3 && !properties.containsKey("sid")) {
        properties.put("sid", parts[2]);
      }
    }
    return properties;
  }

  /**
   * Builds each key column from the dictionary query's upper-case labels, with the fixed catalog
   * name.
   */
  @Override
  protected PrimaryKeyInfo readPrimaryKeyInfo(ResultSetReader reader, String catalog, String schema) throws Exception {
    return new PrimaryKeyInfo(reader.getShort("KEY_SEQ"), reader.getString("PK_NAME"), this.readTableCat(reader), reader.getString("TABLE_SCHEM"), reader.getString("TABLE_NAME"), reader.getString("COLUMN_NAME"), null);
  }

  /**
   * Labels match the aliases in getForeignKeys; both sides use the fixed catalog name, and
   * update_rule is not read.
   */
  @Override
  protected ForeignKeyInfo readForeignKeyInfo(ResultSetReader reader, String catalog, String schema) throws Exception {
    return new ForeignKeyInfo(reader.getShort("KEY_SEQ"), this.readTableCat(reader), reader.getString("PKTABLE_SCHEM"), reader.getString("PKTABLE_NAME"), reader.getString("PKCOLUMN_NAME"), this.readTableCat(reader), reader.getString("FKTABLE_SCHEM"), reader.getString("FKTABLE_NAME"), reader.getString("FKCOLUMN_NAME"), reader.getString("PK_NAME"), reader.getString("FK_NAME"), reader.getInt("DEFERRABILITY"), null);
  }

  /**
   * Runs one PL/SQL block that truncates and then drops the table; error -942 (table or view does
   * not exist) is swallowed, and any other error is raised again. Truncating first empties a
   * global temporary table, which Oracle will not drop while the session holds rows in it.
   */
  private void dropTableIfExists(SqlTable table) throws Exception {
    String sqlText = StringUtils3.format("BEGIN\n  EXECUTE IMMEDIATE 'TRUNCATE TABLE {0}';  EXECUTE IMMEDIATE 'DROP TABLE {0}';\n  EXCEPTION\n  WHEN OTHERS THEN\n  IF SQLCODE != -942 THEN\n    RAISE;\n  END IF;\nEND;", new String[]{this.buildTableName(table)});
    SqlParser sqlParser = new SqlParser(sqlText, null, StatementType.UNKNOWN);
    SQLQuery sqlQuery = new SQLQuery(sqlParser, 1);
    this.runQuery(sqlQuery, new QueryParameterCollection(), 0);
  }

  /**
   * Only tables listed in tempTableNames are truncated; the lookup uses the name as passed, while
   * the statement uses the shortened one. Failures are logged, not thrown, so callers carry on.
   */
  private void truncateTempTable(SqlTable table) throws Exception {
    SqlTable truncateTable = this.truncateTableForLength(table, this.maxNameLength);
    String tableName = this.buildTableName(truncateTable);
    if (this.tempTableNames != null && this.tempTableNames.contains(table.getName())) {
      try {
        String sql = "TRUNCATE TABLE " + tableName;
        this.runQuery(new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1), null, 0);
      }
      catch (Exception e) {
        this.log2(1, "Truncating table is failed, ERROR: {0}", new Object[]{StringUtils3.getErrorMessage(e)});
      }
    }
  }

  /**
   * Same MERGE text as mergeTablesWithColumns, but key membership comes from positions in
   * keyColIndexes. Example: columns ID, NAME with keys {0} give ON (A.ID=B.ID) WHEN MATCHED THEN
   * UPDATE SET A.NAME=B.NAME WHEN NOT MATCHED THEN INSERT (ID,NAME) VALUES (B.ID,B.NAME), names
   * quoted by quoteName.
   */
  private String buildMergeSql(String sourceName, String originName, List<String> originColumnNames, int[] keyColIndexes) throws Exception {
    StringBuilder conditionBuilder = new StringBuilder();
    StringBuilder updateBuilder = new StringBuilder();
    StringBuilder insertCols = new StringBuilder();
    StringBuilder insertVals = new StringBuilder();
    for (int i = 0; i < originColumnNames.size(); ++i) {
      String columnName = originColumnNames.get(i);
      if (insertCols.length() > 0) {
        insertCols.append(",");
      }
      insertCols.append(this.quoteName(columnName));
      boolean isKeyColumn = false;
      for (int j = 0; j < keyColIndexes.length; ++j) {
        if (keyColIndexes[j] != i) continue;
        isKeyColumn = true;
        if (conditionBuilder.length() > 0) {
          conditionBuilder.append(" AND ");
        }
        conditionBuilder.append("A").append(".").append(this.quoteName(columnName)).append("=B").append(".").append(this.quoteName(columnName));
        break;
      }
      if (!isKeyColumn) {
        if (updateBuilder.length() > 0) {
          updateBuilder.append(",");
        }
        updateBuilder.append("A").append(".").append(this.quoteName(columnName)).append("=B").append(".").append(this.quoteName(columnName));
      }
      if (insertVals.length() > 0) {
        insertVals.append(",");
      }
      insertVals.append("B").append(".").append(this.quoteName(columnName));
    }
    return "MERGE /*+ APPEND */ INTO " + sourceName + " A USING " + originName + " B ON (" + conditionBuilder.toString() + ")" + (updateBuilder.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateBuilder.toString() : "") + " WHEN NOT MATCHED THEN INSERT (" + insertCols.toString() + ") VALUES (" + insertVals.toString() + ")";
  }

  /**
   * Wraps paged SELECTs with ROWNUM. Oracle assigns ROWNUM as rows pass the filter, so ROWNUM > n
   * alone never matches; for an offset the number is first captured in a ROW_NUMBER column of a
   * middle query and filtered outside. A limit alone filters ROWNUM directly. Other statements are
   * built unchanged.
   */
  private String buildOracleSql(SqlParser parser, RebuildOptions rebuildOptions, Dialect dialect) throws Exception {
    SqlQueryStatement selectStmt = parser.getSelect();
    SqlBuilder builder = SqlBuilder.createBuilder(dialect);
    builder.setBuildOptions(rebuildOptions);
    if (selectStmt != null) {
      String subSql;
      String columns;
      String outerSql = "SELECT {0} FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({1}) \"SQL\" ) WHERE \"ROW_NUMBER\" {2}";
      if (selectStmt.getLimit() > 0 && selectStmt.getOffset() > 0) {
        // Example: limit 10 and offset 20 give WHERE "ROW_NUMBER" > 20 and "ROW_NUMBER" <= 30,
        // rows 21 to 30.
        String subMore = "> " + selectStmt.getOffset() + " and \"ROW_NUMBER\" <= " + (selectStmt.getLimit() + selectStmt.getOffset());
        // The outer list names the inner columns again, so the helper ROW_NUMBER column is not
        // returned.
        columns = this.buildLimitColumns(selectStmt.getColumns(), builder);
        subSql = builder.build(parser.getStatement());
        outerSql = StringUtils3.format(outerSql, new String[]{columns, subSql, subMore});
        return outerSql;
      }
      if (selectStmt.getLimit() > 0 || selectStmt.getOffset() > 0) {
        if (selectStmt.getOffset() > 0) {
          String subMore = "> " + selectStmt.getOffset();
          columns = this.buildLimitColumns(selectStmt.getColumns(), builder);
          subSql = builder.build(parser.getStatement());
          outerSql = StringUtils3.format(outerSql, new String[]{columns, subSql, subMore});
          return outerSql;
        }
        if (selectStmt.getLimit() > 0) {
          String subMore = "<= " + selectStmt.getLimit();
          // With no offset, no ROW_NUMBER column is needed, so the outer * returns only the
          // query's columns. Example: limit 5 gives WHERE ROWNUM <= 5.
          String outerSql2 = "SELECT * FROM ( SELECT \"SQL\".* FROM ({0}) \"SQL\" ) WHERE ROWNUM {1}";
          subSql = builder.build(parser.getStatement());
          outerSql = StringUtils3.format(outerSql2, new String[]{subSql, subMore});
        }
        return outerSql;
      }
    }
    return builder.build(parser.getStatement());
  }

  /**
   * Lists synonyms from ALL_SYNONYMS, filtered by owner, synonym name or both when given; the name
   * filter is shortened and case-folded like table names. Each row becomes a TABLE entry under the
   * synonym's owner and name, with the target's name and owner kept in extended properties. Rows
   * with no target owner are skipped.
   */
  private TableInfo[] getSynonyms2(String catalog, String schema, String table) throws Exception {
    this.ensureConnected();
    schema = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(schema) : schema;
    if (!StringUtils3.isEmpty(table)) {
      table = shortenName(table, this.maxNameLength);
      table = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(table) : table;
    }
    this.logMessage(StringUtils3.format("Invoking getSynonyms({0}, {1})", new String[]{catalog, schema}), 5);
    QueryParameterCollection params = new QueryParameterCollection();
    StringBuilder sqlText = new StringBuilder();
    sqlText.append("SELECT * FROM ALL_SYNONYMS");
    if (!StringUtils3.isEmpty(table) && !StringUtils3.isEmpty(schema)) {
      sqlText.append(" WHERE OWNER = :OWNER AND SYNONYM_NAME = :SYNONYM_NAME");
      params.add(new QueryParameter("OWNER", schema));
      params.add(new QueryParameter("SYNONYM_NAME", table));
    } else if (!StringUtils3.isEmpty(schema)) {
      sqlText.append(" WHERE OWNER = :OWNER");
      params.add(new QueryParameter("OWNER", schema));
    } else if (!StringUtils3.isEmpty(table)) {
      sqlText.append(" WHERE SYNONYM_NAME = :SYNONYM_NAME");
      params.add(new QueryParameter("SYNONYM_NAME", table));
    }
    // The reader is closed in finally, even if reading a row throws.
    ResultSetReader synonymRows = this.executeSimpleQuery(sqlText.toString(), params);
    ArrayList<TableInfo> synonyms = new ArrayList<TableInfo>();
    try {
      while (synonymRows.next()) {
        String name = synonymRows.getString("SYNONYM_NAME");
        String synonymOwner = synonymRows.getString("OWNER");
        String otherTable = synonymRows.getString("TABLE_NAME");
        String otherSchema = synonymRows.getString("TABLE_OWNER");
        if (otherSchema == null) continue;
        List<String> extendedProperties = new ArrayList<String>(4);
        extendedProperties.add("SynonymTableName");
        extendedProperties.add(otherTable);
        extendedProperties.add("SynonymTableSchema");
        extendedProperties.add(otherSchema);
        TableInfo synonym = new TableInfo(this.readTableCat(synonymRows), synonymOwner, name, "TABLE", null, null, false, extendedProperties);
        synonyms.add(synonym);
      }
    }
    finally {
      synonymRows.close();
    }
    TableInfo[] synonymArray = new TableInfo[synonyms.size()];
    synonymArray = synonyms.toArray(synonymArray);
    return synonymArray;
  }

  /**
   * Resolves a synonym to its target and returns the target's columns relabelled with the
   * synonym's schema and table name, so callers see them under the name they asked for. Only the
   * first matching synonym is used; with none, an empty array is returned.
   */
  private ColumnInfo[] getSynonymColumns(String catalog, String schema, String table) throws Exception {
    this.ensureConnected();
    catalog = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(catalog) : catalog;
    schema = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(schema) : schema;
    table = shortenName(table, this.maxNameLength);
    table = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpperCase(table) : table;
    ColumnInfo[] synonymColumns = null;
    TableInfo synonymTable = null;
    if (!StringUtils3.isEmpty(table)) {
      TableInfo[] synonyms = this.getSynonyms2(catalog, schema, table);
      if (synonyms != null && synonyms.length > 0) {
        synonymTable = synonyms[0];
      }
    }
    if (synonymTable != null) {
      String otherTable = synonymTable.getExtraInfo("SynonymTableName");
      String otherSchema = synonymTable.getExtraInfo("SynonymTableSchema");
      // Calls back into getColumns for the target; if that is empty too, it comes back here for
      // the target's name, so a chain of synonyms is followed.
      synonymColumns = this.getColumns(null, otherSchema, otherTable, null);
    }
    ArrayList<ColumnInfo> outColumns = new ArrayList<ColumnInfo>();
    if (synonymColumns != null && synonymColumns.length > 0) {
      for (int i = 0; i < synonymColumns.length; ++i) {
        ColumnInfo ci = synonymColumns[i];
        // Only schema and table are replaced; every other field, ordinal included, is copied from
        // the target column.
        ColumnInfo column = ColumnInfo.createFrom(ci, ci.getOrdinal(), ci.getCatalogName(), schema, table, ci.getTableAlias(), ci.getColumnName(), ci.getColumnAlias(), ci.getDataType(), 0, ci.getColumnSize(), ci.getPrecision(), ci.getScale(), ci.getIsDbGenerated(), ci.getIsOwnedByDB(), ci.getIsHidden(), ci.getIsNullable(), ci.getIsReadonly(), ci.getIsKey(), ci.getIsAutoIncrement(), ci.getDescription(), ci.getReference());
        outColumns.add(column);
      }
    }
    ColumnInfo[] outColumnArray = new ColumnInfo[outColumns.size()];
    outColumnArray = outColumns.toArray(outColumnArray);
    return outColumnArray;
  }

  /**
   * Matches a driver or product name case-insensitively against Oracle names; a null or empty name
   * gives false.
   */
  public static boolean isOracleDriver(String name) {
    return !StringUtils3.isEmpty(name) && (StringUtils3.containsIgnoreCase(name, "oracle database") || StringUtils3.containsIgnoreCase(name, "oracle.jdbc.OracleDriver") || StringUtils3.containsIgnoreCase(name, "oracle.jdbc.OracleDriver") || StringUtils3.containsIgnoreCase(name, "oracle.jdbc.driver.OracleDriver") || StringUtils3.equalsIgnoreCase(name, "oracle.jdbc.OracleDriver"));
  }

  // Decodes Oracle's internal NUMBER bytes into {positive sign, scale, digit string}.
  public static Object[] decodeOracleNumber(byte[] bytes, int offset, int length) throws Exception {
    // Three encodings are handled before general decoding: a single zeroByte, a single
    // negativeInfinityByte, and the two-byte maxValueBytes pair; the last two return
    // infinityDigits with scale 0.
    int[] maxValueBytes = {255, 101};
    int negativeInfinityByte = 0;
    int zeroByte = 128;
    int signMask = 128;
    int negativeTerminator = 102;
    int positiveExponentBias = 193;
    int negativeExponentBias = 62;
    int positiveDigitOffset = 1;
    int negativeDigitOffset = 101;
    String infinityDigits = "99999999999999999999999999999999999999";
    int signIndex = 0;
    int scaleIndex = 1;
    int digitsIndex = 2;
    Object[] result = new Object[3];
    // Input must supply between 1 and 21 bytes; anything else falls through to the exception at
    // the end.
    if (bytes != null && bytes.length >= length && 0 < length && length < 22) {
      // The sign comes from the top bit of the first byte.
      boolean positive = (bytes[offset] & 0xff & signMask) > 0;
      if (length == 1 && (bytes[offset] & 0xff) == zeroByte) {
        result[signIndex] = positive;
        result[scaleIndex] = 0;
        result[digitsIndex] = "0";
        return result;
      }
      if (length == 1 && (bytes[offset] & 0xff) == negativeInfinityByte) {
        result[signIndex] = positive;
        result[scaleIndex] = 0;
        result[digitsIndex] = infinityDigits;
        return result;
      }
      if (length == 2 && (bytes[offset] & 0xff) == maxValueBytes[0] && (bytes[offset + 1] & 0xff) == maxValueBytes[1]) {
        result[signIndex] = positive;
        result[scaleIndex] = 0;
        result[digitsIndex] = infinityDigits;
        return result;
      }
      // The first byte also gives the exponent: positiveExponentBias is subtracted from it when
      // positive, or it is subtracted from negativeExponentBias when negative.
      int exponent = positive ? (bytes[offset] & 0xff) - positiveExponentBias : negativeExponentBias - (bytes[offset] & 0xff);
      int end = offset + length;
      // A negative value may end in a terminator byte, which is not a digit and is dropped.
      if (!positive && (bytes[end - 1] & 0xff) == negativeTerminator) {
        end--;
      }
      StringBuilder digits = new StringBuilder();
      // Each following byte holds two decimal digits, offset by positiveDigitOffset when positive
      // or subtracted from negativeDigitOffset when negative; only the first pair may lose a
      // leading zero.
      for (int pos = offset + 1; pos < end; pos++) {
        int digitPair;
        if (positive) {
          digitPair = (bytes[pos] & 0xff) - positiveDigitOffset;
        } else {
          digitPair = negativeDigitOffset - (bytes[pos] & 0xff);
        }
        String pairText = String.format("%02d", Integer.valueOf(digitPair));
        if (pos == offset + 1 && pairText.indexOf(48) == 0) {
          pairText = pairText.substring(1);
        }
        digits.append(pairText);
      }
      // Scale comes from the pair count and the exponent, two digits per step. Example: {194, 2,
      // 24} is positive with exponent 1, pairs 01 and 23 give "123", and pairCount - (exponent +
      // 1) = 0, so scale is 0. With {193, 2, 24} the exponent is 0, the difference is 1 and the
      // scale is -2.
      int pairCount = end - offset - 1;
      int scale;
      if (exponent < 0) {
        scale = -((pairCount + -(exponent + 1)) * 2);
      } else if (pairCount - (exponent + 1) > 0) {
        scale = -((pairCount - (exponent + 1)) * 2);
      } else if (pairCount - (exponent + 1) < 0) {
        scale = -(pairCount - (exponent + 1)) * 2;
      } else {
        scale = 0;
      }
      result[signIndex] = positive;
      result[scaleIndex] = scale;
      result[digitsIndex] = digits.toString();
      return result;
    }
    throw new Exception("Invalid Oracle Decimal internal format was found.");
  }

  /**
   * Writer handler returned by createTransferHandler, passing 1 as the last argument of the base
   * constructor.
   */
  class TypeMapper
  extends CacheTableWriter {
    public TypeMapper(JdbcDataAccess dataAccess, ILogger logger) {
      super(dataAccess, logger, 1);
    }

    /**
     * A destination CHAR (1) or VARCHAR column wider than 255 reports 0, so wide text columns are
     * not flagged for a size difference; other columns use the base check.
     */
    @Override
    protected int getSizeMismatch(ColumnInfo srcColumn, ColumnInfo dstColumn, int columnType, TypeInfo2 dstType) {
      if ((dstColumn.getDataType() == OracleConnector.VARCHAR_TYPE_CODE || dstColumn.getDataType() == 1) && dstColumn.getColumnSize() > 255) {
        return 0;
      }
      return super.getSizeMismatch(srcColumn, dstColumn, columnType, dstType);
    }
  }

  /**
   * True for TIMESTAMP and DATE with an optional digit precision, such as TIMESTAMP(6); types with
   * a zone, like TIMESTAMP(6) WITH TIME ZONE, do not match, so only zone-free values get the
   * IsLocalDateTime property.
   */
  @Override
  protected boolean isLocalDateTimeType(String sqlDataType) {
    if (StringUtils3.isEmpty(sqlDataType)) {
      return false;
    }
    return sqlDataType.matches("^TIMESTAMP(?:\\(\\d+\\))?$") || sqlDataType.matches("^DATE(?:\\(\\d+\\))?$");
  }

  /**
   * Builds the outer select list for a paged query. A wildcard anywhere replaces the list with a
   * lone *. Constants are kept as written. Functions, sub-queries and operations must have an
   * alias, since the outer query can refer to them only by that name. Other columns are named by
   * alias or column name. Example: SELECT a AS x, b gives the outer list x, b.
   */
  private String buildLimitColumns(SqlCollection<SqlColumn> sourceColumns, SqlBuilder builder) throws Exception {
    SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>(sourceColumns.size());
    for (SqlColumn column : sourceColumns) {
      if (column instanceof SqlWildcardColumn) {
        columns.clear();
        columns.add(new SqlWildcardColumn());
        break;
      }
      if (column instanceof SqlConstantColumn) {
        columns.add(column);
        continue;
      }
      if (column instanceof SqlFormulaColumn || column instanceof SqlSubQueryColumn || column instanceof SqlOperationColumn) {
        if (column.hasAlias()) {
          columns.add(new SqlGeneralColumn(column.getAlias()));
          continue;
        }
        throw new ConnectorException("RealDb", "The function column or sub-query column or expression column requires an alias when the query contains a limit or offset clause");
      }
      if (column.hasAlias()) {
        columns.add(new SqlGeneralColumn(column.getAlias()));
        continue;
      }
      columns.add(new SqlGeneralColumn(column.getColumnName()));
    }
    return builder.buildColumns(columns);
  }
}
