/*
 * Serves the sys_tables metadata view. It has six fixed columns for catalog, schema, table name,
 * table type, description and updatability, followed by any custom columns. queryRows reads
 * catalog, schema and table-name filters from the statement and combines them. It asks the
 * connection for matching tables under each combination and turns each table into a row keyed by
 * column name. The index constants give each fixed column's position in the row.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysTablesView extends AbstractMetaTable {
   public static final int catalogIndex = 0;
   public static final int schemaIndex = 1;
   public static final int tableIndex = 2;
   public static final int tableTypeIndex = 3;
   public static final int descriptionIndex = 4;
   public static final int isUpdateableIndex = 5;

   public SysTablesView() throws Exception {
      super("sys_tables");
   }

   @Override
   public void initialize() throws Exception {
      this.columns = new ColumnInfo[6];
      this.columns[0] = this.createVarcharColumn(0, "CatalogName", 255);
      this.columns[1] = this.createVarcharColumn(1, "SchemaName", 255);
      this.columns[2] = this.createVarcharColumn(2, "TableName", 512);
      this.columns[3] = this.createVarcharColumn(3, "TableType", 512);
      this.columns[4] = this.createVarcharColumn(4, "Description", 512);
      this.columns[5] = this.createBooleanColumn(5, "IsUpdateable");
      super.initialize();
   }

   @Override
   protected DbOptions getDbOptions() {
      return DbOptions.CustomizedSysTables;
   }

   @Override
   public List<ResultRow> queryRows(IDataAccess access, SqlQueryStatement statement, QueryParameterCollection parameters) throws Exception {
      ConnectionContext connection = (ConnectionContext)((ConnectionWrapper)access).getConnection();
      // When the option is enabled, each of the three filters is read as a single value. Otherwise
      // getOrFilterValues may return several values per column.
      boolean singleFilter = CriteriaUtil.isEnabled((ExtendedDataConnection)connection, "Tables");
      String[] catalogs = singleFilter?new String[]{this.getFilterValue(statement, "CatalogName", parameters)}:this.getOrFilterValues(statement, "CatalogName", parameters);
      String[] schemas = singleFilter?new String[]{this.getFilterValue(statement, "SchemaName", parameters)}:this.getOrFilterValues(statement, "SchemaName", parameters);
      String[] tableNames = singleFilter?new String[]{this.getFilterValue(statement, "TableName", parameters)}:this.getOrFilterValues(statement, "TableName", parameters);
      // Table types are passed whole to every getTables call rather than combined with the other
      // filters.
      String[] tableTypes = this.getAllFilterValues(statement, "TableType", parameters);
      ConnectionFlags2 flags = new ConnectionFlags2();
      flags.useCache = connection.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
      flags.autoCommit = false;
      flags.scrollable = true;
      flags.forwardOnly = true;
      flags.readOnly = DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.SortTables, true);
      TableInfoList tables = new TableInfoList();
      // Each entry is read as a triple of catalog, schema and table name.
      List filters = this.cartesianProduct(catalogs, schemas, tableNames);

      for(int i = 0; i < filters.size(); ++i) {
         String[] filter = (String[])filters.get(i);

         try {
            tables.addAll(connection.getTables(filter[0], filter[1], filter[2], tableTypes, flags));
         } catch (Exception e) {
            // The exception is rethrown only when shouldIgnoreException returns true. Otherwise
            // that combination is skipped and the remaining ones still run.
            if(this.shouldIgnoreException(access, e)) {
               throw e;
            }
         }
      }

      // With no tables, an empty list is returned and custom columns are never loaded.
      if(tables.size() == 0) {
         return new ArrayList();
      } else {
         ArrayList rows = new ArrayList();
         CustomColumnDefinition[] customColumns = this.loadCustomColumns(access);
         ColumnInfo[] allColumns = this.appendColumns(this.columns, customColumns);
         // The same name-to-position map is passed to every row's AttributeMap.
         HashMap columnIndex = this.indexColumnsByName(allColumns);

         for(int i = 0; i < tables.size(); ++i) {
            TableInfo table = tables.getTableInfo(i);
            Vector values = new Vector(allColumns.length);
            // setSize pads the vector with nulls so that set by index works. The fixed columns
            // fill slots 0 to 5 and custom columns follow.
            values.setSize(allColumns.length);
            values.set(0, table.getCatalogName());
            values.set(1, table.getSchemaName());
            values.set(2, table.getTableName());
            values.set(3, table.getTableType());
            values.set(4, table.getRemark());
            // Stored as the string "true" or "false", not as a Boolean.
            values.set(5, isUpdateable(table, table.getTableType()));
            this.fillExtraValues(customColumns, values, table);
            rows.add(new ItemAdapter(new RowKey("", new AttributeMap(false, columnIndex, values, null)), true));
         }

         return rows;
      }
   }

   // Views default to not updateable unless the table info says otherwise.
   private static String isUpdateable(TableInfo table, String tableType) throws ConnectorException {
      if(StringUtils3.isNullOrEmpty(tableType)) {
         tableType = table.getTableType();
      }

      boolean updateable;
      if(StringUtils3.equalsIgnoreCase("VIEW", tableType)) {
         updateable = false;
      } else {
         updateable = true;
      }

      // The IsUpdateable extra-info entry is converted to a boolean, with the type-based default
      // as the fallback.
      return StringUtils3.toBoolean(table.getExtraInfo("IsUpdateable"), updateable)?"true":"false";
   }
}
