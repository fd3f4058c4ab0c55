/*
 * Adapts the generic JDBC data access layer to an embedded Apache Derby database. It builds and
 * parses jdbc:derby: URLs, loads the embedded driver, and answers catalog, schema, table, column,
 * index and procedure lookups, upper-casing names when the rebuild options say identifiers are
 * stored upper case. Statements pass through DerbyQueryRewriter, which turns INDEXOF into LOCATE
 * and LIMIT/OFFSET into offset-fetch before the driver builds SQL, while table renames are written
 * directly as RENAME TABLE. Values are adjusted in both directions: booleans are bound as 1/0,
 * timestamps are read with the GMT setting, and REAL is reported as FLOAT.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ReNameTableAction;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOffsetFetch;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class DerbyDataAccess extends JdbcDataAccess {

   /**
    * These are the class names of the embedded Derby connection and driver. EMBEDDED_DRIVER_CLASS
    * is the one createDriver loads and isDerbyDriver matches against.
    */
   public static final String EMBEDDED_CONNECTION_CLASS = "org.apache.derby.jdbc.EmbeddedConnection";
   public static final String EMBED_CONNECTION_CLASS    = "org.apache.derby.impl.jdbc.EmbedConnection";
   public static final String EMBEDDED_DRIVER_CLASS     = "org.apache.derby.jdbc.EmbeddedDriver";

   /**
    * parseConnectionProperties removes these prefixes, and buildConnectionString writes the same
    * prefix when it builds a URL.
    */
   private static final String[] URL_PREFIXES = {
      "jdbc:derby:"
   };
   public DerbyDataAccess(IDataConnection parent) {
      super(parent);
   }
   @Override
   public ParseSettings getSchemaModel() {
      // Starts from the base model and overrides a few flags. The result is also stored in the
      // capabilities field, so later reads of that field see these values.
      capabilities = super.getSchemaModel();

      capabilities.groupByColumns = new String[]{"file"};
      capabilities.explicitJoin = true;
      capabilities.caseSensitive = true;
      capabilities.enabled = false;  

      return capabilities;
   }
   @Override
   public String getDefaultSchema() {
      // A fixed schema name is returned without consulting the connection.
      return "APP";
   }
   @Override
   public CatalogInfo[] getCatalogs() throws Exception {
      // One fixed catalog is reported without asking the database. readTableCat and
      // readTableCatalog return the same name, so table and column metadata agree with it.
      ensureConnected();
      logMessage("Invoking getCatalogs()", 5);
      logMessage("Single Catalog:CData", 5);
      return new CatalogInfo[]{
         new CatalogInfo("CData", null)
      };
   }
   @Override
   public SchemaInfo[] getSchemas(String catalog) throws Exception {
      ensureConnected();
      logMessage(StringUtils3.format("Invoking getSchemas({0})", new String[]{catalog}), 5);

      // Schemas come from JDBC metadata filtered by the given catalog, with no schema pattern.
      DatabaseMetaData meta = jdbcConnection.getMetaData();
      ResultSet rs = meta.getSchemas(catalog, null);
      return readSchemas(new ResultSetReader(rs), catalog);
   }
   @Override
   public ColumnInfo[] getColumns(String catalog, String schema, String table, String pattern) throws Exception {
      // When identifiers are stored upper case, the table and schema are upper-cased before the
      // metadata lookup, so a request for orders searches for ORDERS.
      String _table = rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpper(table) : table;
      return super.getColumns(catalog, rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpper(schema) : schema, _table, null);
   }
   @Override
   public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
      // Applies the same upper-casing rule as getColumns to the table and schema.
      String _table = rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpper(table) : table;
      return super.getIndexes(catalog, rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpper(schema) : schema, _table);
   }   

   @Override
   public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String name) throws Exception {
      // The schema and procedure name follow the same upper-casing rule as tables.
      return super.getProcedureParameters(catalog, rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpper(schema) : schema, rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpper(name) : name);
   }  
   
   @Override
   public SpInfo[] getFunctions(String catalog, String schema, String name) throws Exception {
         // Functions are never listed; an empty array is returned without touching the connection,
         // and getFunctionParameters does the same.
         return new SpInfo[0];
   }
   @Override
   public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String name) throws Exception {      
      return new SpParameterInfo[0];
   }
   @Override
   public String modifyStatement(SqlStatement statement) throws Exception {
      // A table rename is written directly as RENAME TABLE old TO new from the two built table
      // names. Every other statement, including other ALTER TABLE actions, goes through the query
      // modifier and the driver's SQL builder.
      if(statement != null && statement instanceof SqlAlterTableStatement){
         SqlAlterTableStatement alterTableStatement = (SqlAlterTableStatement) statement;
        
         if(alterTableStatement.getAlterTableAction() instanceof ReNameTableAction){
            ReNameTableAction alterTableAction = (ReNameTableAction)alterTableStatement.getAlterTableAction();
            return StringUtils3.format("RENAME TABLE {0} TO {1}",
                                new String[]{buildTableName(alterTableStatement.getTable()),
                                buildTableName(alterTableAction.getNameToTable())});
         }
      }
      SqlParser parser = new SqlParser(statement);
      // When present, the modifier rewrites the parser's statement in place before buildSql reads
      // it.
      if (queryModifier != null){
         queryModifier.modify(parser);
      }
      return driver.buildSql(parser);      
   }
   
   /**
    * Clears the column data type alteration flag from a copy of the options before altering.
    */
   @Override
   public BatchResult writeResultSet(IResultSet rs, SqlTable table, WriteOptions opts) throws Exception {
      // Copying first leaves the caller's options untouched by the flag change below.
      opts = opts.copy();
      // The bit is cleared only when query flag 1 and delimiter bit 0x20 are both set. For
      // example, a delimiterChar of 0x25 becomes 0x05, and the other bits stay as they are.
      if (opts.hasQueryFlag(1) && opts.hasDelimiterFlag(0x20)) {
         opts.delimiterChar &= ~ 0x20;
         
         logWithModule(2, LogCategory.SCHEMA.withConnId(this.getConnectionId()),
               "The column data type alteration is disabled.", new Object[0]);
      }

      return super.writeResultSet(rs, table, opts);
  }



   @Override
   public void mergeTables(SqlTable sourceTbl, SqlTable targetTbl, WriteOptions options) throws Exception {
      // An unsupported server version fails with MergeNotSupportedException before any metadata is
      // read.
      if (!isServerVersionSupported()) {
         throw new MergeNotSupportedException(ErrorFactory4.formatMessage("The merge operation is not supported in {0} data base.", new Object[]{getDataAccessName()}));
      }
      // The target name parts are normalized and the table is rebuilt from them, so the column
      // lookup and the generated statement use the same identifier form.
      String targetTblName = normalizeIdentifier(targetTbl.getName());

      String catalog = normalizeIdentifier(targetTbl.getCatalog());
      String schema = normalizeIdentifier(targetTbl.getSchema());
      targetTbl = SqlTable.createBuilder(catalog, schema, targetTblName).build();

      ColumnInfo[] cols = getColumns(targetTbl.getCatalog(), targetTbl.getSchema(), targetTbl.getName(), null);

      // Column names keep metadata order, and keyCols holds the positions of key columns within
      // that order. For example, columns ID, NAME, CODE with ID and CODE as keys give keyCols [0,
      // 2].
      List<String> colNames = new ArrayList<String>();
      List<Integer> keyColIndexes = new ArrayList<Integer>();
      for (int i = 0, n = cols.length; i < n; i++) {
         ColumnInfo col = cols[i];
         colNames.add(col.getColumnName());
         if (ColumnUtils.isKeyColumn(col, options)) {
            keyColIndexes.add(i);
         }
      }

      // Converts the boxed index list into the int array that buildMergeStatement takes.
      int[] keyCols = new int[keyColIndexes.size()];
      for (int i = 0; i < keyCols.length; i++) {
         keyCols[i] = keyColIndexes.get(i);
      }

      String queryCmd = driver.buildMergeStatement(buildTableName(targetTbl), buildTableName(sourceTbl), colNames, keyCols);
      // The merge statement runs with no parameters.
      runQuery(new SQLQuery(new SqlParser(queryCmd, null, StatementType.UNKNOWN), 1), null, 0);
   }
   
   @Override
   public SqlTable createTempTableFrom(SqlTable sourceTable, SqlTable targetTable, boolean replaceExisting, WriteOptions writerOptions) throws Exception {
      // The target is normalized the same way as in mergeTables, so the returned table carries the
      // normalized name parts.
      String targetTblName = normalizeIdentifier(targetTable.getName());

      String catalog = normalizeIdentifier(targetTable.getCatalog());
      String schema = normalizeIdentifier(targetTable.getSchema());
      targetTable = SqlTable.createBuilder(catalog, schema, targetTblName).build();

      // dropTable swallows every failure, so replacing a table that does not exist yet still goes
      // on to the CREATE.
      if (replaceExisting) {
         dropTable(targetTable);
      }

      // WITH NO DATA copies only the source's column definitions, so the new table starts empty.
      String queryCmd = StringUtils3.format("CREATE TABLE {0} AS SELECT * FROM {1} WITH NO DATA", new String[]{buildTableName(targetTable), buildTableName(sourceTable)});

      runQuery(new SQLQuery(new SqlParser(queryCmd, null, StatementType.UNKNOWN), 1), null, 0);

      return targetTable;
   }

   @Override
   public String getDataAccessName() {
      return "Derby";
   }
   @Override
   protected DriverLoader createDriver(String connectionString, String driverName, HashMap<String, String> driverParams) throws Exception {
      // The embedded driver class is always loaded; the connection string, driver name and driver
      // parameters play no part.
      return DriverLoader.load(EMBEDDED_DRIVER_CLASS);
   }
   @Override
   protected DataAccessHelper createQueryModifier() {
      // The rewriter is built with aliased references off and schema translation on.
      return new DerbyQueryRewriter(this, false, true);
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
   protected String buildConnectionString(HashMap<String, String> connectionProperties) throws Exception {
      // database takes precedence, and datasource is read only when database is absent. An empty
      // database value therefore fails below without falling back to datasource.
      String database = connectionProperties.get("database");
      if (database == null) {
         database = connectionProperties.get("datasource");
      }
      if ((database == null) || (database.length() <= 0)) {
         throw new ConnectorException("Derby", "You must provide a value for the database to connect to.");
      }
      // A path that does not already exist is rejected. When mydb exists, database mydb yields
      // jdbc:derby:mydb.
      File file = new File(database);
      if (!file.exists()) {
         throw new ConnectorException("Derby", "The specified database could not be found: " + database + ".");
      }
      StringBuffer buff = new StringBuffer();
      buff.append("jdbc:derby:").append(database);
      return buff.toString();
   }
   @Override
   protected ColumnInfo readColumnInfo(ResultSetReader reader, List<String> keys, String catalog, String schem, String tableName) throws Exception {
      // Catalog, schema and table name fall back to the requested values when the row lacks them.
      // A missing DATA_TYPE reads as -99 and a missing COLUMN_SIZE as 2000.
      String tableCat      = reader.getString("TABLE_CAT", catalog);
      String tableSchem    = reader.getString("TABLE_SCHEM", schem);
      String theTableName  = reader.getString("TABLE_NAME", tableName);
      String columnName    = reader.getString("COLUMN_NAME");
      String dataTypeName  = reader.getString("TYPE_NAME");
      int dataType         = mapJdbcType(reader.getInt("DATA_TYPE", -99));
      // The same raw DATA_TYPE code, before mapJdbcType, feeds the isSearchable extended property stored
      // below.
      String searchable    = getBooleanTrueLiteral(reader.getInt("DATA_TYPE", -99), dataTypeName);
      int length           = reader.getInt("COLUMN_SIZE", 2000);
      // Extended properties form a flat list of alternating name and value entries.
      List extendedProperties = new ArrayList();
      extendedProperties.add("SystemDataType");
      extendedProperties.add(dataTypeName);
      // isLocalDateTimeType returns true for any name, so every column mapped to TIMESTAMP gets
      // IsLocalDateTime=true.
      if((dataType == Types.TIMESTAMP) && isLocalDateTimeType(dataTypeName)){
         extendedProperties.add("IsLocalDateTime");
         extendedProperties.add("true");  
      }
      extendedProperties.add("isSearchable");
      extendedProperties.add(searchable);      
      // Nullability comes from IS_NULLABLE when it parses as a boolean, and otherwise from
      // NULLABLE equalling columnNullable. A column is a key when its name is in keys, and
      // auto-increment defaults to false.
      return new ColumnInfo(
         reader.getInt("ORDINAL_POSITION"),
         tableCat, 
         tableSchem, 
         theTableName, 
         columnName,
         dataType,
         0,         
         length, 
         JdbcTypes.getSizeAdjusted(dataType, length),
         reader.getInt("DECIMAL_DIGITS"),
         reader.getBoolean("IS_GENERATEDCOLUMN"),
         true,
         false,
         StringUtils3.toBoolean(reader.getString("IS_NULLABLE"), reader.getInt("NULLABLE") == DatabaseMetaData.columnNullable),
         reader.getBoolean("ISREADONLY"),
         keys.contains(columnName),
         StringUtils3.toBoolean(reader.getString("IS_AUTOINCREMENT"), false), 
         reader.getString("REMARKS"),
         null, extendedProperties);
   }
   @Override
   protected String getIdentityValueSql(String catalog, String schema, String table, String column) throws Exception {
      // The identity value is taken as the column's current maximum. Column ID gives SELECT
      // MAX("ID") AS ID FROM the built table name; only the MAX argument is quoted.
      SqlTable sqlTable = SqlTable.createBuilder(catalog, schema, table).build();
      return StringUtils3.format("SELECT MAX(\"{0}\") AS {1} FROM {2}", new String[]{column, column, buildTableName(sqlTable)});
   }
   @Override
   protected int mapJdbcType(int jdbcType) {
      // REAL is reported as FLOAT, which matches the REAL entry in createDataTypeList whose
      // dataType is FLOAT. Every other code uses the base mapping.
      if(jdbcType == Types.REAL){
         return Types.FLOAT;
      }else{
         return super.mapJdbcType(jdbcType);
      }
   }
   @Override
   protected int normalizeType(int type) {
      // BOOLEAN is normalized to INTEGER, and convertValue writes booleans as 1 or 0 to fit that.
      switch (type) {
         case Types.BOOLEAN:
            type = Types.INTEGER;
            break;
      }
      return type;
   }
   @Override
   public Object convertValue(Object inVal, int columnType, int sqlType) throws Exception {
      // A Boolean bound to a BOOLEAN column becomes 1 for true and 0 for false.
      if ((columnType == Types.BOOLEAN) && (inVal instanceof Boolean)) {
         return ((Boolean) inVal).booleanValue() ? 1 : 0;
      }
      else if(sqlType == 66647){
         return inVal == null ? null : inVal.toString();
      }else
         return super.convertValue(inVal, columnType, sqlType);
   }
   @Override
   protected Object readResultValue(ResultSet rs, int columnIndex, int columnType) throws Exception {
      // TIMESTAMP columns are read through getTimestampValue with the storeGmtDateTime setting;
      // all other types use the base reader.
      if (columnType == java.sql.Types.TIMESTAMP) {
         return getTimestampValue(rs, columnIndex, storeGmtDateTime);
      }
      else {
         return super.readResultValue(rs, columnIndex, columnType);
      }
   }

   /**
    * Rewrites parsed statements before the driver builds SQL. INDEXOF calls are mapped both where
    * an expression is expected and where a select column is expected, and limit/offset becomes
    * offset-fetch.
    */
   class DerbyQueryRewriter extends DataAccessHelper {
      public DerbyQueryRewriter(JdbcDataAccess dataAccess, boolean allowAliasedReferences, boolean allowSchemaTranslation){
         super(dataAccess, allowAliasedReferences, allowSchemaTranslation);
      }
      @Override
      protected SqlExpression modifyExpression(SqlExpression expr) throws Exception {
         if ((expr instanceof SqlFormulaColumn)) {
            SqlFormulaColumn fCol = (SqlFormulaColumn) expr;
            if (StringUtils3.equalsIgnoreCase(fCol.getColumnName(), "INDEXOF")) {

               // LOCATE takes the arguments swapped and is 1-based, INDEXOF is 0-based

               SqlCollection colParameters = fCol.getParameters();
               // Swaps the first two parameters in one step, relying on set returning the element
               // it replaced.
               colParameters.set(0, colParameters.set(1, colParameters.get(0)));
               fCol = new SqlFormulaColumn("LOCATE", fCol.getAlias(), colParameters, fCol.hasAlias(), fCol.getOverClause());

               // Subtracting 1 turns LOCATE's 1-based result into a 0-based index. A match at
               // LOCATE position 3 gives 2, and LOCATE's 0 for no match gives -1.
               return new SqlOperationExpression(SqlOperationType.MINUS, fCol, new SqlValueExpression(SqlValueType.NUMBER, "1"));
            }
         }
         return super.modifyExpression(expr);
      }
      @Override
      protected SqlColumn modifyColumn(SqlColumn expr) throws Exception {
         if ((expr instanceof SqlFormulaColumn)) {
            SqlFormulaColumn fCol = (SqlFormulaColumn) expr;

            if (StringUtils3.equalsIgnoreCase(fCol.getColumnName(), "INDEXOF")) {

               // LOCATE takes the arguments swapped and is 1-based, INDEXOF is 0-based

               SqlCollection colParameters = fCol.getParameters();
               colParameters.set(0, colParameters.set(1, colParameters.get(0)));
               fCol = new SqlFormulaColumn("LOCATE", fCol.getAlias(), colParameters, fCol.hasAlias(), fCol.getOverClause());

               // This is the same rewrite as in modifyExpression, wrapped in SqlOperationColumn
               // because this position needs a SqlColumn.
               return new SqlOperationColumn(new SqlOperationExpression(SqlOperationType.MINUS, fCol, new SqlValueExpression(SqlValueType.NUMBER, "1")));
            }
         }
         return super.modifyColumn(expr);
      }

      /**
       * Derby does not support LIMIT/OFFSET, apply offset-fetch.
       * @return true if statement was rewritten
       */
      @Override
      protected boolean modifyScoped(SqlStatement stmt) throws Exception {
         if (stmt instanceof SqlQueryStatement) {
            SqlQueryStatement queryStmt = (SqlQueryStatement)stmt;
            // A missing offset becomes offset 0, and the limit becomes the fetch expression, null
            // when only an offset was given. LIMIT 10 alone gives offset 0 fetching 10, and OFFSET
            // 20 alone gives offset 20 with a null fetch expression.
            if(queryStmt.getLimitExpr() != null || queryStmt.getOffsetExpr() != null){
               SqlOffsetFetch offsetFetch = queryStmt.getOffsetExpr() == null ? new SqlOffsetFetch(new SqlValueExpression(new SqlValue(SqlValueType.NUMBER, "0")), false) : new SqlOffsetFetch(queryStmt.getOffsetExpr(), false);
               offsetFetch.setFetchExpr(queryStmt.getLimitExpr(), false, false);
               queryStmt.setOffsetFetch(offsetFetch);
               // Returning true after the rewrite skips the base class's scoped handling for this
               // statement.
               return true;
            }
         }
         return super.modifyScoped(stmt);
      }
   }
   /**
    * createTransferHandler supplies this writer, which overrides only the column size comparison.
    */
   class DerbyColumnChangeDetector extends CacheTableWriter {
      public DerbyColumnChangeDetector(JdbcDataAccess dataAccess, ILogger log){
         super(dataAccess, log, 1);
      }
      @Override
      protected int getSizeMismatch(ColumnInfo col, ColumnInfo otherCol, int bytesPerChar, TypeInfo2 typeInfo){
         // Returns 1 when col needs more room than otherCol of the same type, and 0 otherwise.
         // Differing types, and types other than binary and character, always give 0.
         int compareResult = 0;
         int dataType = col.getDataType();

         // Check for matching data types.
         if (dataType == otherCol.getDataType()){

            switch (dataType){
               case Types.BINARY:
               case Types.VARBINARY:
               case Types.LONGVARBINARY:
                  // Binary types are compared by precision.
                  if(col.getPrecision() > otherCol.getPrecision()){
                     compareResult = 1;
                  }
                  break;
               case Types.CHAR:
               case Types.VARCHAR:
               // -1 is returned as the column size in some cases.
               if(col.getColumnSize() != -1 && col.getColumnSize() > otherCol.getColumnSize()/bytesPerChar){                  
                  compareResult = 1;
               }
               break;               
            }
         }

         return compareResult;
      }
   
   }
   
   @Override
   protected boolean isLocalDateTimeType(String typeName) {
      // The type name is not examined.
      return true;
   }

   @Override
   protected Hashtable parseConnectionProperties(String connectionString) throws Exception {
      // After the prefix is removed, the text up to the first ';' is the database and the rest is
      // parsed as properties. jdbc:derby:mydb;create=true gives file=mydb plus create=true. Having
      // no ';', or a trailing ';' with nothing after it, leaves only file.
      connectionString = stripPrefix(connectionString, URL_PREFIXES);

      // the database path is followed by optional ';'-separated properties.
      int i = connectionString.indexOf(";");
      String database = null;
      Hashtable properties = null;
      if (i != -1) {
         if(i+1 < connectionString.length()){
            properties = CriteriaUtil.parseProperties(connectionString.substring(i+1));
         }
         database = connectionString.substring(0, i);
      }
      else {
         database = connectionString;
      }
      if (properties == null) {
         properties = new Hashtable();
      }
      // file is set last, so it replaces any file entry parsed from the properties.
      properties.put("file", database);
      return properties;
   }
   @Override
   protected AlterHelper createTransferHandler() {
      return new DerbyColumnChangeDetector(this, dataConnection.getLogger());
   }
   @Override
   protected TableInfo[] getTablesInternal(String catalog, String schema, String table, boolean tables) throws Exception {
      // Applies the same upper-casing rule as getColumns. The type filter asks for either TABLE or
      // VIEW, never both in one call.
      String _table = rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpper(table) : table;
      String _schema = rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpper(schema) : schema;
      return readTables(new ResultSetReader(jdbcConnection.getMetaData().getTables(catalog, _schema, _table, new String[]{tables ? "TABLE" : "VIEW"})), catalog, _schema, tables);
   }
   @Override
   public RebuildOptions createRebuildOptions() throws Exception {
      RebuildOptions options = super.createRebuildOptions();

      // Derby is by default UPPER, if found explicitly specified as LOWER then it is used
      String connectionValue = getConnectionProperty("storeslowercaseidentifiers");
      // When the property is absent, lowercase storage defaults to false and uppercase storage to
      // true.
      boolean v = StringUtils3.toBoolean(connectionValue, false);
      options.setStoresLowercaseIdentifiers(v);

      connectionValue = getConnectionProperty("storesuppercaseidentifiers");
      v = StringUtils3.toBoolean(connectionValue, true);
      options.setStoresUpperCaseIdentifiers(v);

      return options;
   }
   @Override
   protected Vector createDataTypeList() {
      // Builds the type descriptions handed to the base class. VARCHAR and CHAR each appear twice:
      // once as a bounded form up to 32672 that takes a length, and once as CLOB with supportsMax.
      // BINARY and VARBINARY both map to BLOB.
      Vector localTypeList = new Vector();
      /**
       * Description of VARCHAR of JDBC data type.
       */
      TypeInfo2 item1 = new TypeInfo2();
      item1.typeName = "VARCHAR";
      item1.dataType = Types.VARCHAR;
      item1.maxPrecision = 32672;
      item1.createFormat = "VARCHAR({0})";
      item1.createParams = "length";
      item1.providerType = "VARCHAR";
      item1.supportsMax = false;
      item1.useMaxSize = true;
      item1.defaultPrecision = null;
      item1.defaultScale = null;
      localTypeList.add(item1);

      TypeInfo2 item2 = new TypeInfo2();
      item2.typeName = "CLOB";
      item2.dataType = Types.VARCHAR;
      item2.maxPrecision = Integer.MAX_VALUE;
      item2.createFormat = "CLOB";
      item2.createParams = null;
      item2.providerType = "VARCHAR";
      item2.supportsMax = true;
      item2.useMaxSize = true;
      item2.defaultPrecision = null;
      item2.defaultScale = null;
      localTypeList.add(item2);

      /**
       * Description of CHAR of JDBC data type.
       */
      TypeInfo2 item3 = new TypeInfo2();
      item3.typeName = "CHAR";
      item3.dataType = Types.CHAR;
      item3.maxPrecision = 32672;
      item3.createFormat = "CHAR({0})";
      item3.createParams = "length";
      item3.providerType = "CHAR";
      item3.supportsMax = false;
      item3.useMaxSize = true;
      item3.defaultPrecision = null;
      item3.defaultScale = null;
      localTypeList.add(item3);

      TypeInfo2 item4 = new TypeInfo2();
      item4.typeName = "CLOB";
      // Only this entry sets baseDataType, to VARCHAR, while its dataType stays CHAR.
      item4.baseDataType = Types.VARCHAR;
      item4.dataType = Types.CHAR;
      item4.maxPrecision = Integer.MAX_VALUE;
      item4.createFormat = "CLOB";
      item4.createParams = null;
      item4.providerType = "CHAR";
      item4.supportsMax = true;
      item4.useMaxSize = true;
      item4.defaultPrecision = null;
      item4.defaultScale = null;
      localTypeList.add(item4);

      /**
       * Description of BOOLEAN of JDBC data type.
       */
      TypeInfo2 item5 = new TypeInfo2();
      item5.typeName = "BOOLEAN";
      item5.dataType = Types.BOOLEAN;
      item5.maxPrecision = 1;
      item5.createFormat = "BOOLEAN";
      item5.createParams = null;
      item5.providerType = "BIT";
      item5.supportsMax = true;
      item5.useMaxSize = true;
      item5.defaultPrecision = null;
      item5.defaultScale = null;
      localTypeList.add(item5);

      /**
       * Description of BLOB of JDBC data type.
       */
      TypeInfo2 item6 = new TypeInfo2();
      item6.typeName = "BLOB";
      item6.dataType = Types.BINARY;
      item6.maxPrecision = Integer.MAX_VALUE;
      item6.createFormat = "BLOB";
      item6.createParams = null;
      item6.providerType = "BINARY";
      item6.supportsMax = true;
      item6.useMaxSize = true;
      item6.defaultPrecision = null;
      item6.defaultScale = null;
      localTypeList.add(item6);

      TypeInfo2 item7 = new TypeInfo2();
      item7.typeName = "BLOB";
      item7.dataType = Types.VARBINARY;
      item7.maxPrecision = Integer.MAX_VALUE;
      item7.createFormat = "BLOB";
      item7.createParams = null;
      item7.providerType = "VARBINARY";
      item7.supportsMax = true;
      item7.useMaxSize = true;
      item7.defaultPrecision = null;
      item7.defaultScale = null;
      localTypeList.add(item7);

      
      /**
       * Description of BIGINT of JDBC data type.
       */
      TypeInfo2 item8 = new TypeInfo2();
      item8.typeName = "BIGINT";
      item8.dataType = Types.BIGINT;
      item8.maxPrecision = 19;
      item8.createFormat = "BIGINT";
      item8.createParams = null;
      item8.providerType = "BIGINT";
      item8.supportsMax = true;
      item8.useMaxSize = true;
      item8.defaultPrecision = null;
      item8.defaultScale = null;
      localTypeList.add(item8);

      /**
       * Description of INTEGER of JDBC data type.
       */
      TypeInfo2 item9 = new TypeInfo2();
      item9.typeName = "INTEGER";
      item9.dataType = Types.INTEGER;
      item9.maxPrecision = 10;
      item9.createFormat = "INTEGER";
      item9.createParams = null;
      item9.providerType = "INTEGER";
      item9.supportsMax = true;
      item9.useMaxSize = true;
      item9.defaultPrecision = null;
      item9.defaultScale = null;
      localTypeList.add(item9);

      /**
       * Description of SMALLINT of JDBC data type.
       */
      TypeInfo2 item10 = new TypeInfo2();
      item10.typeName = "SMALLINT";
      item10.dataType = Types.SMALLINT;
      item10.maxPrecision = 5;
      item10.createFormat = "SMALLINT";
      item10.createParams = null;
      item10.providerType = "SMALLINT";
      item10.supportsMax = true;
      item10.useMaxSize = true;
      item10.defaultPrecision = null;
      item10.defaultScale = null;
      localTypeList.add(item10);

      /**
       * Description of REAL of JDBC data type.
       */
      TypeInfo2 item11 = new TypeInfo2();
      item11.typeName = "REAL";
      item11.dataType = Types.FLOAT;
      item11.maxPrecision = 23;
      item11.createFormat = "REAL";
      item11.createParams = null;
      item11.providerType = "FLOAT";
      item11.supportsMax = true;
      item11.useMaxSize = true;
      item11.defaultPrecision = null;
      item11.defaultScale = null;
      localTypeList.add(item11);

      /**
       * Description of DOUBLE of JDBC data type.
       */
      TypeInfo2 item12 = new TypeInfo2();
      item12.typeName = "DOUBLE";
      item12.dataType = Types.DOUBLE;
      item12.maxPrecision = 52;
      item12.createFormat = "DOUBLE";
      item12.createParams = null;
      item12.providerType = "DOUBLE";
      item12.supportsMax = true;
      item12.useMaxSize = true;
      item12.defaultPrecision = null;
      item12.defaultScale = null;
      localTypeList.add(item12);

      /**
       * Description of DECIMAL of JDBC data type.
       */
      TypeInfo2 item13 = new TypeInfo2();
      item13.typeName = "DECIMAL";
      item13.dataType = Types.DECIMAL;
      item13.maxPrecision = 31;
      item13.createFormat = "DECIMAL({0}, {1})";
      item13.createParams = "precision, scale";
      item13.providerType = "DECIMAL";
      item13.supportsMax = true;
      item13.useMaxSize = false;
      // DECIMAL carries the only default precision and scale in this list, 31 and 0.
      item13.defaultPrecision = "31";
      item13.defaultScale = "0";
      localTypeList.add(item13);

      /**
       * Description of DATE of JDBC data type.
       */
      TypeInfo2 item14 = new TypeInfo2();
      item14.typeName = "DATE";
      item14.dataType = Types.DATE;
      item14.maxPrecision = 10;
      item14.createFormat = "DATE";
      item14.createParams = null;
      item14.providerType = "DATE";
      item14.supportsMax = true;
      item14.useMaxSize = true;
      item14.defaultPrecision = null;
      item14.defaultScale = null;
      localTypeList.add(item14);

      /**
       * Description of TIME of JDBC data type.
       */
      TypeInfo2 item15 = new TypeInfo2();
      item15.typeName = "TIME";
      item15.dataType = Types.TIME;
      item15.maxPrecision = 8;
      item15.createFormat = "TIME";
      item15.createParams = null;
      item15.providerType = "TIME";
      item15.supportsMax = true;
      item15.useMaxSize = true;
      item15.defaultPrecision = null;
      item15.defaultScale = null;
      localTypeList.add(item15);

      /**
       * Description of UUID of JDBC data type.
       */

      TypeInfo2 item16 = new TypeInfo2();
      // The length is already part of the type name here, and createParams is null.
      item16.typeName = "VARCHAR(36)";
      item16.dataType = 66647;
      item16.maxPrecision = 36;
      item16.createFormat = "VARCHAR({0})";
      item16.createParams = null;
      item16.providerType = "UUID";
      item16.supportsMax = false;
      item16.useMaxSize = false;
      item16.defaultPrecision = null;
      item16.defaultScale = null;
      localTypeList.add(item16);
      
      /**
       * Description of TIMESTAMP of JDBC data type.
       */
      TypeInfo2 item17 = new TypeInfo2();
      item17.typeName = "TIMESTAMP";
      item17.dataType = Types.TIMESTAMP;
      item17.maxPrecision = 29;
      item17.createFormat = "TIMESTAMP";
      item17.createParams = null;
      item17.providerType = "TIMESTAMP";
      item17.supportsMax = true;
      item17.useMaxSize = true;
      item17.defaultPrecision = null;
      item17.defaultScale = null;
      localTypeList.add(item17);
      return localTypeList;
   }
   
   /**
    * Drops the table and ignores any exception, whether it comes from a missing table or any other
    * cause.
    */
   private void dropTable(SqlTable table) throws Exception {
      String queryCmd = StringUtils3.format("DROP TABLE {0}", new String[]{buildTableName(table)});
      try {
         runQuery(new SQLQuery(SqlParser.Parse(queryCmd), 1), new QueryParameterCollection(), 0);
      }catch (Exception e) {
      }
   }
   
   /**
    * Checks whether the specified driver name denotes a Derby driver.
    * @param driverName - a name of the driver is used to connect to the DB
    * @return true if a derby driver is used
    */
   public static boolean isDerbyDriver(String driverName) {
      // For example, Derby Embedded and org.apache.derby.jdbc.EmbeddedDriver both match, ignoring
      // case, while org.apache.derby.jdbc.ClientDriver and an empty or null name do not.
      return !StringUtils.isEmpty(driverName) && (StringUtils3.startsWithIgnoreCase(driverName, "derby") || StringUtils3.startsWithIgnoreCase(driverName, EMBEDDED_DRIVER_CLASS));
   }
}
