/*
 * Answers a metadata query in one of two ways: it either passes a rewritten query to the
 * connection's system-table query path, or it builds metadata tables in the cache and runs the
 * rewritten query against them. prepare parses and checks the query, picks a mapper according to
 * whether the connection supports "SystemTables", and stores the translated text. executeQuery3
 * makes the same check to choose the matching execution path, so prepare must run before it. On
 * the cache path, ensureMetaTables fills seven tables through INSERT statements whose placeholders
 * come from the static column definition arrays. Rows in those tables refer to each other through
 * bracketed ids built by joinKeyParts.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SchemaMetaQuery extends BaseStatement2 {
  /**
   * Shared by every instance and created on first use in buildTableName, then reused for each
   * later table-name render.
   */
  private static SqlBuilder sqlBuilder;
  private static String tablesTableName = "asys_tables";
  private static String tableColumnsTableName = "asys_tablecolumns";
  private static String constraintsTableName = "asys_constraints";
  private static String constraintColumnsTableName = "asys_constraintcolumns";
  private static String proceduresTableName = "asys_procedures";
  private static String procedureParametersTableName = "asys_procedureparameters";
  private static String foreignKeysTableName = "asys_foreignkeys";
  /**
   * Every metadata table this class creates. When a native execution fails, each one is dropped in
   * turn so no partial set remains.
   */
  protected static String[] systemTableNames = new String[]{
      tablesTableName, 
      tableColumnsTableName, 
      proceduresTableName, 
      procedureParametersTableName, 
      constraintsTableName, 
      constraintColumnsTableName, 
      foreignKeysTableName
  };
  /**
   * Column layouts used both to create the tables and to build their INSERT statements. Array
   * order fixes the placeholder names, so parameter pN must carry the value for entry N of the
   * array.
   */
  private static SqlColumnDefinition[] constraintColumnDefinitions = new SqlColumnDefinition[] { 
      columnDefinition("Id", "VARCHAR", false, 200), 
      columnDefinition("ConstraintId", "VARCHAR", false, 200), 
      columnDefinition("ColumnId", "VARCHAR", false, 200) 
  };
  private static SqlColumnDefinition[] constraintDefinitions = new SqlColumnDefinition[] { 
      columnDefinition("Id", "VARCHAR", false, 200), 
      columnDefinition("TableName", "VARCHAR", false, 200), 
      columnDefinition("ConstraintName", "VARCHAR", false, 200), 
      columnDefinition("ConstraintType", "VARCHAR", false, 40)
  };
  private static SqlColumnDefinition[] procedureParameterDefinitions = new SqlColumnDefinition[] { 
      columnDefinition("Id", "VARCHAR", false, 200), 
      columnDefinition("ParentId", "VARCHAR", false, 200), 
      columnDefinition("CatalogName", "VARCHAR", false, 200), 
      columnDefinition("SchemaName", "VARCHAR", false, 200), 
      columnDefinition("ProcedureName", "VARCHAR", false, 200), 
      columnDefinition("ParameterName", "VARCHAR", false, 200), 
      columnDefinition("Ordinal", "INTEGER", false, 200), 
      columnDefinition("Direction", "VARCHAR", false, 10), 
      columnDefinition("DataType", "VARCHAR", false, 200), 
      columnDefinition("Scale", "INTEGER", false, 200) 
  };
  private static SqlColumnDefinition[] procedureDefinitions = new SqlColumnDefinition[] { 
      columnDefinition("Id", "VARCHAR", false, 200), 
      columnDefinition("CatalogName", "VARCHAR", false, 200), 
      columnDefinition("SchemaName", "VARCHAR", false, 200), 
      columnDefinition("ProcedureName", "VARCHAR", false, 200), 
      columnDefinition("ProcedureType", "VARCHAR", false, 200) 
  };
  /**
   * Entries with size 0 get no ColumnSize at all, because columnDefinition skips a zero size.
   */
  private static SqlColumnDefinition[] columnDefinitions = new SqlColumnDefinition[] { 
      columnDefinition("Id", "VARCHAR", false, 200), 
      columnDefinition("ParentId", "VARCHAR", false, 200), 
      columnDefinition("CatalogName", "VARCHAR", false, 200), 
      columnDefinition("SchemaName", "VARCHAR", false, 200), 
      columnDefinition("ColumnName", "VARCHAR", false, 200), 
      columnDefinition("Ordinal", "INTEGER", false, 0), 
      columnDefinition("IsNullable", "INTEGER", false, 0), 
      columnDefinition("DataType", "VARCHAR", false, 200), 
      columnDefinition("IsDbGenerated", "INTEGER", false, 0), 
      columnDefinition("IsOwnedByDB", "INTEGER", false, 0), 
      columnDefinition("Scale", "INTEGER", false, 0) 
  };
  private static SqlColumnDefinition[] tableDefinitions = new SqlColumnDefinition[] { 
      columnDefinition("Id", "VARCHAR", false, 200), 
      columnDefinition("TableName", "VARCHAR", false, 200), 
      columnDefinition("TableType", "VARCHAR", false, 200), 
      columnDefinition("CatalogName", "VARCHAR", false, 200), 
      columnDefinition("SchemaName", "VARCHAR", false, 200) 
  };
  private static SqlColumnDefinition[] foreignKeyDefinitions = new SqlColumnDefinition[] { 
      columnDefinition("Id", "VARCHAR", false, 200), 
      columnDefinition("ToColumnId", "VARCHAR", false, 200), 
      columnDefinition("FromColumnId", "VARCHAR", false, 200), 
      columnDefinition("ConstraintId", "VARCHAR", false, 200), 
      columnDefinition("Ordinal", "INTEGER", false, 200) 
  };
  /**
   * Chosen once, in the first prepare, and kept for later preparations of this instance. The
   * capability check is not repeated for it.
   */
  private StringMapper queryMapper = null;
  /**
   * Output of the mapper. Both execution paths run this text, not the original query.
   */
  private String translatedQuery = null;
  
  @Override
  protected void prepare() throws Exception {
    super.prepare();
    String originalQuery = this.parser.getMetaQuery().getQuery();
    // Only a statement that parses to a SELECT is accepted; anything else raises the invalid meta
    // query error naming the query text.
    SqlParser sp = SqlParser.Parse(originalQuery);
    if (sp.getSelect() == null)
      throw ErrorFactory4.create("MetaQueryStatement", "The '{0}' is invalid meta query.", 
          new Object[] { this.parser.getMetaQuery().getQuery() }); 
    // The mapper must match the path that executeQuery3 later chooses through the same
    // "SystemTables" check. Otherwise the translated text would target tables that the chosen path
    // does not read.
    if (this.queryMapper == null)
      if (this.connection.isSupported("SystemTables")) {
        this.queryMapper = new MetadataQueryBuilder(this.connection);
      } else {
        this.queryMapper = new CacheMetaQueryBuilder(this.connection);
      }  
    this.translatedQuery = this.queryMapper.map(originalQuery);
  }

  @Override
  protected IResultSet executeQuery3() throws Exception {
    // Repeats the capability check from prepare so the execution path matches the mapper that
    // produced translatedQuery.
    if (this.connection.isSupported("SystemTables"))
      return executePassThrough(); 
    return executeNative();
  }
  
  private IResultSet executeNative() throws Exception {
    // All metadata tables live in the cache opened here. Building, querying and dropping on
    // failure all use this one connection.
    CacheConnection da = this.connection.getCacheManager().connect();
    try {
      // Runs before the null check, so the metadata build happens before the query is created.
      ensureMetaTables(da);
      if (da != null) {
        // Wraps the translated text as a SELECT and marks it pass-through, so the cache executes
        // it as written against the metadata tables.
        this.statement = da.createStatement(new SQLQuery(new SqlParser(this.translatedQuery, null, StatementType.SELECT), 1, null));
        this.statement.setQueryPassThrough(true);
        return da.executeQuery(this.statement, this.parameters, 0);
      } 
    } catch (Exception ex) {
      // drop the partially built metadata tables before rethrowing
      for (int i = 0; i < systemTableNames.length; i++) {
        // Each drop uses its own statement. A failure, such as a table that was never created, is
        // swallowed so the remaining tables are still dropped before the original error is
        // rethrown.
        IDataStatement s = null;
        IResultSet rs = null;
        try {
          s = da.createStatement(new SQLQuery(new SqlParser("DROP TABLE " + 
                buildTableName(SqlTable.createBuilder(systemTableNames[i]).build()), null, 
                StatementType.DROP), 1));
          rs = da.executeQuery(s, null, 0);
        } catch (Exception ex1) {
        } finally {
          if (rs != null)
            rs.close(); 
          if (s != null)
            s.close(); 
        } 
      } 
      // The cache connection is closed only on this failure path, and only after all drops have
      // been tried.
      da.disconnect();
      throw SqlErrorFactory.passThrough(ex);
    } 
    // Reached only when connect returned null. The caller then gets an empty result that has no
    // columns and no rows.
    return (new ResultSetBuilder2(this.connection, null))
      .withData(new ColumnInfo[0], new Vector<>())
      .getResultSet();
  }
  
  private IResultSet executePassThrough() throws Exception {
    // Runs the translated text through a separate system-table query that shares this connection
    // and parameters, so no cache tables are involved on this path.
    SqlParser sp = SqlParser.Parse(this.translatedQuery);
    SystemTableQuery systemQuery = new SystemTableQuery();
    systemQuery.setConnection(this.connection);
    systemQuery.parser = sp;
    systemQuery.setExecutionMode(1);
    return systemQuery.execute(this.parameters);
  }
  
  private void ensureMetaTables(CacheConnection da) throws Exception {
    // Rows are written only when the existence check fails. If the tables are already there, their
    // rows are used unchanged and nothing here refreshes them.
    if (!metaTablesExist(da)) {
      // createMetaTables drops and recreates all seven tables first, so every insert below starts
      // from empty tables.
      createMetaTables(da);
      PseudoColumnFilter pf = this.connection.getPseudoColumnFilter();
      ConnectionFlags2 flags = new ConnectionFlags2();
      flags.autoCommit = false;
      flags.useCache = this.connection.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
      flags.readOnly = this.connection.getBooleanOption(DbOptions.SortTables, true);
      // First pass covers what getTables returns. A second pass below asks separately for the VIEW
      // type, and both passes write through insertTableMetadata.
      TableInfo[] tables = this.connection.getTables(null, null, null, flags);
      int i;
      for (i = 0; i < tables.length; i++) {
        String tableName = tables[i].getTableName();
        String catalogName = tables[i].getCatalogName();
        String schemaName = tables[i].getSchemaName();
        String tableType = tables[i].getTableType();
        // Per-table column options: include key information and read-only columns, skip
        // refreshing, and show the API call column according to the "ShowAPICallColumn" property
        // (default false).
        ColumnInfoOptions columnOptions = new ColumnInfoOptions();
        columnOptions.includeKeys = true;
        columnOptions.refresh = false;
        columnOptions.includeReadOnly = true;
        columnOptions.showApiCallColumn = this.connection.getBooleanProperty("ShowAPICallColumn", false);
        // The connection's pseudo column filter is applied before any rows are written, so
        // filtered columns never reach the column or constraint tables.
        insertTableMetadata(da, catalogName, schemaName, tableName, tableType,
            new CachedColumns(this.connection.getColumns(catalogName, schemaName, tableName, columnOptions)).filterColumns(tableName, false, pf));
      } 
      // A fresh flags object with the same settings as the first pass, used for the view lookup.
      flags = new ConnectionFlags2();
      flags.autoCommit = false;
      flags.useCache = this.connection.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
      flags.readOnly = this.connection.getBooleanOption(DbOptions.SortTables, true);
      tables = this.connection.findTables(null, null, null, new String[] { "VIEW" }, flags);
      for (i = 0; i < tables.length; i++) {
        String tableName = tables[i].getTableName();
        String catalogName = tables[i].getCatalogName();
        String schemaName = tables[i].getSchemaName();
        String tableType = tables[i].getTableType();
        ColumnInfoOptions columnOptions = new ColumnInfoOptions();
        columnOptions.includeKeys = true;
        columnOptions.refresh = false;
        columnOptions.includeReadOnly = true;
        columnOptions.showApiCallColumn = this.connection.getBooleanProperty("ShowAPICallColumn", false);
        insertTableMetadata(da, catalogName, schemaName, tableName, tableType,
            new CachedColumns(this.connection.getColumns(catalogName, schemaName, tableName, columnOptions)).filterColumns(tableName, false, pf));
      } 
      // Procedures and their parameters come next. Foreign keys come last, after all table and
      // column rows are in place.
      ProcedureInfoList procedures = new ProcedureInfoList(this.connection.getProcedures(null, null, null));
      for (i = 0; i < procedures.size(); i++) {
        String procedureName = procedures.getProcedureName(i);
        String catalogName = procedures.getCatalogName(i);
        String schemaName = procedures.getSchemaName(i);
        ProcedureParameters parameters = new ProcedureParameters(this.connection.getProcedureParameters(catalogName, schemaName, procedureName));
        insertProcedure(da, catalogName, schemaName, procedureName, parameters);
      } 
      insertForeignKeys(da);
    } 
  }
  
  private boolean metaTablesExist(CacheConnection da) throws Exception {
    // Only the tables table and the columns table are checked. If both exist, the other five are
    // assumed present and the whole build is skipped.
    return (TableSqlHelper.tableExists(da, SqlTable.createBuilder(tablesTableName).build()) && 
      TableSqlHelper.tableExists(da, SqlTable.createBuilder(tableColumnsTableName).build()));
  }
  
  private void createMetaTables(CacheConnection da) throws Exception {
    createTable(da, tableOf(tablesTableName), tableDefinitions);
    createTable(da, tableOf(tableColumnsTableName), columnDefinitions);
    createTable(da, tableOf(proceduresTableName), procedureDefinitions);
    createTable(da, tableOf(procedureParametersTableName), procedureParameterDefinitions);
    createTable(da, tableOf(constraintsTableName), constraintDefinitions);
    createTable(da, tableOf(constraintColumnsTableName), constraintColumnDefinitions);
    createTable(da, tableOf(foreignKeysTableName), foreignKeyDefinitions);
  }
  
  /**
   * Any existing table of the same name is dropped first, so the new table always has exactly the
   * listed columns. The CREATE TABLE text is then rendered from the definitions in array order.
   */
  private void createTable(CacheConnection da, SqlTable aTable, SqlColumnDefinition[] columnDefinitions) throws Exception {
    if (TableSqlHelper.tableExists(da, aTable))
      executeStatement(da, "DROP TABLE " + buildTableName(aTable), 
          (QueryParameterCollection)null); 
    SqlCreateTableStatement createSql = new SqlCreateTableStatement(null);
    createSql.setTable(aTable);
    SqlCollection columnColl = new SqlCollection<>();
    int i;
    for (i = 0; i < columnDefinitions.length; i++)
      columnColl.add(columnDefinitions[i]); 
    createSql.setColumnDefinition(columnColl);
    SqlBuilder sb = SqlBuilder.createBuilder();
    sb.setStatement(createSql);
    executeStatement(da, sb.build(), (QueryParameterCollection)null);
  }
  
  private void insertTableMetadata(CacheConnection da, String catalogName, String schemaName, String tableName, String tableType, CachedColumns colinfos) throws Exception {
    // Writes the table row first, then one column row per filtered column by index, then primary
    // key constraints for the key columns.
    insertTable(da, catalogName, schemaName, tableName, tableType);
    for (int i = 0; i < colinfos.size(); i++)
      insertColumn(da, tableName, colinfos, i); 
    insertPrimaryKeys(da, tableName, colinfos);
  }
  
  private void insertPrimaryKeys(CacheConnection da, String tableName, CachedColumns colinfos) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < colinfos.size(); i++) {
      // A table with several key columns gets one separate constraint per column, not one shared
      // constraint.
      if (colinfos.isKey(i)) {
        String sql = buildInsertSql(tableOf(constraintsTableName), columnList(constraintDefinitions));
        QueryParameterCollection parameters = new QueryParameterCollection();
        sb.setLength(0);
        // Constraint id is "pk_" plus catalog, schema, table and column joined by underscores. For
        // example, catalog main, schema dbo, table Orders and column Id give
        // "pk_main_dbo_Orders_Id". A null part is appended as the text "null".
        sb.append("pk_").append(colinfos.getCatalogName(i)).append("_").append(colinfos.getSchemaName(i)).append("_").append(colinfos.getTableName(i)).append("_").append(colinfos.getColumnName(i));
        String constraintId = sb.toString();
        parameters.add(new QueryParameter("p0", Types.VARCHAR, constraintId));
        // The TableName column stores the bracketed table id, such as "[main][dbo][Orders]", not
        // the bare table name.
        parameters.add(new QueryParameter("p1", Types.VARCHAR, joinKeyParts(new String[] { colinfos.getCatalogName(i), colinfos.getSchemaName(i), colinfos.getTableName(i) })));
        parameters.add(new QueryParameter("p2", Types.VARCHAR, constraintId));
        parameters.add(new QueryParameter("p3", Types.VARCHAR, "PRIMARY KEY"));
        executeStatement(da, sql, parameters);
        // Cleared so the same collection can carry p0 to p2 for the constraint-column insert,
        // which reuses the constraint id as both its own Id and its ConstraintId.
        parameters.clear();
        sql = buildInsertSql(tableOf(constraintColumnsTableName), columnList(constraintColumnDefinitions));
        parameters.add(new QueryParameter("p0", Types.VARCHAR, constraintId));
        parameters.add(new QueryParameter("p1", Types.VARCHAR, constraintId));
        parameters.add(new QueryParameter("p2", Types.VARCHAR, joinKeyParts(new String[] { colinfos.getCatalogName(i), colinfos.getSchemaName(i), colinfos.getTableName(i), colinfos.getColumnName(i) })));
        executeStatement(da, sql, parameters);
      } 
    } 
  }
  
  private void insertColumn(CacheConnection da, String tableName, CachedColumns colinfos, int index) throws Exception {
    // Placeholders p0 to p10 follow the columnDefinitions order: Id, ParentId, CatalogName,
    // SchemaName, ColumnName, Ordinal, IsNullable, DataType, IsDbGenerated, IsOwnedByDB, Scale.
    String sql = buildInsertSql(tableOf(tableColumnsTableName), columnList(columnDefinitions));
    int dataType = colinfos.getDataType(index);
    QueryParameterCollection parameters = new QueryParameterCollection();
    // The column id extends the table id with the column name. ParentId is the table id, which
    // links this row to its row in the tables table.
    parameters.add(new QueryParameter("p0", Types.VARCHAR, joinKeyParts(new String[] { colinfos.getCatalogName(index), colinfos.getSchemaName(index), colinfos.getTableName(index), colinfos.getColumnName(index) })));
    parameters.add(new QueryParameter("p1", Types.VARCHAR, joinKeyParts(new String[] { colinfos.getCatalogName(index), colinfos.getSchemaName(index), colinfos.getTableName(index) })));
    parameters.add(new QueryParameter("p2", Types.VARCHAR, colinfos.getCatalogName(index)));
    parameters.add(new QueryParameter("p3", Types.VARCHAR, colinfos.getSchemaName(index)));
    parameters.add(new QueryParameter("p4", Types.VARCHAR, colinfos.getColumnName(index)));
    parameters.add(new QueryParameter("p5", Types.INTEGER, Integer.valueOf(colinfos.getOrdinal(index))));
    // IsNullable, IsDbGenerated and IsOwnedByDB are bound as Boolean values under the INTEGER type
    // code.
    parameters.add(new QueryParameter("p6", Types.INTEGER, Boolean.valueOf(colinfos.isNullable(index))));
    parameters.add(new QueryParameter("p7", Types.VARCHAR, sqlTypeName(colinfos.getDataType(index), "varchar")));
    // IsDbGenerated is set from isKeyColumn, which is true for auto-increment or read-only
    // columns. It does not depend on key membership.
    parameters.add(new QueryParameter("p8", Types.INTEGER, Boolean.valueOf(isKeyColumn(index, colinfos))));
    parameters.add(new QueryParameter("p9", Types.INTEGER, Boolean.valueOf(colinfos.isOwnedByDb(index))));
    // Scale is the default decimal digits for the column's JDBC type code, not a scale read from
    // the column itself.
    parameters.add(new QueryParameter("p10", Types.INTEGER, 
          Integer.valueOf(JdbcTypes.getDefaultDecimalDigits(dataType))));
    executeStatement(da, sql, parameters);
  }
  
  private void insertTable(CacheConnection da, String catalogName, String schemaName, String tableName, String tableType) throws Exception {
    String sql = buildInsertSql(tableOf(tablesTableName), columnList(tableDefinitions));
    QueryParameterCollection parameters = new QueryParameterCollection();
    String id = joinKeyParts(new String[] { catalogName, schemaName, tableName });
    parameters.add(new QueryParameter("p0", Types.VARCHAR, id));
    parameters.add(new QueryParameter("p1", Types.VARCHAR, tableName));
    parameters.add(new QueryParameter("p2", Types.VARCHAR, tableType));
    parameters.add(new QueryParameter("p3", Types.VARCHAR, catalogName));
    parameters.add(new QueryParameter("p4", Types.VARCHAR, schemaName));
    executeStatement(da, sql, parameters);
  }
  
  public void insertProcedure(CacheConnection da, String catalogName, String schemaName, String procedureName, ProcedureParameters parameters) throws Exception {
    // The procedure row is written with the fixed type "PROCEDURE" before any parameter rows.
    insertProcedureRow(da, catalogName, schemaName, procedureName, "PROCEDURE");
    // keep one parameter per id, preferring a non-input direction over an input one
    Hashtable<Object, Object> paramSet = new Hashtable<>();
    for (int i = 0; i < parameters.size(); i++) {
      // Ids are compared in upper case, so "x" and "X" count as the same parameter.
      String key = parameters.getId2(i).toUpperCase();
      if (paramSet.containsKey(key)) {
        int index = ((Integer)paramSet.get(key)).intValue();
        int paramType = parameters.getParamType2(index);
        int newParamType = parameters.getParamType2(i);
        // An entry is replaced only when the kept one has type 1 and the newcomer does not. For
        // example, "a" at index 0 with type 1 and "A" at index 2 with type 2 keeps index 2. A
        // later third duplicate with any type leaves index 2 in place.
        if (paramType == 1 && newParamType != 1)
          paramSet.put(key, Integer.valueOf(i)); 
      } else {
        paramSet.put(key, Integer.valueOf(i));
      } 
    } 
    // Hashtable enumeration order is unspecified, so parameter rows are written in no particular
    // index order. Each surviving index produces exactly one row.
    for (Enumeration<Object> en = paramSet.keys(); en.hasMoreElements(); ) {
      Object key = en.nextElement();
      int index = ((Integer)paramSet.get(key)).intValue();
      insertProcedureParameter(da, procedureName, parameters, index);
    } 
  }
  
  private void insertProcedureParameter(CacheConnection da, String procedureName, ProcedureParameters parameters, int index) throws Exception {
    String sql = buildInsertSql(tableOf(procedureParametersTableName), columnList(procedureParameterDefinitions));
    QueryParameterCollection paramCollection = new QueryParameterCollection();
    paramCollection.add(new QueryParameter("p0", Types.VARCHAR, parameters.getId2(index)));
    // ParentId is the procedure id built from the parameter's own catalog, schema and procedure
    // name, which links it to the procedure row.
    paramCollection.add(new QueryParameter("p1", Types.VARCHAR, joinKeyParts(new String[] { parameters.getCatalogName2(index), parameters.getSchemaName2(index), parameters.getProcedureName2(index) })));
    paramCollection.add(new QueryParameter("p2", Types.VARCHAR, parameters.getCatalogName2(index)));
    paramCollection.add(new QueryParameter("p3", Types.VARCHAR, parameters.getSchemaName2(index)));
    paramCollection.add(new QueryParameter("p4", Types.VARCHAR, parameters.getProcedureName2(index)));
    paramCollection.add(new QueryParameter("p5", Types.VARCHAR, parameters.getParameterName2(index)));
    // The ordinal is bound as a string under the INTEGER type code.
    paramCollection.add(new QueryParameter("p6", Types.INTEGER, parameters.getOrdinal2(index) + ""));
    // Direction is "IN" for parameter type 1 and "INOUT" for any other type.
    paramCollection.add(new QueryParameter("p7", Types.VARCHAR, (parameters.getParamType2(index) == 1) ? "IN" : "INOUT"));
    int dataType = parameters.getDataType2(index);
    paramCollection.add(new QueryParameter("p8", Types.VARCHAR, 
          sqlTypeName(parameters.getDataType2(index), "varchar")));
    paramCollection.add(new QueryParameter("p9", Types.INTEGER, 
          Integer.valueOf(JdbcTypes.getDefaultDecimalDigits(dataType))));
    executeStatement(da, sql, paramCollection);
  }
  
  private void insertProcedureRow(CacheConnection da, String catalogName, String schemaName, String procedureName, String procedureType) throws Exception {
    String sql = buildInsertSql(tableOf(proceduresTableName), columnList(procedureDefinitions));
    QueryParameterCollection paramCollection = new QueryParameterCollection();
    String id = joinKeyParts(new String[] { catalogName, schemaName, procedureName });
    paramCollection.add(new QueryParameter("p0", Types.VARCHAR, id));
    paramCollection.add(new QueryParameter("p1", Types.VARCHAR, catalogName));
    paramCollection.add(new QueryParameter("p2", Types.VARCHAR, schemaName));
    paramCollection.add(new QueryParameter("p3", Types.VARCHAR, procedureName));
    paramCollection.add(new QueryParameter("p4", Types.VARCHAR, procedureType));
    executeStatement(da, sql, paramCollection);
  }
  
  /**
   * Writes three rows for one foreign key column: the foreign key row, a constraint row, and a
   * constraint-column row. All three use the foreign key name as their id.
   */
  private void insertForeignKey(CacheConnection da, String id, String catalogName, String schemaName, String tableName, String columnName, String referencedCatalogName, String referencedSchemaName, String referencedTableName, String referencedColumnName, int ordinal) throws Exception {
    String sql = buildInsertSql(tableOf(foreignKeysTableName), columnList(foreignKeyDefinitions));
    QueryParameterCollection paramCollection = new QueryParameterCollection();
    paramCollection.add(new QueryParameter("p0", Types.VARCHAR, id));
    // ToColumnId holds the referenced column's id and FromColumnId holds the referencing column's
    // id. Both use the same bracketed format as the column rows, so they can be matched against
    // them.
    paramCollection.add(new QueryParameter("p1", Types.VARCHAR, joinKeyParts(new String[] { referencedCatalogName, referencedSchemaName, referencedTableName, referencedColumnName })));
    paramCollection.add(new QueryParameter("p2", Types.VARCHAR, joinKeyParts(new String[] { catalogName, schemaName, tableName, columnName })));
    paramCollection.add(new QueryParameter("p3", Types.VARCHAR, id));
    paramCollection.add(new QueryParameter("p4", Types.INTEGER, Integer.valueOf(ordinal)));
    executeStatement(da, sql, paramCollection);
    sql = buildInsertSql(tableOf(constraintsTableName), columnList(constraintDefinitions));
    paramCollection = new QueryParameterCollection();
    paramCollection.add(new QueryParameter("p0", Types.VARCHAR, id));
    // The constraint's TableName is the referencing table's bracketed id, with type "FOREIGN KEY".
    paramCollection.add(new QueryParameter("p1", Types.VARCHAR, joinKeyParts(new String[] { catalogName, schemaName, tableName })));
    paramCollection.add(new QueryParameter("p2", Types.VARCHAR, id));
    paramCollection.add(new QueryParameter("p3", Types.VARCHAR, "FOREIGN KEY"));
    executeStatement(da, sql, paramCollection);
    paramCollection.clear();
    sql = buildInsertSql(tableOf(constraintColumnsTableName), columnList(constraintColumnDefinitions));
    paramCollection.add(new QueryParameter("p0", Types.VARCHAR, id));
    paramCollection.add(new QueryParameter("p1", Types.VARCHAR, id));
    paramCollection.add(new QueryParameter("p2", Types.VARCHAR, joinKeyParts(new String[] { catalogName, schemaName, tableName, columnName })));
    executeStatement(da, sql, paramCollection);
  }
  
  private void insertForeignKeys(CacheConnection da) throws Exception {
    IResultSet rs = null;
    try {
      // Read through the connection's own statement factory, not the cache. Only rows of the
      // import type are taken.
      String sql = "SELECT * FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'";
      int cCatalogName = -1;
      int cSchemaName = -1;
      int cTableName = -1;
      int cColumnName = -1;
      int cReferencedCatalogName = -1;
      int cReferencedSchemaName = -1;
      int cReferencedTableName = -1;
      int cReferencedColumnName = -1;
      int cForeignKeyName = -1;
      rs = queryMetadata(sql, new QueryParameterCollection());
      ColumnInfo[] inf = rs.getMetadata();
      // Result columns are located by name. Any column the result lacks keeps index -1, and the
      // matching value is then passed on as null for every row.
      if (inf != null)
        for (int i = 0; i < inf.length; i++) {
          ColumnInfo ci = inf[i];
          if (StringUtils3.matches("CatalogName", ci.getColumnName())) {
            cCatalogName = i;
          } else if (StringUtils3.matches("SchemaName", ci.getColumnName())) {
            cSchemaName = i;
          } else if (StringUtils3.matches("TableName", ci.getColumnName())) {
            cTableName = i;
          } else if (StringUtils3.matches("ColumnName", ci.getColumnName())) {
            cColumnName = i;
          } else if (StringUtils3.matches("ReferencedCatalogName", ci.getColumnName())) {
            cReferencedCatalogName = i;
          } else if (StringUtils3.matches("ReferencedSchemaName", ci.getColumnName())) {
            cReferencedSchemaName = i;
          } else if (StringUtils3.matches("ReferencedTableName", ci.getColumnName())) {
            cReferencedTableName = i;
          } else if (StringUtils3.matches("ReferencedColumnName", ci.getColumnName())) {
            cReferencedColumnName = i;
          } else if (StringUtils3.matches("ForeignKeyName", ci.getColumnName())) {
            cForeignKeyName = i;
          } 
        }  
      // Ordinal counts across every row of the result, not per foreign key name. For example, two
      // keys with two columns each get ordinals 0, 1, 2 and 3.
      int ordinal = 0;
      while (rs.next()) {
        String catalogName = null;
        String schemaName = null;
        String tableName = null;
        String columnName = null;
        String referencedCatalogName = null;
        String referencedSchemaName = null;
        String referencedTableName = null;
        String referencedColumnName = null;
        String id = null;
        if (cForeignKeyName != -1)
          id = (String)rs.getValue(cForeignKeyName); 
        if (cCatalogName != -1)
          catalogName = (String)rs.getValue(cCatalogName); 
        if (cSchemaName != -1)
          schemaName = (String)rs.getValue(cSchemaName); 
        if (cTableName != -1)
          tableName = (String)rs.getValue(cTableName); 
        if (cColumnName != -1)
          columnName = (String)rs.getValue(cColumnName); 
        if (cReferencedCatalogName != -1)
          referencedCatalogName = (String)rs.getValue(cReferencedCatalogName); 
        if (cReferencedSchemaName != -1)
          referencedSchemaName = (String)rs.getValue(cReferencedSchemaName); 
        if (cReferencedTableName != -1)
          referencedTableName = (String)rs.getValue(cReferencedTableName); 
        if (cReferencedColumnName != -1)
          referencedColumnName = (String)rs.getValue(cReferencedColumnName); 
        insertForeignKey(da, id, catalogName, schemaName, tableName, columnName, referencedCatalogName, referencedSchemaName, referencedTableName, referencedColumnName, ordinal++);
      } 
    } finally {
      if (rs != null)
        rs.close(); 
    } 
  }
  
  /**
   * Each call creates and closes its own statement and result. Any result set the statement
   * returns is closed without being read.
   */
  private void executeStatement(CacheConnection da, String query, QueryParameterCollection paramCollection) throws Exception {
    IDataStatement ds = null;
    IResultSet rs = null;
    try {
      ds = da.createStatement(new SQLQuery(SqlParser.Parse(query), 1, null, null));
      rs = da.executeQuery(ds, paramCollection, 0);
    } finally {
      if (rs != null)
        rs.close(); 
      if (ds != null)
        ds.close(); 
    } 
  }
  
  private IResultSet queryMetadata(String sql, QueryParameterCollection parameters) throws Exception {
    // Runs against the live connection rather than the cache, using execution mode 1.
    return (new SqlStatementFactory())
      .createStatement(this.connection, 1, sql)
      .execute(parameters);
  }
  
  private SqlTable tableOf(String name) {
    return SqlTable.createBuilder(name).build();
  }
  
  /**
   * Wraps each non-empty part in brackets and skips null or empty parts. For example, main, null
   * and Orders give "[main][Orders]".
   */
  private static String joinKeyParts(String[] parts) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (!StringUtils3.isNullOrEmpty(parts[i]))
        sb.append("[").append(parts[i]).append("]"); 
    } 
    return sb.toString();
  }
  
  private static boolean isKeyColumn(int index, CachedColumns colinfos) throws ConnectorException {
    // True when the column is auto-increment or read-only, and false otherwise.
    boolean readOnly = colinfos.isReadonly(index);
    if (colinfos.isAutoIncrement(index))
      return true; 
    if (readOnly)
      return true; 
    return false;
  }
  
  private static String buildTableName(SqlTable st) throws Exception {
    // Created lazily and stored in the static field, so every instance renders table names with
    // the same builder.
    if (sqlBuilder == null)
      sqlBuilder = SqlBuilder.createBuilder(); 
    return sqlBuilder.buildTable(st);
  }
  
  private static SqlColumnDefinition columnDefinition(String columnName, String dataType, boolean isKey, int size) {
    SqlColumnDefinition column = new SqlColumnDefinition();
    column.ColumnName = columnName;
    column.DataType = dataType;
    column.IsKey = isKey;
    // A size of 0 leaves ColumnSize unset, so those columns are created without a size. Any other
    // size is stored as its decimal text, such as "200".
    if (size != 0)
      column.ColumnSize = size + ""; 
    return column;
  }
  
  private static SqlCollection<SqlColumn> columnList(SqlColumnDefinition[] columns) {
    SqlCollection<SqlColumn> list = new SqlCollection<>();
    for (int i = 0; i < columns.length; i++)
      list.add(new SqlGeneralColumn(columns[i].ColumnName, new SqlValueExpression("@p" + i))); 
    return list;
  }
  
  private static String buildInsertSql(SqlTable table, SqlCollection<SqlColumn> columns) throws Exception {
    // Builds an INSERT that lists every given column with its placeholder value, then renders it
    // with a fresh builder rather than the shared static one.
    SqlInsertStatement sis = new SqlInsertStatement(null);
    sis.setTable(table);
    sis.setColumns(columns);
    SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
    sqlBuilder.setStatement(sis);
    return sqlBuilder.build();
  }
  
  /**
   * Maps a JDBC type code to a type name, returning the given default for any code not listed. For
   * example, 4 gives "int", 93 gives "datetime", and an unlisted code gives "varchar" because
   * every caller passes that default.
   */
  private static String sqlTypeName(int dataType, String defaultDataType) throws ConnectorException {
    String dataTypeName = defaultDataType;
    switch (dataType) {
      case -6:
        dataTypeName = "tinyint";
        break;
      case -5:
        dataTypeName = "bigint";
        break;
      case -2:
        dataTypeName = "binary";
        break;
      case 3:
        dataTypeName = "decimal";
        break;
      case 4:
        dataTypeName = "int";
        break;
      case 5:
        dataTypeName = "smallint";
        break;
      case 6:
        dataTypeName = "float";
        break;
      case 8:
        dataTypeName = "real";
        break;
      case 16:
        dataTypeName = "bool";
        break;
      case 12:
        dataTypeName = "varchar";
        break;
      case 66647:
        dataTypeName = "uuid";
        break;
      case 91:
        dataTypeName = "date";
        break;
      case 92:
        dataTypeName = "time";
        break;
      case 93:
        dataTypeName = "datetime";
        break;
    } 
    return dataTypeName;
  }
}
