/*
 * Adapts the base connector to Databricks by rewriting CREATE TABLE and ALTER TABLE ADD
 * statements, supplying the type list used to map column types, and generating the SQL that
 * applies rows staged in a temporary table to a final table. writeResultSet clears two alteration
 * flags on a copy of the write options before delegating to the base class. mergeInsertedRows
 * chooses between buildSyncSql and buildMergeSql from the write options and runs any MERGE before
 * any INSERT. These statements keep history rows: the MERGE marks matching active rows inactive
 * and sets their end value from the staged start value, and the INSERT then adds the staged rows.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterOptions;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Vector;

public class DatabricksDataAccess extends BaseConnector {

   /**
    * Driver class name; parseKeyProperties also accepts a properties string that contains this
    * name.
    */
   public static final String DRIVER_CLASS_NAME = "cdata.jdbc.databricks.DatabricksDriver";
   public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.databricks.DatabricksConnection";

   public DatabricksDataAccess(IDataConnection connection) {
      super(connection);
   }

   @Override
   protected void openConnection(boolean fileModified) throws Exception {
      // Passes straight to the base implementation with the same fileModified flag, so opening
      // adds no Databricks-specific steps.
      super.openConnection(fileModified);
   }

   @Override
   public ParseSettings getSchemaModel() {
      // The result is stored in the inherited capabilities field before ignoreCase is set, so
      // anything reading capabilities later sees case-insensitive matching, not only this caller.
      capabilities = super.getSchemaModel();
      capabilities.ignoreCase = true;
      return capabilities;
   }

   @Override
   protected boolean isLocalDateTimeType(String typeName) {
      // Reports no type name as a local date-time type, whatever string is passed.
      return false;
   }

   @Override
   public String modifyStatement(SqlStatement stmt) throws Exception {
      // For CREATE TABLE, a TEMP or TEMPORARY table type (any case) is blanked, so the statement
      // is rebuilt as a plain CREATE TABLE.
      if (stmt instanceof SqlCreateTableStatement) {
         SqlCreateTableStatement ct = (SqlCreateTableStatement) stmt;
         String tableType = ct.getTableType();
         if (StringUtils3.equalsIgnoreCase(tableType, "TEMP") || StringUtils3.equalsIgnoreCase(tableType, "TEMPORARY")) {
            ct.setTableType("");
         }

         SqlParser parser = new SqlParser(stmt);
         // queryModifier is optional; with null the parser is built but nothing modifies it.
         if (queryModifier != null) {
            queryModifier.modify(parser);
         }

         // The dialect is given the statement's table before the builder is created from it, and
         // the builder uses the same rebuildOptions as the dialect.
         SqliteRebuildDialect dialect = new SqliteRebuildDialect(rebuildOptions);
         dialect.setTable(stmt.getTable());
         SqlBuilder builder = SqlBuilder.createBuilder(dialect);
         builder.setBuildOptions(rebuildOptions);
         return builder.build(stmt);
      } else if (stmt instanceof SqlAlterTableStatement) {
         SqlAlterTableStatement alter = (SqlAlterTableStatement) stmt;
         // Only ADD_COLUMN alters are rewritten; other ALTER actions, and an ADD_COLUMN whose text
         // has no " ADD " after index 0, fall through to the base class.
         if (alter.getAlterTableAction().getAlterOption() == SqlAlterOptions.ADD_COLUMN) {
            String statement = stmt.toString();
            // The upper-cased copy is used only to find " ADD " regardless of case; the returned
            // text is cut from the original, so identifier case is kept.
            String statementU = statement.toUpperCase();
            if (statementU.indexOf(" ADD ") > 0) {
               int i = statementU.indexOf(" ADD ");
               // Wraps everything after " ADD " in COLUMN ( ... ). Example: "ALTER TABLE t ADD c
               // INT" has " ADD " at index 13, so the cut is at 18, giving "ALTER TABLE t ADD
               // COLUMN (c INT)".
               return statement.substring(0, i + 5) + "COLUMN (" + statement.substring(i + 5) + ")";
            }
         }
      }
      return super.modifyStatement(stmt);
   }

   @Override
   public SqlTable createTempKeyTable(SqlTable table, String keyColumnName, ArrayList<String> keyList) throws Exception {
      // create a new temp table name for delete keys
      String dName = "t_temp_delete_" + generateTempName(table.getCatalog(), table.getSchema(), table.getName());

      SqlTable deleteTable = SqlTable.createBuilder( table.getCatalog(), table.getSchema(), dName).build();
      // Any leftover table with the same name is dropped first so that createTempTable starts from
      // an empty table holding only the key column.
      dropTable(deleteTable, true);

      createTempTable(deleteTable, keyColumnName, null, false);

      return deleteTable;
   }

   @Override
   public String buildUpdateFromSql(SqlTable table, String columnName, String srcTableName, ArrayList<String> keyList) throws Exception {
      StringBuilder srcKeySelect = new StringBuilder();
      StringBuilder keyWhere = new StringBuilder();
      // Builds the key list for the subquery's SELECT and the matching D.key = S.key conditions
      // side by side, with separators only between items. For keys Id and Region: select "Id,
      // Region", where "D.Id = S.Id AND D.Region = S.Region".
      for (int i = 0; i < keyList.size(); i++) {
         String keyName = keyList.get(i);
         if (i > 0) {
            srcKeySelect.append(", ");
            keyWhere.append(" AND ");
         }
         srcKeySelect.append(keyName);
         keyWhere.append("D.").append(keyName).append(" = S.").append(keyName);
      }

      // The value assigned to the column is boolean true, converted through convertValue with
      // Types.BOOLEAN so it is rendered as this connector formats booleans.
      Object jdbcDateFalse = this.convertValue(true, Types.BOOLEAN, 0);
      // Updates only target rows that have a row with equal key values in the source table, using
      // aliases D for the target and S for the source.
      return "UPDATE " + buildTableName(table) + " AS D SET " + columnName + " = " + jdbcDateFalse + " WHERE EXISTS (SELECT "
              + srcKeySelect.toString() + " FROM " + srcTableName + " AS S WHERE " + keyWhere + ")";
   }

   public static boolean parseKeyProperties(String keyPropertiesString) {
      // Null or empty input is never a match; otherwise the check is a case-insensitive substring
      // search, so any text containing "databricks" is accepted.
      if (StringUtils3.isNullOrEmpty(keyPropertiesString))
         return false;

      return StringUtils3.containsIgnoreCase(keyPropertiesString, "databricks")
            || StringUtils3.containsIgnoreCase(keyPropertiesString, "cdata.jdbc.databricks.DatabricksDriver");
   }

   @Override
   public void mergeInsertedRows(SqlTable insertTable, SqlTable finalTable, WriteOptions writeOptions) throws Exception {

      // Catalog, schema and name of both tables are normalized before the statements are built, so
      // the generated SQL uses normalized identifiers rather than the caller's raw names.
      String finalName = normalizeIdentifier(finalTable.getName());
      SqlTable finalTable2 = SqlTable.createBuilder(normalizeIdentifier(finalTable.getCatalog()), normalizeIdentifier(finalTable.getSchema()),
            finalName).build();

      String tempName = normalizeIdentifier(insertTable.getName());
      SqlTable tempTable = SqlTable.createBuilder(normalizeIdentifier(insertTable.getCatalog()), normalizeIdentifier(insertTable.getSchema()),
            tempName).build();

      String[] columnNames = writeOptions.columnNames;
      String msg = "";

      // The compressed-and-ignoreCase path uses buildSyncSql, which keeps only the newest staged
      // row per key; the other paths use buildMergeSql on all staged rows.
      if (writeOptions.compressed && writeOptions.ignoreCase) {
         String sql = buildSyncSql(finalTable2, tempTable, columnNames, false);
         SQLQuery detailQuery = new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1);
         // The MERGE runs first, so it closes only rows already in the final table; the staged
         // rows inserted next are not yet there to be matched.
         runQuery(detailQuery, null, 0);

         sql = buildSyncSql(finalTable2, tempTable, columnNames, true);
         detailQuery = new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1);
         runQuery(detailQuery, null, 0);
      } else if (writeOptions.hasQueryFlag(4)) {
         String sql = buildMergeSql(finalTable2, tempTable, columnNames, false);
         SQLQuery detailQuery = new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1);
         runQuery(detailQuery, null, 0);
      } else {
         String sql = buildMergeSql(finalTable2, tempTable, columnNames, false);
         SQLQuery detailQuery = new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1);
         runQuery(detailQuery, null, 0);

         sql = buildMergeSql(finalTable2, tempTable, columnNames, true);
         detailQuery = new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1);
         runQuery(detailQuery, null, 0);
      }
   }

   @Override
   public String getDataAccessName() {
      return "CDATADatabricksDataAccess";
   }

   @Override
   protected Vector createDataTypeList() throws SQLException {
      // Entry order is the order callers see in the returned Vector; several entries share a
      // create format, such as both BINARY entries, which differ only in dataType and
      // providerType.
      Vector typeList = new Vector();

      TypeInfo2 stringType = new TypeInfo2();
      stringType.typeName = "VARCHAR";
      // This entry sets only dataType, to VARCHAR, whereas the STRING entry below also sets baseDataType VARCHAR
      // and uses dataType CHAR.
      stringType.dataType = Types.VARCHAR;
      // maxPrecision Integer.MAX_VALUE with useMaxSize true lets string columns take any length,
      // and supportsMax false means no MAX size keyword is offered.
      stringType.maxPrecision = Integer.MAX_VALUE;
      stringType.createFormat = "VARCHAR";
      stringType.createParams = "length";
      stringType.providerType = "VARCHAR";
      stringType.supportsMax = false;
      stringType.useMaxSize = true;
      stringType.defaultPrecision = null;
      stringType.defaultScale = null;
      typeList.add(stringType);

      stringType = new TypeInfo2();
      stringType.typeName = "STRING";
      stringType.baseDataType = Types.VARCHAR;
      stringType.dataType = Types.CHAR;
      stringType.maxPrecision = Integer.MAX_VALUE;
      stringType.createFormat = "CHAR";
      stringType.createParams = "length";
      stringType.providerType = "CHAR";
      stringType.supportsMax = false;
      stringType.useMaxSize = true;
      stringType.defaultPrecision = null;
      stringType.defaultScale = null;
      typeList.add(stringType);

      TypeInfo2 boolType = new TypeInfo2();
      // Boolean columns are described as BIT with precision 1 and Types.BOOLEAN.
      boolType.typeName = "BIT";
      boolType.dataType = Types.BOOLEAN;
      boolType.maxPrecision = 1;
      boolType.createFormat = "BIT";
      boolType.createParams = null;
      boolType.providerType = "BIT";
      boolType.supportsMax = true;
      boolType.useMaxSize = true;
      boolType.defaultPrecision = null;
      boolType.defaultScale = null;
      typeList.add(boolType);

      TypeInfo2 binaryType = new TypeInfo2();
      binaryType.typeName = "BINARY";
      binaryType.dataType = Types.BINARY;
      binaryType.maxPrecision = Integer.MAX_VALUE;
      binaryType.createFormat = "BINARY";
      binaryType.createParams = null;
      binaryType.providerType = "BINARY";
      binaryType.supportsMax = true;
      binaryType.useMaxSize = true;
      binaryType.defaultPrecision = null;
      binaryType.defaultScale = null;
      typeList.add(binaryType);

      // A second BINARY entry maps Types.VARBINARY onto the same BINARY create format, so both
      // binary kinds create BINARY columns.
      binaryType = new TypeInfo2();
      binaryType.typeName = "BINARY";
      binaryType.dataType = Types.VARBINARY;
      binaryType.maxPrecision = Integer.MAX_VALUE;
      binaryType.createFormat = "BINARY";
      binaryType.createParams = null;
      binaryType.providerType = "VARBINARY";
      binaryType.supportsMax = true;
      binaryType.useMaxSize = true;
      binaryType.defaultPrecision = null;
      binaryType.defaultScale = null;
      typeList.add(binaryType);

      TypeInfo2 intType = new TypeInfo2();
      intType.typeName = "BIGINT";
      intType.dataType = Types.BIGINT;
      // maxPrecision is the decimal digit count of each integer type: 19 for BIGINT, 10 for
      // INTEGER and 5 for SMALLINT.
      intType.maxPrecision = 19;
      intType.createFormat = "BIGINT";
      intType.createParams = null;
      intType.providerType = "BIGINT";
      intType.supportsMax = true;
      intType.useMaxSize = true;
      intType.defaultPrecision = null;
      intType.defaultScale = null;
      typeList.add(intType);

      intType = new TypeInfo2();
      intType.typeName = "INTEGER";
      intType.dataType = Types.INTEGER;
      intType.maxPrecision = 10;
      intType.createFormat = "INTEGER";
      intType.createParams = null;
      intType.providerType = "INTEGER";
      intType.supportsMax = true;
      intType.useMaxSize = true;
      intType.defaultPrecision = null;
      intType.defaultScale = null;
      typeList.add(intType);

      intType = new TypeInfo2();
      intType.typeName = "SMALLINT";
      intType.dataType = Types.SMALLINT;
      intType.maxPrecision = 5;
      intType.createFormat = "SMALLINT";
      intType.createParams = null;
      intType.providerType = "SMALLINT";
      intType.supportsMax = true;
      intType.useMaxSize = true;
      intType.defaultPrecision = null;
      intType.defaultScale = null;
      typeList.add(intType);

      TypeInfo2 floatType = new TypeInfo2();
      floatType.typeName = "FLOAT";
      floatType.dataType = Types.FLOAT;
      floatType.maxPrecision = 24;
      floatType.createFormat = "FLOAT";
      floatType.createParams = null;
      floatType.providerType = "FLOAT";
      floatType.supportsMax = true;
      floatType.useMaxSize = true;
      floatType.defaultPrecision = null;
      floatType.defaultScale = null;
      typeList.add(floatType);

      floatType = new TypeInfo2();
      floatType.typeName = "DOUBLE";
      floatType.dataType = Types.DOUBLE;
      floatType.maxPrecision = 53;
      floatType.createFormat = "DOUBLE";
      floatType.createParams = null;
      floatType.providerType = "DOUBLE";
      floatType.supportsMax = true;
      floatType.useMaxSize = true;
      floatType.defaultPrecision = null;
      floatType.defaultScale = null;
      typeList.add(floatType);

      floatType = new TypeInfo2();
      floatType.typeName = "DECIMAL";
      floatType.dataType = Types.DECIMAL;
      floatType.maxPrecision = 38;
      // createParams names what fills {0} and {1}: precision then scale; with none given the
      // defaults produce DECIMAL(38,0).
      floatType.createFormat = "DECIMAL({0},{1})";
      floatType.createParams = "precision, scale";
      floatType.providerType = "DECIMAL";
      floatType.supportsMax = true;
      // Unlike the other entries, DECIMAL sets useMaxSize false.
      floatType.useMaxSize = false;
      floatType.defaultPrecision = "38";
      floatType.defaultScale = "0";
      typeList.add(floatType);

      TypeInfo2 dateType = new TypeInfo2();
      dateType.typeName = "DATE";
      dateType.dataType = Types.DATE;
      dateType.maxPrecision = 3;
      dateType.createFormat = "DATE";
      dateType.createParams = null;
      dateType.providerType = "DATE";
      dateType.supportsMax = true;
      dateType.useMaxSize = true;
      dateType.defaultPrecision = null;
      dateType.defaultScale = null;
      typeList.add(dateType);

      dateType = new TypeInfo2();
      dateType.typeName = "TIME";
      dateType.dataType = Types.TIME;
      dateType.maxPrecision = 5;
      dateType.createFormat = "TIME";
      dateType.createParams = null;
      dateType.providerType = "TIME";
      dateType.supportsMax = true;
      dateType.useMaxSize = true;
      dateType.defaultPrecision = null;
      dateType.defaultScale = null;
      typeList.add(dateType);

      dateType = new TypeInfo2();
      dateType.typeName = "TIMESTAMP";
      // dataType here is a bare numeric code rather than a Types constant, while baseDataType
      // carries Types.TIMESTAMP and providerType is TIMESTAMP_TZ.
      dateType.dataType = 132184;
      dateType.baseDataType = Types.TIMESTAMP;
      dateType.maxPrecision = 8;
      dateType.createFormat = "TIMESTAMP";
      dateType.createParams = null;
      dateType.providerType = "TIMESTAMP_TZ";
      dateType.supportsMax = true;
      dateType.useMaxSize = true;
      dateType.defaultPrecision = null;
      dateType.defaultScale = null;
      typeList.add(dateType);


      TypeInfo2 uuidType = new TypeInfo2();
      uuidType.typeName = "UUID";
      // Like TIMESTAMP, dataType is a bare numeric code; UUID sets neither supportsMax nor
      // useMaxSize and has no baseDataType.
      uuidType.dataType = 66647;
      uuidType.maxPrecision = 16;
      uuidType.createFormat = "UUID";
      uuidType.createParams = null;
      uuidType.providerType = "UUID";
      uuidType.supportsMax = false;
      uuidType.useMaxSize = false;
      uuidType.defaultPrecision = null;
      uuidType.defaultScale = null;
      typeList.add(uuidType);

      return typeList;
   }

   @Override
   public BatchResult writeResultSet(IResultSet srcResultSet, SqlTable table, WriteOptions options) throws Exception {
      // Databricks doesn't allow data type change and column size change using ALTER TABLE.
      // Disable the flag.
      WriteOptions options2 = options.copy();
      // The flags are cleared on the copy only, and only when query flag 1 is set; without it both
      // alterations stay enabled.
      if (options2.hasQueryFlag(1)) {
         if (options2.hasDelimiterFlag(32)) {
            // -33 is the bitwise complement of 32, so this clears bit 32 and keeps every other
            // bit: 48 becomes 16.
            options2.delimiterChar &= -33;
            logWithModule(2, LogCategory.SCHEMA.withConnId(getDisplayName()), "The column data type alteration is disabled.", new Object[0]);
         }

         if (options2.hasDelimiterFlag(16)) {
            // -17 is the complement of 16, clearing bit 16: 16 becomes 0.
            options2.delimiterChar &= -17;
            logWithModule(2, LogCategory.SCHEMA.withConnId(getDisplayName()), "The column size alteration is disabled.", new Object[0]);
         }
      }
      // This check and assignment act on the caller's options, not on the copy passed to the base
      // class below.
      if (options.lineNumber == 0) {
         if (options.columnNames != null && options.columnNames.length > 0) {
            options.lineNumber = 1;
		 }
      }
      return super.writeResultSet(srcResultSet, table, options2);
   }

   protected String buildMergeSql(SqlTable tName1, SqlTable tName2, String[] columnNameArray, boolean isInsert) throws Exception {
      // Both names are truncated to maxNameLength before quoting, so the SQL refers to the
      // truncated table names.
      SqlTable table1 = truncateTableForLength(tName1, maxNameLength);
      SqlTable table2 = truncateTableForLength(tName2, maxNameLength);

      String tableName1 = buildTableName(table1);
      String tableName2 = buildTableName(table2);
      if (isInsert) {
         // SELECT * relies on the staged table having the same columns in the same order as the
         // final table, since no column list is given.
         return "INSERT INTO " + tableName1 + " SELECT * FROM " + tableName2;
      } else {
         StringBuilder buffer = new StringBuilder();
         // The ON clause matches each listed column between final table A and staged table B, and
         // also requires A's row to be active; matched rows are marked inactive and their end
         // value is set to B's start value.
         buffer.append("MERGE INTO ").append(tableName1).append(" AS A USING ").append(tableName2).append(" AS B ON (");

         for (int i = 0; i < columnNameArray.length; ++i) {
            if (i != 0) {
               buffer.append(" AND ");
            }

            buffer.append("A.").append(this.quoteName(columnNameArray[i])).append(" = ").append("B.").append(this.quoteName(columnNameArray[i]));
         }

         buffer.append(" AND A.").append(this.quoteName("_cdatasync_active")).append(" = true");
         buffer.append(") WHEN MATCHED THEN UPDATE SET A.").append(this.quoteName("_cdatasync_active"));
         buffer.append(" = False, A.").append(this.quoteName("_cdatasync_end")).append(" = B.").append(this.quoteName("_cdatasync_start"));
         buffer.append(";");
         return buffer.toString();
      }
   }

   protected String buildSyncSql(SqlTable finalTableName, SqlTable tempTableName, String[] columnNameArray, boolean isInsert) throws Exception {
      SqlTable tName = finalTableName;
      SqlTable cName = tempTableName;

      // Columns are read from the final table using its untruncated names; their order sets both
      // the INSERT column list and the SELECT list.
      ColumnInfo[] ci = this.getColumns(tName.getCatalog(), tName.getSchema(), tName.getName(), null);
      tName = truncateTableForLength(tName, maxNameLength);
      cName = truncateTableForLength(cName, maxNameLength);

      String tableName1 = buildTableName(tName);
      String tableName2 = buildTableName(cName);
      StringBuilder buffer = new StringBuilder();
      if (isInsert) {
         // INSERT INTO target (Id, Salary, Department) SELECT `A`.`Id`, `A`.`Salary`, `A`.`Department` FROM _NEW AS `A` INNER JOIN (SELECT `Id`, max(`_cdatasync_start`) AS `T` FROM _NEW GROUP BY `Id`) AS `B` ON `A`.`Id` = `B`.`Id` AND `A`.`_cdatasync_start` = `B`.`T`
         buffer.append("INSERT INTO " + tableName1 + " (");

         // Column names are separated by commas, and the last one closes the list with ")"; an
         // empty column list would leave the parenthesis open.
         for(int i = 0; i < ci.length; ++i) {
            buffer.append(this.quoteName(ci[i].getColumnName()));
            if (i != ci.length - 1) {
               buffer.append(", ");
            } else {
               buffer.append(")");
            }
         }

         buffer.append(" SELECT ");

         for(int i = 0; i < ci.length; ++i) {
            buffer.append("`A`.");
            buffer.append(this.quoteName(ci[i].getColumnName()));
            if (i != ci.length - 1) {
               buffer.append(", ");
            }
         }

         buffer.append(" FROM " + tableName2 + " AS `A` ");
         buffer.append("INNER JOIN (SELECT ");
         String[] keyNames = columnNameArray;
         int keyCount = columnNameArray.length;

         // Each key is followed by ", " so the MAX expression comes next in the same SELECT list.
         for(int k = 0; k < keyCount; ++k) {
            String q = keyNames[k];
            buffer.append(this.quoteName(q)).append(", ");
         }

         // For each key group, the subquery finds the largest staged start value as T. Example:
         // staged rows for Id 1 with start values 10 and 20 give T = 20, so only the row with 20
         // passes the join below.
         buffer.append("max(" + this.quoteName("_cdatasync_start") + ") AS `T` FROM " + tableName2 + " GROUP BY ");

         for(int i = 0; i < columnNameArray.length; ++i) {
            if (i != 0) {
               buffer.append(", ");
            }

            buffer.append(this.quoteName(columnNameArray[i]));
         }

         buffer.append(") AS `B` ");
         buffer.append("ON ");

         for(int i = 0; i < columnNameArray.length; ++i) {
            if (i != 0) {
               // Join conditions here are separated by AND, as in the example
               // above.
               buffer.append(" AND ");
            }

            buffer.append("`A`.").append(this.quoteName(columnNameArray[i])).append(" = ").append("`B`.").append(this.quoteName(columnNameArray[i]));
         }

         // This extra join condition keeps only staged rows whose start value equals their group's
         // maximum.
         buffer.append(" AND `A`.").append(this.quoteName("_cdatasync_start")).append(" = `B`.`T`");
         return buffer.toString();
      } else {
         // MERGE INTO table1 AS A USING (SELECT `A`.`Id`, `A`.`Salary`, `A`.`Department` FROM table2 AS `A`
         //  INNER JOIN (SELECT `Id`, MAX(`_cdatasync_start`) AS `T` FROM table2 GROUP BY `Id`) AS `B` ON `A`.`Id` = `B`.`Id`
         //  WHERE `A`.`_cdatasync_start` = `B`.`T`) AS `C` ON (`A`.`Id` = `C`.`Id` AND `A`.`_cdatasync_active` = true)
         // WHEN MATCHED THEN UPDATE SET `A`.`_cdatasync_active` = False, `A`.`_cdatasync_end` = `C`.`_cdatasync_start`;
         buffer.append("MERGE INTO ").append(tableName1).append(" AS A USING ").append("(SELECT ");

         // The USING subquery takes the final table's column list from the staged table A, so the
         // staged table needs columns with the same names.
         for(int i = 0; i < ci.length; ++i) {
            buffer.append("`A`.");
            buffer.append(this.quoteName(ci[i].getColumnName()));
            if (i != ci.length - 1) {
               buffer.append(", ");
            }
         }

         buffer.append(" FROM ").append(tableName2).append(" AS `A`");
         buffer.append(" INNER JOIN (SELECT ");
         String[] groupKeys = columnNameArray;
         int groupKeyCount = columnNameArray.length;

         for(int k = 0; k < groupKeyCount; ++k) {
            String q = groupKeys[k];
            buffer.append(this.quoteName(q)).append(", ");
         }

         // Unlike the other names, this MAX column is written with literal backticks instead of
         // quoteName.
         buffer.append(" MAX(`_cdatasync_start`) AS `T` FROM ");
         buffer.append(tableName2).append(" GROUP BY ");

         for(int i = 0; i < columnNameArray.length; ++i) {
            if (i != 0) {
               buffer.append(", ");
            }

            buffer.append(this.quoteName(columnNameArray[i]));
         }

         buffer.append(") AS `B` ON ");

         for(int i = 0; i < columnNameArray.length; ++i) {
            if (i != 0) {
               buffer.append(" AND ");
            }

            buffer.append("`A`.").append(this.quoteName(columnNameArray[i])).append(" = ").append("`B`.").append(this.quoteName(columnNameArray[i]));
         }

         // The WHERE filters the staged rows to the newest per key before they are aliased as C
         // for the outer match.
         buffer.append(" WHERE `A`.`_cdatasync_start` = `B`.`T`)");
         buffer.append(" AS `C` ON (");
         String[] matchKeys = columnNameArray;
         int matchKeyCount = columnNameArray.length;

         // Each key condition ends with " AND ", which the active-row condition that follows
         // completes.
         for(int k = 0; k < matchKeyCount; ++k) {
            String q = matchKeys[k];
            buffer.append("`A`.").append(this.quoteName(q)).append(" = ").append("`C`.").append(this.quoteName(q)).append(" AND ");
         }

         buffer.append("`A`.").append(this.quoteName("_cdatasync_active")).append(" = true");
         // Rows in A that match C's keys and are still active are closed by setting active to
         // False and end to C's start value; staged rows are not inserted here.
         buffer.append(") WHEN MATCHED THEN UPDATE SET `A`.").append(this.quoteName("_cdatasync_active"));
         buffer.append(" = False, `A`.").append(this.quoteName("_cdatasync_end")).append(" = `C`.").append(this.quoteName("_cdatasync_start"));
         buffer.append(";");
         return buffer.toString();
      }
   }

}
