/*
 * Metadata table sys_schema_files, listing each table that reports a Location, with its catalog,
 * schema, name, type and location as five varchar columns. initialize builds the column array and
 * then calls the base initialize. queryRows takes the CatalogName, SchemaName and Name filters
 * from the query and lists tables from the connection using them. It emits one row for each table
 * whose Location is non-empty. The index constants tie the column array to the position of each
 * value in a row.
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

class SysSchemaFilesTable extends AbstractMetaTable {

  /**
   * These index both the columns array and each row's field vector, so the two must stay aligned.
   */
  public static final int CATALOG_COLUMN = 0;
  public static final int SCHEMA_COLUMN = 1;
  public static final int NAME_COLUMN = 2;
  public static final int TYPE_COLUMN = 3;
  public static final int LOCATION_COLUMN = 4;

  public SysSchemaFilesTable() throws Exception {
    super("sys_schema_files");
  }

  @Override
  public void initialize() throws Exception {
    columns = new ColumnInfo[5];

    columns[CATALOG_COLUMN] = createVarcharColumn(this.CATALOG_COLUMN, "CatalogName", 255);
    columns[SCHEMA_COLUMN] = createVarcharColumn(this.SCHEMA_COLUMN, "SchemaName", 255);
    columns[NAME_COLUMN] = createVarcharColumn(this.NAME_COLUMN, "Name", 255);
    columns[TYPE_COLUMN] = createVarcharColumn(this.TYPE_COLUMN, "Type", 255);
    // Location allows 2000 characters; the other columns allow 255.
    columns[LOCATION_COLUMN] = createVarcharColumn(this.LOCATION_COLUMN, "Location", 2000);

    super.initialize();
  }

  @Override
  public List<ResultRow> queryRows(IDataAccess access, SqlQueryStatement query, QueryParameterCollection params)
    throws Exception {
    // Assumes the data access is a ConnectionWrapper around a ConnectionContext; anything else
    // fails with a ClassCastException.
    ConnectionContext connection = (ConnectionContext) ((ConnectionWrapper) access).getConnection();

    String catalogFilter = getFilterValue(query, "CatalogName", params);
    String schemaFilter = getFilterValue(query, "SchemaName", params);
    String nameFilter = getFilterValue(query, "Name", params);

    ConnectionFlags2 connectionConfig = new ConnectionFlags2();
    // useCache follows the connection's ExpandCatalogSchemas option, and readOnly follows the
    // global SortTables setting; both are true when unset.
    connectionConfig.useCache = connection.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
    connectionConfig.autoCommit = false;
    connectionConfig.scrollable = true;
    connectionConfig.forwardOnly = true;
    connectionConfig.readOnly = DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.SortTables, true);

    TableInfo[] tables;
    try {
      tables = connection.listTables(catalogFilter, schemaFilter, nameFilter, null, connectionConfig);
    } catch (Exception e) {
      // Any listing failure is wrapped in a ConnectorException with an empty code.
      throw new ConnectorException("", StringUtils3.getErrorMessage(e), e);
    }
    // A null listing produces an empty result rather than an error.
    if (tables == null) {
      return new ArrayList();
    }

    List rows = new ArrayList();

    ColumnInfo[] requestedColumns = appendColumns(columns, null);

    HashMap attributes = indexColumnsByName(requestedColumns);

    for (int i = 0; i < tables.length; i++) {
      TableInfo schemaTableInfo = tables[i];

      String fileLocation = schemaTableInfo.getExtraInfo("Location");
      // A table with no Location extra info yields no row.
      if (!StringUtils3.isNullOrEmpty(fileLocation)) {

        Vector vFields = new Vector(requestedColumns.length);
        // setSize pre-fills the vector with nulls; Vector.set needs an index below the size, so
        // without this the sets below would throw.
        vFields.setSize(requestedColumns.length);
        vFields.set(this.CATALOG_COLUMN, schemaTableInfo.getCatalogName());
        vFields.set(this.SCHEMA_COLUMN, schemaTableInfo.getSchemaName());
        vFields.set(this.NAME_COLUMN, schemaTableInfo.getTableName());
        vFields.set(this.TYPE_COLUMN, schemaTableInfo.getTableType());
        vFields.set(this.LOCATION_COLUMN, fileLocation);

        // Each row is a RowKey with an empty tag, wrapped in an ItemAdapter.
        RowKey noTag = new RowKey("", new AttributeMap(false, attributes, vFields, null));

        rows.add(new ItemAdapter(noTag, true));
      }
    }

    return rows;
  }
}
