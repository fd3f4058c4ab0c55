/*
 * Resolves a query column reference to its metadata column by fetching a table's columns from the
 * connection once and caching each one under a lowercase key. The key built from the reference and
 * the key built from each metadata column share one shape, table.column with optional @schema and
 * @catalog segments, so a match is a plain string comparison.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlTable;

import java.util.Hashtable;

public class ColumnInfoResolver2 {
  private Hashtable<String, ColumnInfo> columnCache = new Hashtable<>();
  private ExtendedDataConnection connection;
  private TraceListener logger;

  public ColumnInfoResolver2(ExtendedDataConnection connection, TraceListener logger) {
    this.connection = connection;
    this.logger = logger;
  }

  private String buildTableKey(ColumnRef node) {
    SqlTable table = node.getTable();
    StringBuilder builder = new StringBuilder(table.getName()).append(".").append(node.getAlias3());
    String schema = table.getSchema();
    if (StringUtils2.isNullOrEmpty(schema)) return builder.toString().toLowerCase();
    builder.append("@").append(schema);
    String catalog = table.getCatalog();
    if (StringUtils2.isNullOrEmpty(catalog)) return builder.toString().toLowerCase();
    builder.append("@").append(catalog);
    return builder.toString().toLowerCase();
  }

  /**
   * Whether the schema and catalog segments appear depends on the query table, not on the column,
   * so both key shapes line up.
   */
  private String buildColumnKey(ColumnInfo column, String tableCatalog, String tableSchema) {
    StringBuilder builder = new StringBuilder(column.getTableName()).append(".").append(column.getColumnName());
    if (StringUtils2.isNullOrEmpty(tableSchema)) return builder.toString().toLowerCase();
    builder.append("@").append(column.getSchemaName());
    if (StringUtils2.isNullOrEmpty(tableCatalog)) return builder.toString().toLowerCase();
    builder.append("@").append(column.getCatalogName());
    return builder.toString().toLowerCase();
  }

  public ColumnInfo findColumn(ColumnRef queryRef) throws Exception {
    SqlTable table = queryRef.getTable();
    if (table == null) return null;
    String tableKey = buildTableKey(queryRef);

    ColumnInfo column = null;
    // A reference whose column the table lacks is never cached, so the next lookup queries the
    // connection again.
    if (columnCache.containsKey(tableKey)) {
      column = columnCache.get(tableKey);
    } else {
      logger.traceMessageLevel("Querying meta-data of table '" + table.getName() + "'", TraceLevel.INFO);
      for (ColumnInfo item : connection.getColumns(table.getCatalog(), table.getSchema(), table.getName())) {
        String cacheKey = buildColumnKey(item, table.getCatalog(), table.getSchema());
        columnCache.put(cacheKey, item);
        if (StringUtils2.equalsIgnoreCase(cacheKey, tableKey)) {
          // Two metadata columns with the same key make the reference ambiguous, so null is
          // returned.
          if (column != null) return null;
          column = item;
        }
      }
    }

    return column;
  }
}
