/*
 * Adapts the generic JDBC data access layer to Vertica: it loads the Vertica driver, answers
 * metadata requests and translates column and result-set types into the framework's models.
 * Catalogs, schemas and tables come from the driver's DatabaseMetaData. Primary keys, foreign
 * keys, functions and function parameters come from SQL over Vertica system tables, with the
 * optional filters bound as parameters. The catalog name cached at connect time in catalogName is
 * written into those queries as a literal, so they need an open connection first, which each one
 * obtains through ensureConnected. Writes go through createTempTableFrom, which clones a table's
 * definition, and mergeTables, which reads the source columns and has mergeRows upsert them with a
 * generated MERGE.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.Dialect;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataConnection;
import cdata.sql.MetaInfo;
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
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlMergeStatement;
import cdata.sql.SqlMergeUpdateSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class VerticaDataAccess extends JdbcDataAccess {
  // Constants
  public static final String connectionClassName = "com.vertica.jdbc.Driver.VerticaConnection";
  public static final String driverClassName = "com.vertica.jdbc.Driver";
  
  /**
   * Shared by every instance; encodeName uses it to encode identifiers, and modifyStatement uses
   * it to build SQL text.
   */
  private static final Dialect dialect = new QuotedIdentifierDialect();
  /**
   * readColumnInfo compares a column's SQL_DATETIME_SUB with this value and reports a matching
   * column as VARCHAR, whatever its DATA_TYPE.
   */
  private static final int intervalSubCode = 10;
  
  // Fields
  private String catalogName = null;
  
  // Constructors
  public VerticaDataAccess(IDataConnection connection) {
    // catalogName stays null until openConnection runs on a new connection.
    super(connection);
  }
  
  // Attributes
  @Override
  public ParseSettings getSchemaModel() {
    // Starts from the base settings and only forces explicitJoin on, so every other parse setting
    // stays as the superclass sets it.
    ParseSettings settings = super.getSchemaModel();
    settings.explicitJoin = true;
    return settings;
  }
  
  @Override
  public String getDefaultSchema() {
    return "VerticaDataAccess";
  }
  
  // Methods
  @Override
  public CatalogInfo[] getCatalogs() throws Exception {
    ensureConnected();
    logMessage("Invoking getCatalogs()", 5);
    // The driver's catalog result set goes straight to the inherited reader; unlike the SQL-based
    // lookups below, nothing is filtered here.
    return this.readCatalogs(new ResultSetReader(jdbcConnection.getMetaData().getCatalogs()));
  }
  
  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    ensureConnected();
    logMessage(StringUtils3.format("Invoking getSchemas({0})", new String[] {catalog}), 5);
    // A null schema pattern puts no limit on the schema name, so every schema of the given catalog
    // is returned.
    return readSchemas(new ResultSetReader(jdbcConnection.getMetaData().getSchemas(catalog, null)), catalog);
  }
  
  @Override
  protected TableInfo[] getTablesInternal(String catalog, String schemaPattern, String tablePattern, boolean isTable) throws Exception {
    // The type filter is always exactly one of TABLE or VIEW, so tables and views need separate
    // calls that differ in isTable.
    return this.readTables(new ResultSetReader(jdbcConnection.getMetaData().getTables(catalog, schemaPattern, tablePattern, new String[] {isTable ? "TABLE" : "VIEW"})), catalog, schemaPattern, isTable);
  }
  
  @Override
  public ColumnInfo[] getColumns(String catalog, String schema, String table, String columnPattern) throws Exception {
    // Delegates to the inherited lookup with a null column pattern, so the caller's columnPattern
    // never reaches it and every column of the table comes back.
    return super.getColumns(catalog, schema, table, null);
  }
  
  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    ensureConnected();
    logMessage(StringUtils3.format("Invoking getPrimaryKeys({0}, {1}, {2})", new String[] {catalog, schema, table}), 5);
    
    // Names pass through encodeName before being bound as values; if encoding throws, the raw name
    // is used instead.
    String registeredSchema = this.encodeName(schema);
    String registeredTable = this.encodeName(table);
    QueryParameterCollection parameters = new QueryParameterCollection();
    StringBuilder clause = new StringBuilder();
    
    // The first filter added opens the clause with WHERE and any later one joins with AND.
    // Example: schema "s" with an empty table gives " WHERE table_schema=?" and a single bound
    // parameter, while empty schema and table add no WHERE at all and return keys for every table.
    if (!StringUtils.isEmpty(registeredSchema)) {
      if (clause.length() > 0) { clause.append(" AND "); } else { clause.append(" WHERE "); }
      clause.append("table_schema=").append("?");
      parameters.add(new QueryParameter("schema", registeredSchema));
    }
    
    if (!StringUtils.isEmpty(registeredTable)) {
      if (clause.length() > 0) { clause.append(" AND "); } else { clause.append(" WHERE "); }
      clause.append("TABLE_NAME=").append("?");
      parameters.add(new QueryParameter("table", registeredTable));
    }

    StringBuilder sqlBuilder = new StringBuilder();
    // The catalog column is the cached connection catalog written as a string literal, not a value
    // read from the system table; the caller's catalog argument plays no part in the SQL.
    sqlBuilder.append("select '").append(this.catalogName).append("' as TABLE_CAT, ");
    sqlBuilder.append(" table_schema as TABLE_SCHEM,");
    sqlBuilder.append(" table_name as TABLE_NAME,");
    sqlBuilder.append(" column_name as COLUMN_NAME,");
    sqlBuilder.append(" ordinal_position as KEY_SEQ,");
    sqlBuilder.append(" constraint_name as PK_NAME");
    sqlBuilder.append(" from v_catalog.primary_keys ");
    sqlBuilder.append(clause);
    // Ordering by KEY_SEQ inside each table keeps a composite key's columns in their declared
    // order for readPrimaryKeys.
    sqlBuilder.append(" order by TABLE_CAT, TABLE_SCHEM, TABLE_NAME, KEY_SEQ");
    
    // readPrimaryKeys receives the caller's catalog together with the encoded schema, not the raw
    // schema argument.
    return this.readPrimaryKeys(executeSimpleQuery(sqlBuilder.toString(), parameters), catalog, registeredSchema);
  }
  
  @Override
  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int fkType) throws Exception {
    ensureConnected();
    logMessage(StringUtils3.format("Invoking getForeignKeys({0}, {1}, {2}, {3})",
        new String[] {catalog, schema, table, fkType + ""}), 5);
    
    // Same encoding and WHERE/AND assembly as getPrimaryKeys; which table's columns the filters
    // name depends on fkType.
    String registeredSchema = this.encodeName(schema);
    String registeredTable = this.encodeName(table);
    StringBuilder clause = new StringBuilder();
    QueryParameterCollection parameters = new QueryParameterCollection();
    
    if (!StringUtils.isEmpty(registeredSchema)) {
      if (clause.length() > 0) { clause.append(" AND "); } else { clause.append(" WHERE "); }
      
      // With fkType 2 the schema and table filters apply to the primary-key side; any other
      // fkType applies them to the foreign-key side. The ORDER BY below follows the same choice.
      if(fkType == 2) {
        clause.append("primary_keys.table_schema=").append("?");
        parameters.add(new QueryParameter("schema", registeredSchema));
      }
      else{
        clause.append("foreign_keys.table_schema=").append("?");
        parameters.add(new QueryParameter("schema", registeredSchema));
      }
    }
    
    if (!StringUtils.isEmpty(registeredTable)) {
      if (clause.length() > 0) { clause.append(" AND "); } else { clause.append(" WHERE "); }
      if(fkType == 2) {
        clause.append("primary_keys.table_name=").append("?");
        parameters.add(new QueryParameter("table", registeredTable));
      }
      else{
        clause.append("foreign_keys.table_name=").append("?");
        parameters.add(new QueryParameter("table", registeredTable));
      }
    }

    StringBuilder sqlBuilder = new StringBuilder();
    // Both the primary-key and the foreign-key catalog columns are filled with the same cached
    // catalog name, so keys are always reported within a single catalog.
    sqlBuilder.append("select '").append(this.catalogName).append("' as PKTABLE_CAT,");
    sqlBuilder.append(" primary_keys.table_schema as PKTABLE_SCHEM,");
    sqlBuilder.append(" primary_keys.table_name as PKTABLE_NAME, ");
    sqlBuilder.append(" primary_keys.column_name as PKCOLUMN_NAME, ");
    sqlBuilder.append("'").append(this.catalogName).append("' as FKTABLE_CAT,");
    sqlBuilder.append(" foreign_keys.table_schema as FKTABLE_SCHEM,");
    sqlBuilder.append(" foreign_keys.table_name as FKTABLE_NAME,");
    sqlBuilder.append(" foreign_keys.column_name as FKCOLUMN_NAME,");
    sqlBuilder.append(" primary_keys.ordinal_position as KEY_SEQ,");
    // The update rule, delete rule and deferrability columns are fixed constants rather than
    // values read from the system tables.
    sqlBuilder.append(" 3 as foreign_key_update_rule,");
    sqlBuilder.append(" 3 as foreign_key_delete_rule,");
    sqlBuilder.append(" foreign_keys.constraint_name as FK_NAME,");
    sqlBuilder.append(" primary_keys.constraint_name as PK_NAME,");
    sqlBuilder.append(" 7 as DEFERRABILITY");
    sqlBuilder.append(" from v_catalog.primary_keys");
    sqlBuilder.append(" join v_catalog.foreign_keys");
    // The join pairs each foreign-key column with the primary-key column it references, matching
    // on referenced table, referenced schema and referenced column name; a foreign key whose
    // target has no matching row in primary_keys yields no row.
    sqlBuilder.append(" on primary_keys.table_name = foreign_keys.reference_table_name");
    sqlBuilder.append(" and primary_keys.table_schema = foreign_keys.reference_table_schema");
    sqlBuilder.append(" and primary_keys.column_name = foreign_keys.reference_column_name ");
    sqlBuilder.append(clause);
    
    if(fkType == 2) {
      sqlBuilder.append(" order by PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");
    } else {
      sqlBuilder.append(" order by FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
    }
    
    // As with primary keys, the reader gets the caller's catalog and the encoded schema.
    return this.readForeignKeys(executeSimpleQuery(sqlBuilder.toString(), parameters), catalog, registeredSchema);
  }
  
  @Override
  public SpInfo[] getFunctions(String catalog, String schema, String name) throws Exception {
    ensureConnected();
    logMessage(StringUtils3.format("Invoking getFunctions({0}, {1}, {2})", new String[] {catalog, schema, name}), 5);
    
    // Filters are built exactly as in getPrimaryKeys, here on SCHEMA_NAME and FUNCTION_NAME.
    String registeredSchema = this.encodeName(schema);
    String registeredName = this.encodeName(name);
    QueryParameterCollection parameters = new QueryParameterCollection();
    StringBuilder clause = new StringBuilder();
    
    if (!StringUtils.isEmpty(registeredSchema)) {
      if (clause.length() > 0) { clause.append(" AND "); } else { clause.append(" WHERE "); }
      clause.append("SCHEMA_NAME=").append("?");
      parameters.add(new QueryParameter("schema", registeredSchema));
    }
    
    if (!StringUtils.isEmpty(registeredName)) {
      if (clause.length() > 0) { clause.append(" AND "); } else { clause.append(" WHERE "); }
      clause.append("FUNCTION_NAME=").append("?");
      parameters.add(new QueryParameter("function", registeredName));
    }

    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder.append("SELECT '").append(this.catalogName).append("' as CATALOG_NAME, ");
    sqlBuilder.append(" SCHEMA_NAME,");
    sqlBuilder.append(" FUNCTION_NAME,");
    sqlBuilder.append(" PROCEDURE_TYPE,");
    sqlBuilder.append(" FUNCTION_DEFINITION,");
    // The specific name joins the function name with its argument types, for example add(int,
    // int), so overloads of one name come back as separate entries with distinct specific names.
    sqlBuilder.append(" FUNCTION_NAME || '(' || FUNCTION_ARGUMENT_TYPE || ')' as SPECIFIC_NAME");
    sqlBuilder.append(" FROM V_CATALOG.USER_FUNCTIONS ");
    sqlBuilder.append(clause);
    sqlBuilder.append(" ORDER BY SCHEMA_NAME, FUNCTION_NAME");

    // Rows are copied into SpInfo objects one at a time; the finally block closes the reader even
    // when reading a row throws, and the list built so far is then discarded.
    ResultSetReader reader = executeSimpleQuery(sqlBuilder.toString(), parameters);
    List<SpInfo> items = new ArrayList<SpInfo>();
    
    try {
      while (reader.next()) {
        String catalogNameValue = reader.getString("CATALOG_NAME");
        String schemaNameValue = reader.getString("SCHEMA_NAME");
        String functionNameValue = reader.getString("FUNCTION_NAME");
        String procedureTypeValue = reader.getString("PROCEDURE_TYPE");
        String functionDefinitionValue = reader.getString("FUNCTION_DEFINITION");
        String specificNameValue = reader.getString("SPECIFIC_NAME");
        
        // Every function is built with false for the sixth SpInfo argument and null for the last.
        items.add(new SpInfo(catalogNameValue, schemaNameValue, functionNameValue, specificNameValue,
            procedureTypeValue, false, functionDefinitionValue, null));
      }
    } finally { reader.close(); }
    
    return items.toArray(new SpInfo[items.size()]);
  }
  
  @Override
  public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String functionName) throws Exception {
    ensureConnected();
    logMessage(StringUtils3.format("Invoking getFunctionParameters({0}, {1}, {2})",
        new String[] {catalog, schema, functionName}), 5);
    
    // Filters follow the same WHERE/AND pattern; the schema filter names SCHEMA_NAME and the
    // function filter names PROC_NAME.
    String registeredSchema = this.encodeName(schema);
    String registeredFunction = this.encodeName(functionName);
    QueryParameterCollection parameters = new QueryParameterCollection();
    StringBuilder clause = new StringBuilder();
    
    if (!StringUtils.isEmpty(registeredSchema)) {
      if (clause.length() > 0) { clause.append(" AND "); } else { clause.append(" WHERE "); }
      clause.append("SCHEMA_NAME=").append("?");
      parameters.add(new QueryParameter("schema", registeredSchema));
    }
    
    if (!StringUtils.isEmpty(registeredFunction)) {
      if (clause.length() > 0) { clause.append(" AND "); } else { clause.append(" WHERE "); }
      clause.append("PROC_NAME=").append("?");
      parameters.add(new QueryParameter("function", registeredFunction));
    }

    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder.append("SELECT '").append(this.catalogName).append("' as CATALOG_NAME, ");
    sqlBuilder.append(" PROC_SCHEMA AS SCHEMA_NAME,");
    sqlBuilder.append(" PROC_NAME,");
    sqlBuilder.append(" COLUMN_NAME,");
    sqlBuilder.append(" ORDINAL_POSITION AS ORDINAL,");
    // Rewrites a COLUMN_TYPE of 5 to 4 and passes every other value through unchanged, so the
    // reader below never sees 5.
    sqlBuilder.append(" CASE COLUMN_TYPE WHEN 5 THEN 4 ELSE COLUMN_TYPE END AS COLUMN_TYPE,");
    sqlBuilder.append(" TYPE_NAME AS DATA_TYPE_NAME,");
    sqlBuilder.append(" COLUMN_SIZE,");
    sqlBuilder.append(" NUM_PREC_RADIX AS PRECISION,");
    sqlBuilder.append(" decimal_digits AS SCALE,");
    sqlBuilder.append(" IS_NULLABLE,");
    sqlBuilder.append(" SPECIFIC_PROC_NAME AS SPECIFIC_NAME,");
    sqlBuilder.append(" REMARKS");
    sqlBuilder.append(" FROM V_INTERNAL.ODBC_PROCEDURE_COLUMNS ");
    sqlBuilder.append(clause);
    // Rows are sorted by column name inside each procedure, not by ordinal; each row still carries
    // its own ORDINAL, which is what the SpParameterInfo receives.
    sqlBuilder.append(" ORDER BY SCHEMA_NAME, PROC_NAME, COLUMN_NAME");

    ResultSetReader reader = executeSimpleQuery(sqlBuilder.toString(), parameters);
    List<SpParameterInfo> items = new ArrayList<SpParameterInfo>();
    // Declared outside the loop but overwritten from each row before use, so its value never
    // carries over between rows.
    int ordinal = 0;
    
    try {
      while (reader.next()) {
        ordinal = reader.getInt("ORDINAL");
        String catalogNameValue = reader.getString("CATALOG_NAME");
        String schemaNameValue = reader.getString("SCHEMA_NAME");
        String procNameValue = reader.getString("PROC_NAME");
        String columnNameValue = reader.getString("COLUMN_NAME");
        int columnTypeValue = reader.getInt("COLUMN_TYPE");
        String dataTypeName = reader.getString("DATA_TYPE_NAME");
        int columnSize = reader.getInt("COLUMN_SIZE");
        int precision = reader.getInt("PRECISION");
        int scale = reader.getInt("SCALE");
        boolean isNullable = reader.getBoolean("IS_NULLABLE");
        String specificName = reader.getString("SPECIFIC_NAME");
        String remarks = reader.getString("REMARKS");
        
        // The JDBC code is derived from the type-name text through TypeNames rather than from a
        // numeric type column.
        int dataType = TypeNames.getJdbcTypeCode(dataTypeName);
        items.add(new SpParameterInfo(ordinal, specificName, catalogNameValue, schemaNameValue, procNameValue,
            columnNameValue, columnTypeValue, dataType, columnSize,
            precision, scale, isNullable, false,
            dataTypeName, remarks, null));
      }
    }
    finally {
      reader.close();
    }

    return items.toArray(new SpParameterInfo[items.size()]);
  }
  
  @Override
  public void mergeTables(SqlTable fromTable, SqlTable toTable, WriteOptions options) throws Exception {
    // Both tables and both names must be present; the error uses UNKNOWN placeholders because the
    // names cannot be reported when they are missing.
    if (fromTable == null || StringUtils.isEmpty(fromTable.getName()) ||
        toTable == null || StringUtils.isEmpty(toTable.getName())) {
      throw ErrorFactory4.create(getDataAccessName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
          new Object[] {
          "UNKNOWN",
          "UNKNOWN",
          "Both the source table name and the temp table name are required." });
    }
    
    // The target is rebuilt from normalized catalog, schema and name, so merge SQL always
    // addresses the normalized form rather than the caller's spelling.
    String toTableName = normalizeIdentifier(toTable.getName());
    SqlTable tmpDstTable = SqlTable.createBuilder(
        normalizeIdentifier(toTable.getCatalog()),
        normalizeIdentifier(toTable.getSchema()), 
        toTableName).build();
    
    ColumnInfo[] tableColumns = null;
    Exception eColumn = null;
    
    // The column list of the source table drives the whole merge; a lookup that throws and one
    // that returns no columns both end in the same merge error.
    try {
      tableColumns = getColumns(
          fromTable.getCatalog(),
          fromTable.getSchema(),
          fromTable.getName(), null);
    } catch (Exception e) {
      eColumn = e;
    } finally {
      // The check sits in finally, so it also runs when the lookup threw; the message then carries
      // the captured stack trace, otherwise a fixed text. Because of this check mergeRows never
      // receives an empty column array.
      if (tableColumns == null || tableColumns.length == 0) {
        throw ErrorFactory4.create(getDataAccessName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
            new Object[] {
            fromTable.getFullName(),
            buildTableName(tmpDstTable),
            (eColumn != null ? StringUtils3.stackTraceOf(eColumn) : "Failed to retrieve the source table schema") });
      }
    }
    
    Exception e = null;
    try {
      // Any failure inside mergeRows is caught and rethrown as the standard merge error with its
      // stack trace in the message.
      mergeRows(fromTable, tableColumns, tmpDstTable, options);
    } catch (Exception ex) { e = ex; }
    finally {
      if (e != null) {
        throw ErrorFactory4.create(getDataAccessName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
            new Object[] {
            fromTable.getFullName(),
            buildTableName(tmpDstTable),
            StringUtils3.stackTraceOf(e) });
      }
    }
  }
  
  @Override
  public SqlTable createTempTableFrom(SqlTable fromTable, SqlTable toTable, boolean replace, WriteOptions options) throws Exception {
    // Both names are quoted with double quotes on each side, so mixed-case names keep their case
    // in the generated DDL.
    String fromFullName = fromTable.getFullName('\"', '\"');
    String toFullName = toTable.getFullName('\"', '\"');

    if (replace) {
      // With replace set, an existing target is dropped first; IF EXISTS keeps a missing target
      // from failing this step.
      String sqlClause = "DROP TABLE IF EXISTS " + toFullName;
      SqlParser sqlParser = new SqlParser(sqlClause, null, StatementType.UNKNOWN);
      SQLQuery sqlQuery = new SQLQuery(sqlParser, 1);
      
      try {
        runQuery(sqlQuery, null, 0);
      } catch (Exception e) {
        // Only the cause's message is kept in the ConnectorException, so the original exception
        // object is not attached.
        throw new ConnectorException("VerticaDataAccess", "Drop temporary table failed. " + e.getMessage());
      }
    }

    StringBuilder sqlBuilder = new StringBuilder();
    // LIKE ... INCLUDING PROJECTIONS copies the source table's definition together with its
    // projections into the new table.
    sqlBuilder.append("CREATE TABLE ").append(toFullName).append(" LIKE ").append(fromFullName).append(" INCLUDING PROJECTIONS");
    
    SqlParser createParser = new SqlParser(sqlBuilder.toString(), null, StatementType.UNKNOWN);
    SQLQuery createQuery = new SQLQuery(createParser, 1);
    
    try {
      runQuery(createQuery, null, 0);
    } catch (Exception e) { throw new ConnectorException("VerticaDataAccess", "Create temporary table failed. " + e.getMessage()); }

    // The returned table is the caller's own toTable object; the names used in the SQL were only
    // quoted copies of it.
    return toTable;
  }
  
  @Override
  public String modifyStatement(SqlStatement statement) throws Exception {
    // The query modifier, if set, works on this parser before any SQL is built.
    SqlParser parser = new SqlParser(statement);
    
    if (this.queryModifier != null) {
      this.queryModifier.modify(parser);
    }
    
    SqlBuilder builder = SqlBuilder.createBuilder(dialect);
    // rebuildOptions controls how the builder quotes identifiers and writes parameter placeholders
    // in the output text.
    builder.setBuildOptions(this.rebuildOptions);
    
    if (statement instanceof SqlMergeStatement) {
      // MERGE statements are built from the rewritten statement object itself; every other kind is
      // built from the parser's statement.
      return builder.build(rewriteMergeStatement((SqlMergeStatement) statement));
    }
    
    return builder.build(parser.getStatement());
  }
  
  @Override
  protected void openConnection(boolean verifyLicense) throws Exception {
      // The superclass opens the connection; the catalog name is read only when that call created
      // a new connection, so a reused connection keeps the value already cached.
      super.openConnection(verifyLicense);
      if(connectionNew)
        this.catalogName = jdbcConnection.getCatalog();
  }

  @Override
  protected ColumnInfo readColumnInfo(ResultSetReader data, List<String> keyColumns, String catalog, String schema, String table) throws Exception {
    // Each identity field falls back to the value the caller asked for when the row leaves it
    // unset.
    String tableCat = data.getString("TABLE_CAT", catalog);
    String tableSchem = data.getString("TABLE_SCHEM", schema);
    String tableName = data.getString("TABLE_NAME", table);
    String columnName = data.getString("COLUMN_NAME");
    
    int sqlDatetimeSub = data.getInt("SQL_DATETIME_SUB");
    // A missing DATA_TYPE defaults to -99, which mapJdbcType does not list, so such a column ends
    // up as VARCHAR.
    int dataType  = data.getInt("DATA_TYPE", -99);
    String systemType = data.getString("TYPE_NAME");
    String remarks = data.getString("REMARKS");
    
    int adjustedDataType = mapJdbcType(dataType);
    // This check runs after mapping and so overrides any type the driver reported for that column.
    if(sqlDatetimeSub == VerticaDataAccess.intervalSubCode) {
      adjustedDataType = Types.VARCHAR;
    }
    
    // A missing COLUMN_SIZE defaults to 2000, and JdbcTypes adjusts that size again for the mapped
    // type when the ColumnInfo is built.
    int size = data.getInt("COLUMN_SIZE", 2000);
    String searchable = this.getBooleanTrueLiteral(dataType, "");

    // The custom attributes form a flat list of alternating names and values: SystemDataType, then
    // the server type name, and so on.
    List<String> custAttributes = new ArrayList<String>();
    custAttributes.add("SystemDataType");
    custAttributes.add(systemType);
    // isLocalDateTimeType always returns true in this class, so every column mapped to TIMESTAMP
    // carries IsLocalDateTime=true.
    if (adjustedDataType == Types.TIMESTAMP && isLocalDateTimeType(systemType)) {
      custAttributes.add("IsLocalDateTime");
      custAttributes.add("true");
    }
    
    custAttributes.add("isSearchable");
    custAttributes.add(searchable);
    
    // Only a case-insensitive YES marks a column as computed; NO, null or any other text leaves it
    // false, and IS_AUTOINCREMENT below is read the same way.
    String genInfo = data.getString("IS_GENERATEDCOLUMN");
    boolean isComputed = false;
    if (StringUtils3.equalsIgnoreCase(genInfo, "YES")) {
      isComputed = true;
    }
    else if (StringUtils3.equalsIgnoreCase(genInfo, "NO")) {
      isComputed = false;
    }
    
    // Only a NULLABLE value of 1 counts as nullable; 0 and any other value, including the JDBC
    // value for unknown nullability, give false.
    boolean isNullable = data.getInt("NULLABLE") == 1;
    String autoIncrement = data.getString("IS_AUTOINCREMENT");
    boolean isIdentity = false;
    if (StringUtils3.equalsIgnoreCase(autoIncrement, "YES")) {
      isIdentity = true;
    } else if (StringUtils3.equalsIgnoreCase(autoIncrement, "NO")) {
      isIdentity = false;
    }
    boolean isReadOnly = data.getBoolean("ISREADONLY");
    
    // ORDINAL_POSITION is 1-based in JDBC metadata and ColumnInfo is 0-based here, so position 1
    // becomes index 0. A column is a key when its exact name appears in keyColumns.
    return new ColumnInfo(data.getInt("ORDINAL_POSITION") - 1, tableCat, tableSchem, tableName, columnName,
        adjustedDataType, 0, size, JdbcTypes.getSizeAdjusted(adjustedDataType, size),
        data.getInt("DECIMAL_DIGITS"), isComputed, true, false, isNullable,
        isReadOnly, keyColumns.contains(columnName), isIdentity, remarks,
        null, custAttributes);
  }
  
  @Override
  protected SpParameterInfo readProcedureParameterInfo(
      ResultSetReader data, String catalog, String schema, String procedure)
      throws Exception {
    // Columns are read by position in the driver's procedure-columns result set, with fallbacks
    // for missing values.
    String schemaName = data.getString(2, schema);
    String columnName = data.getString(4, "");
    String procedureName = data.getString(3, catalog);
    int columnType  = data.getInt(5, 0);
    // The type code goes through mapJdbcType, so a missing value (-99) becomes VARCHAR just as in
    // readColumnInfo.
    int dataType = mapJdbcType(data.getInt(6, -99));
    int columnSize = data.getInt(8);
    int bufferLength = data.getInt(9);
    int decimalPrecision = data.getInt(10);
    String remarks = data.getString(13);
    int ordinal = data.getInt(18);
    boolean isNullable = data.getBoolean(19);
    // The type name comes from the mapped code, not from the name the driver reported.
    String typeName = this.getTypeNameLower(dataType);
    // The specific name is bracketed and dot-joined, with @ before the parameter; catalog c,
    // schema s, procedure p and parameter x give [c].[s].[p].[@x].
    String specificName = StringUtils3.format("[{0}].[{1}].[{2}].[@{3}]", new String[] { catalog, schemaName, procedureName, columnName });
    
    return new SpParameterInfo(ordinal, specificName, catalog, schemaName, procedureName,
        columnName, columnType, dataType, bufferLength, columnSize, decimalPrecision,
        isNullable, false, typeName, remarks, null);
  }

  @Override
  public String getDataAccessName() {
    return "Vertica";
  }

  @Override
  protected String buildConnectionString(HashMap<String, String> networkSettings) throws Exception {
    // Returning null leaves the URL to other code; this class builds no connection string of its
    // own.
    return null;
  }

  @Override
  protected DriverLoader createDriver(String driverClassName, String driverClassPath, HashMap<String, String> networkSettings) throws Exception {
    // The parameter named driverClassName shadows the constant, so the class-qualified name picks
    // the fixed Vertica driver and the caller's class name and class path are not used.
    return DriverLoader.load(VerticaDataAccess.driverClassName);
  }
  
  @Override
  protected DataAccessHelper createQueryModifier() {
    // Both flags passed to DataAccessHelper are true.
    return new DataAccessHelper(this, true, true);
  }
  
  @Override
  protected String readTableCat(ResultSetReader data) throws Exception {
    return data.getString("TABLE_CAT");
  }

  @Override
  protected String readTableSchem(ResultSetReader data) throws Exception {
    return data.getString("TABLE_SCHEM");
  }
  
  @Override
  protected Vector createDataTypeList() throws SQLException {
    // Entries describe the server types that can be created for each JDBC code. createFormat holds
    // placeholders that are filled as createParams names them: {0} with the length, or {0},{1}
    // with precision and scale.
    Vector<Object> pvTypeList = new Vector<Object>();

    TypeInfo2 ti = new TypeInfo2();
    ti.typeName = "VARCHAR";
    ti.dataType = Types.VARCHAR;
    ti.maxPrecision = 65000;
    ti.createFormat = "VARCHAR({0})";
    ti.createParams = "length";
    ti.providerType = "VARCHAR";
    ti.supportsMax = false;
    ti.useMaxSize = false;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    TypeInfo2 ti2 = new TypeInfo2();

    // A second VARCHAR entry for unbounded text; its maxPrecision of Integer.MAX_VALUE sets it
    // apart from the 65000-limited VARCHAR above.
    ti2.typeName = "LONG VARCHAR";
    ti2.dataType = Types.VARCHAR;
    ti2.maxPrecision = Integer.MAX_VALUE;
    ti2.createFormat = "LONG VARCHAR";
    ti2.createParams = null;
    ti2.providerType = "VARCHAR";
    ti2.supportsMax = false;
    ti2.useMaxSize = false;
    ti2.defaultPrecision = null;
    ti2.defaultScale = null;
    pvTypeList.add(ti2);

    ti = new TypeInfo2();
    ti.typeName = "CHAR";
    ti.dataType = Types.CHAR;
    ti.maxPrecision = 65000;
    ti.createFormat = "CHAR({0})";
    ti.createParams = "length";
    ti.providerType = "CHAR";
    ti.supportsMax = false;
    ti.useMaxSize = false;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti2 = new TypeInfo2();
    ti2.typeName = "LONG VARCHAR";
    // This LONG VARCHAR entry answers for CHAR while recording VARCHAR as its base type.
    ti2.baseDataType = Types.VARCHAR;
    ti2.dataType = Types.CHAR;
    ti2.maxPrecision = Integer.MAX_VALUE;
    ti2.createFormat = "LONG VARCHAR";
    ti2.createParams = null;
    ti2.providerType = "CHAR";
    ti2.supportsMax = false;
    ti2.useMaxSize = false;
    ti2.defaultPrecision = null;
    ti2.defaultScale = null;
    pvTypeList.add(ti2);

    ti = new TypeInfo2();

    ti.typeName = "BOOLEAN";
    ti.dataType = Types.BOOLEAN;
    ti.maxPrecision = 1;
    ti.createFormat = "BOOLEAN";
    ti.createParams = null;
    ti.providerType = "BIT";
    ti.supportsMax = true;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();
    ti.typeName = "BINARY";
    ti.dataType = Types.BINARY;
    ti.maxPrecision = 65000;
    ti.createFormat = "BINARY({0})";
    ti.createParams = "length";
    ti.providerType = "BINARY";
    ti.supportsMax = false;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    // Several JDBC codes have two entries like this one: a bounded type limited to 65000 and a
    // LONG type reaching Integer.MAX_VALUE.
    ti = new TypeInfo2();
    ti.typeName = "LONG VARBINARY";
    ti.dataType = Types.BINARY;
    ti.maxPrecision = Integer.MAX_VALUE;
    ti.createFormat = "LONG VARBINARY";
    ti.createParams = null;
    ti.providerType = "BINARY";
    ti.supportsMax = false;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();

    ti.typeName = "VARBINARY";
    ti.maxPrecision = 65000;
    ti.createFormat = "VARBINARY({0})";
    ti.createParams = "length";
    ti.dataType = Types.VARBINARY;
    ti.providerType = "VARBINARY";
    ti.supportsMax = false;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();

    ti.typeName = "LONG VARBINARY";
    ti.dataType = Types.VARBINARY;
    ti.maxPrecision = Integer.MAX_VALUE;
    ti.createFormat = "LONG VARBINARY";
    ti.createParams = null;
    ti.providerType = "VARBINARY";
    ti.supportsMax = false;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();
    ti.typeName = "BIGINT";
    ti.dataType = Types.BIGINT;
    ti.maxPrecision = 19;
    ti.createFormat = "BIGINT";
    ti.createParams = null;
    ti.providerType = "BIGINT";
    ti.supportsMax = true;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();

    ti.typeName = "INTEGER";
    ti.dataType = Types.INTEGER;
    ti.maxPrecision = 10;
    ti.createFormat = "INTEGER";
    ti.createParams = null;
    ti.providerType = "INTEGER";
    ti.supportsMax = true;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();
    ti.typeName = "SMALLINT";
    ti.dataType = Types.SMALLINT;
    ti.maxPrecision = 5;
    ti.createFormat = "SMALLINT";
    ti.createParams = null;
    ti.providerType = "SMALLINT";
    ti.supportsMax = true;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();

    ti.typeName = "FLOAT";
    ti.dataType = Types.FLOAT;
    ti.maxPrecision = 24;
    ti.createFormat = "FLOAT";
    ti.createParams = null;
    ti.providerType = "FLOAT";
    ti.supportsMax = true;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();

    // FLOAT appears twice; this entry covers DOUBLE with a maxPrecision of 53, against 24 for the
    // FLOAT entry.
    ti.typeName = "FLOAT";
    ti.dataType = Types.DOUBLE;
    ti.maxPrecision = 53;
    ti.createFormat = "FLOAT";
    ti.createParams = null;
    ti.providerType = "DOUBLE";
    ti.supportsMax = true;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();
    ti.typeName = "DECIMAL";
    ti.dataType = Types.DECIMAL;
    ti.maxPrecision = 38;
    ti.createFormat = "DECIMAL({0},{1})";
    ti.createParams = "precision, scale";
    ti.providerType = "DECIMAL";
    ti.supportsMax = true;
    ti.useMaxSize = false;
    // DECIMAL is the only entry with default precision and scale, 38 and 0, for when none are
    // supplied.
    ti.defaultPrecision = "38";
    ti.defaultScale = "0";
    pvTypeList.add(ti);

    ti = new TypeInfo2();
    ti.typeName = "DATE";
    ti.dataType = Types.DATE;
    ti.maxPrecision = 3;
    ti.createFormat = "DATE";
    ti.createParams = null;
    ti.providerType = "DATE";
    ti.supportsMax = true;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();
    ti.typeName = "TIME";
    ti.dataType = Types.TIME;
    ti.maxPrecision = 5;
    ti.createFormat = "TIME";
    ti.createParams = null;
    ti.providerType = "TIME";
    ti.supportsMax = true;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();
    ti.typeName = "TIMESTAMP";
    ti.dataType = Types.TIMESTAMP;
    ti.maxPrecision = 8;
    ti.createFormat = "TIMESTAMP";
    ti.createParams = null;
    ti.providerType = "TIMESTAMP";
    ti.supportsMax = true;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    ti = new TypeInfo2();
    ti.typeName = "UUID";
    // Uses the same non-standard type code that mapJdbcType returns for Types.OTHER.
    ti.dataType = 66647;
    ti.maxPrecision = 16;
    ti.createFormat = "UUID";
    ti.createParams = null;
    ti.providerType = "UUID";
    ti.supportsMax = false;
    ti.useMaxSize = false;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);
    
    //TIMESTAMPTZ
    ti = new TypeInfo2();
    ti.typeName = "TIMESTAMPTZ";
    ti.dataType = 132184;
    // Gives TIMESTAMP as the base type for this non-standard code.
    ti.baseDataType = Types.TIMESTAMP;
    ti.maxPrecision = 8;
    ti.createFormat = "TIMESTAMPTZ";
    ti.createParams = null;
    ti.providerType = "TIMESTAMP_TZ";
    ti.supportsMax = true;
    ti.useMaxSize = true;
    ti.defaultPrecision = null;
    ti.defaultScale = null;
    pvTypeList.add(ti);

    return pvTypeList;
  }

  @Override
  protected int mapJdbcType(int jdbcType) {
    // Every value this method returns is itself one it maps to itself, so mapping twice gives the
    // same code as mapping once.
    switch (jdbcType) {
      case Types.BIT:
        // BIT is reported as BOOLEAN; the BOOLEAN entry above carries BIT as its provider type.
        return Types.BOOLEAN;
      // UUID type code
      case 66647:
        return jdbcType;
      case Types.TIMESTAMP:
      case Types.LONGVARBINARY:
      case Types.BINARY:
      case Types.DATE:
      case Types.TIME:
      case Types.VARCHAR:
      case Types.VARBINARY:
      case Types.BOOLEAN:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.DECIMAL:
      case Types.DOUBLE:
      case Types.FLOAT:
      case Types.SMALLINT:
      case Types.TINYINT:
      case Types.CHAR:
      case Types.JAVA_OBJECT:
        return jdbcType;
      case Types.OTHER:
        // Types.OTHER columns are mapped to the same code as the UUID entry in createDataTypeList.
        return 66647;
      case Types.NUMERIC:
        return Types.DECIMAL;
    }
    
    // Any code not listed falls through to VARCHAR; for example Types.LONGVARCHAR and Types.CLOB
    // both become VARCHAR.
    return Types.VARCHAR;
  }

  @Override
  public RebuildOptions createRebuildOptions() throws Exception {    
    // Identifiers are wrapped with the "%s" pattern in double quotes and parameters are written as
    // ?; the boolean flags are passed as given to RebuildOptions.
    return new RebuildOptions("\"%s\"", "?", true, false, true, false, false);
  }
  
  @Override
  protected void setStatementParameter(PreparedStatement statement, int index, String name, int numerictype, Object value, int type) throws Exception {
    // Only when type is 0 or 2, the value is null and numerictype is 0 does the parameter get a
    // plain setObject(null); every other combination goes through the inherited binding.
    if ((type != 0 && type != 2) || value != null || numerictype != 0) {
      super.setStatementParameter(statement, index, name, numerictype, value, type);
    } else {
      statement.setObject(index, null);
    }
  }
  
  @Override
  protected boolean isLocalDateTimeType(String typeName) {    
    // Returns true for every type name, including null.
    return true;
  }
  
  @Override
  protected List<MetaInfo> readResultMetaInfo(ResultSet resultset, SqlStatement statement) throws Exception {
    ResultSetMetaData rsmd = resultset.getMetaData();
    // ordinal is the 1-based index ResultSetMetaData expects, while i is the 0-based position
    // stored in MetaInfo.
    int colsCount = resultset.getMetaData().getColumnCount();
    List<MetaInfo> metaList = new ArrayList<MetaInfo>();
    for (int i = 0; i < colsCount; i++) {
      int ordinal = i + 1;
      String catalog = null;
      // Any Throwable from reading the catalog name is swallowed, leaving catalog null instead of
      // failing the whole result set.
      try
      {
        catalog = rsmd.getCatalogName(ordinal);
      } catch(Throwable e) {}
      
      String schema = rsmd.getSchemaName(ordinal);
      String tableName = null;
      String tableAlias = null;
      
      // The parsed statement's column-to-table mapping is used only when its column count equals
      // the result's; otherwise position i could point at another column.
      if ((statement != null) && (statement.getColumns() != null) && (statement.getColumns().size() == colsCount)) {
        SqlTable table = this.getColumnTable(statement, i);
        if (table != null) {
          tableName = table.getName();
          tableAlias = table.getAlias();
        }
      }
      
      // Falls back to the driver's table name, and to an empty string when there is none; the
      // alias is then set to that same name.
      if (tableName == null) {
        tableName = rsmd.getTableName(ordinal);
        if (tableName == null) {
          tableName = "";
        }
        tableAlias = tableName;
      }
      
      String columnLabel = rsmd.getColumnLabel(ordinal);
      // Both the name and the label come from getColumnLabel, so an aliased column reports its
      // alias as its name.
      String columnName = rsmd.getColumnLabel(ordinal);
      int jdbcType = mapJdbcType(rsmd.getColumnType(ordinal));
      // Any column whose server type name contains interval is exposed as VARCHAR, matching the
      // interval handling in readColumnInfo.
      if (StringUtils3.contains(rsmd.getColumnTypeName(ordinal), "interval", true)) {
        jdbcType = Types.VARCHAR;
      }
      
      String systemType = rsmd.getColumnTypeName(ordinal);
      List<String> custAttributes = new ArrayList<String>();
      custAttributes.add("SystemDataType");
      custAttributes.add(systemType);
      if (jdbcType == Types.TIMESTAMP && isLocalDateTimeType(systemType)) {
        custAttributes.add("IsLocalDateTime");
        custAttributes.add("true");
      }
      
      MetaInfo metaInfo = new MetaInfo(i, catalog, schema, tableName, tableAlias, columnName, columnLabel,
          jdbcType, 0, rsmd.getColumnDisplaySize(ordinal), rsmd.getPrecision(ordinal),
          rsmd.getScale(ordinal), false, false, false, rsmd.isNullable(ordinal) != 0,
          rsmd.isReadOnly(ordinal), false, rsmd.isAutoIncrement(ordinal), null, null,
          custAttributes);
      
      metaList.add(metaInfo);
    }
    
    return metaList;
  }
  
  protected String quoteIdentifier(String fmtName) {
    // Encodes the name with the dialect first, then lets the rebuild options quote it, including
    // names that contain dots.
    String encoded = this.encodeName(fmtName);
    return rebuildOptions.quoteIdentifierWithDot(encoded);
  }

  // Class Methods
  public static boolean isVerticaDriver(String driverClassName) {
    // A prefix test, so both driverClassName and connectionClassName of this class pass; an empty
    // or null name always fails.
    return !StringUtils.isEmpty(driverClassName) && StringUtils3.startsWith(driverClassName, "com.vertica.jdbc.Driver");
  }
  
  // Auxiliary Methods
  private String encodeName(String name) {
    // Escapes the name for a double-quoted identifier; if encoding throws, the failure is logged
    // and the raw name is returned unchanged.
    try {
      return dialect.encodeIdentifier(name, "\"", "\"");
    } catch (Exception e) {
      log2(2, "Unable to encode identity '{0}' string. Error: {1}",
          new Object[] {name, e.getMessage() });
    }
    
    return name;
  }
  
  private SqlStatement rewriteMergeStatement(SqlMergeStatement mergeStatement) {
    // Changes only the update specs of the merge; every other spec is copied into the new
    // collection as the same object.
    SqlCollection specs = mergeStatement.getMergeOpSpec();
    SqlCollection realSpecs = new SqlCollection();
    
    for (int specNo = 0; specNo < specs.size(); specNo++) {
      Object spec = specs.get(specNo);
      if (spec instanceof SqlMergeUpdateSpec) {
        SqlCollection updCols = ((SqlMergeUpdateSpec) spec).getUpdateColumns();
        SqlCollection realUpdCols = new SqlCollection();
        
        for (int idx = 0; idx < updCols.size(); idx++) {
          SqlColumn tColumn = (SqlColumn) updCols.get(idx);
          // Each SET column is rebuilt with null as the first SqlGeneralColumn argument, keeping
          // its column name, alias and value expression.
          realUpdCols.add(new SqlGeneralColumn(null, tColumn.getColumnName(), tColumn.getAlias(), tColumn.getValueExpr()));
        }
        
        realSpecs.add(new SqlMergeUpdateSpec(realUpdCols));
      } else {
        realSpecs.add(specs.get(specNo));
      }
    }
    // The statement is changed in place and the same object is returned, so the caller's
    // SqlMergeStatement is modified as well.
    mergeStatement.setMergeOpSpec(realSpecs);
    
    return mergeStatement;
  }
  
  /**
   * Generates and runs one MERGE from the source table (alias S) into the target (alias D). Key
   * columns, as ColumnUtils decides from the options, make up the match condition; when there are
   * none, the equalities of all non-key columns are matched instead.
   */
  private void mergeRows(SqlTable sourceTable, ColumnInfo[] sourceCols, SqlTable targetTable, WriteOptions options) throws Exception {
    String fromTableName = buildTableName(sourceTable);
    String fromAlias = "S";
    String toTableName = buildTableName(targetTable);
    String toAlias = "D";
    StringBuilder matchExpr = new StringBuilder();
    StringBuilder columnsExpr = new StringBuilder();
    StringBuilder columnsInsert = new StringBuilder();
    StringBuilder columnsUpdate = new StringBuilder();
    StringBuilder valuesInsert = new StringBuilder();
    
    for (ColumnInfo sourceCol: sourceCols) {
      String compactColName = quoteName(sourceCol.getColumnName());
      String updateColName = compactColName;
      
      if (ColumnUtils.isKeyColumn(sourceCol, options)) {
        if (matchExpr.length() > 0) {
          matchExpr.append(" AND ");
        }
        matchExpr.append(toAlias).append(".").append(updateColName);
        matchExpr.append("=");
        matchExpr.append(fromAlias).append(".").append(compactColName);
      }
      else {
        if (columnsExpr.length() > 0) {
          columnsExpr.append(" AND ");
        }
        columnsExpr.append(toAlias).append(".").append(updateColName);
        columnsExpr.append("=");
        columnsExpr.append(fromAlias).append(".").append(compactColName);
      }
      
      // Every column, key columns included, goes into the UPDATE SET list, the INSERT column list
      // and the VALUES list, in the order of sourceCols.
      if (columnsUpdate.length() > 0) {
        columnsUpdate.append(", ");
      }
      columnsUpdate.append(updateColName);
      columnsUpdate.append("=");
      columnsUpdate.append(fromAlias).append(".").append(compactColName);
      
      if (columnsInsert.length() > 0) {
        columnsInsert.append(", ");
      }
      columnsInsert.append(updateColName);
      
      if (valuesInsert.length() > 0) {
        valuesInsert.append(", ");
      }
      valuesInsert.append(fromAlias).append(".").append(compactColName);
    }

    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder.append("MERGE INTO ").append(toTableName).append(" AS ").append(toAlias).append(" ");
    sqlBuilder.append("USING ").append(" ").append(fromTableName).append(" AS ").append(fromAlias).append(" ");
    // Example with key column id and column name: ON (D.id=S.id) WHEN MATCHED THEN UPDATE SET
    // id=S.id, name=S.name, then INSERT (id, name) VALUES (S.id, S.name), with each name written
    // as quoteName returns it.
    sqlBuilder.append("ON (").append(matchExpr.length() > 0 ? matchExpr : columnsExpr).append(")");
    sqlBuilder.append(columnsUpdate.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + columnsUpdate : "");
    sqlBuilder.append(" WHEN NOT MATCHED THEN");
    sqlBuilder.append(" INSERT (").append(columnsInsert).append(")");
    sqlBuilder.append(" VALUES (").append(valuesInsert).append(");");

    ResultSetReader reader = null;
    
    try {
      // The MERGE runs through the query helper with no parameters; a reader it returns is closed
      // at once, and errors from closing are ignored.
      reader = executeSimpleQuery(sqlBuilder.toString(), new QueryParameterCollection());
    } finally {
      if (reader != null) {
        try { reader.close(); } catch (Exception e) { }
      }
    }
  }
}
