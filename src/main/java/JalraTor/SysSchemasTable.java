/*
 * Metadata table sys_schemas listing catalog and schema names from the connection, with any custom
 * columns added to the two fixed ones. Each query reads the CatalogName filter, asks the
 * connection for the matching schemas and builds one row per schema.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SchemaInfo;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysSchemasTable extends AbstractMetaTable
{
  /**
   * Positions of the fixed columns in each row's value vector.
   */
  public static final int CATALOG_NAME_INDEX = 0;
  public static final int SCHEMA_NAME_INDEX = 1;

  public SysSchemasTable()
  {
    super("sys_schemas");
  }

  public void initialize()
    throws Exception
  {
    this.columns = new ColumnInfo[2];
    this.columns[0] = createVarcharColumn(0, "CatalogName", 255);
    this.columns[1] = createVarcharColumn(1, "SchemaName", 255);

    super.initialize();
  }

  protected DbOptions getDbOptions()
  {
    return DbOptions.CustomizedSysSchemas;
  }

  public List<ResultRow> queryRows(IDataAccess dataAccess, SqlQueryStatement statement, QueryParameterCollection parameters) throws Exception
  {
    SchemaInfo[] schemas = null;
    try
    {
      String catalog = getFilterValue(statement, "CatalogName", parameters);
      ConnectionContext cx = (ConnectionContext)((ConnectionWrapper)dataAccess).getConnection();

      schemas = cx.getSchemas(catalog);
    } catch (Exception ex) {
      // The exception is rethrown only when shouldIgnoreException returns true; otherwise it is
      // dropped and the query returns no rows.
      if (shouldIgnoreException(dataAccess, ex)) {
        throw ex;
      }
    }
    List rows = new ArrayList();
    if (schemas != null) {
      CustomColumnDefinition[] columnInfo = loadCustomColumns(dataAccess);
      ColumnInfo[] newColumns = appendColumns(this.columns, columnInfo);
      HashMap newColumnIndices = indexColumnsByName(newColumns);
      for (SchemaInfo schema : schemas) {
        Vector values = new Vector(newColumns.length);
        // setSize fills the slots with null so that set works at any index; slots that
        // fillExtraValues does not set stay null.
        values.setSize(newColumns.length);
        values.set(0, schema.getCatalogName());
        values.set(1, schema.getSchemaName());
        fillExtraValues(columnInfo, values, schema);
        // Every row gets an empty key string.
        rows.add(new ItemAdapter(new RowKey("", new AttributeMap(false, newColumnIndices, values, null)), true));
      }
    }
    return rows;
  }
}
