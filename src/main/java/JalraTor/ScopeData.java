package JalraTor;

import java.util.List;

/**
 * The scope of the last insert on a connection: the table written to and the rows it returned,
 * whose key columns SCOPE_IDENTITY reads.
 */
class ScopeData {
  private final String catalog;
  private final String schema;
  private final String tableName;
  private final List<ResultRow> rows;

  public ScopeData(String catalog, String schema, String tableName, List<ResultRow> rows) {
    this.catalog = catalog;
    this.schema = schema;
    this.tableName = tableName;
    this.rows = rows;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getTableName() {
    return tableName;
  }

  public List<ResultRow> getRows() {
    return rows;
  }
}
