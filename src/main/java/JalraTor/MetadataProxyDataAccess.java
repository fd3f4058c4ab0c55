/*
 * Serves column and table metadata from a cache before handing requests to the next IDataAccess in
 * the chain. The cache is consulted only when a table name is given. Empty catalog and schema
 * values are then filled from the connection's defaults. If the cache has no usable answer, the
 * request goes to next with those filled values; if there is no next, an empty array comes back.
 * Table lookups also depend on whether the exact table-name filter is supported.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.TableInfo;

public class MetadataProxyDataAccess extends ProxyIDataAccess {

  private ExtendedDataConnection connectionSettings;
  private CacheContainer metadataProvider;
  private boolean exactTableFilter;

  public MetadataProxyDataAccess(ExtendedDataConnection connectionSettings, IDataAccess dataAccess, CacheContainer metadataProvider) {
    super(connectionSettings, dataAccess);
    this.connectionSettings = connectionSettings;
    this.metadataProvider = metadataProvider;
    
    // Read once at construction from the shared option builder, with false as the default.
    exactTableFilter = DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.SupportsMetadataTableExactFilter, false);
  }

  @Override
  public ColumnInfo[] getColumns(String catalog, String schema, String tableName, String columnName) throws Exception {
    if (!StringUtils3.isNullOrEmpty(tableName)) {
      // The defaulted catalog and schema replace the parameters, so the delegated call below
      // receives them as well.
      catalog = StringUtils3.defaultIfEmpty(catalog, connectionSettings.getCatalogName());
      schema = StringUtils3.defaultIfEmpty(schema, connectionSettings.getSchemaName());
      ColumnInfo[] columns = metadataProvider.getColumns(catalog, schema, tableName);
      // Any non-null array counts as a cache hit, including an empty one; only null falls through
      // to next.
      if (columns != null) { return columns; }
    }

    if (next != null) {
      return next.getColumns(catalog, schema, tableName, columnName);
    } else {
      return new ColumnInfo[0];
    }
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema, String tableName, String[] tableTypes) throws Exception {
    if (!StringUtils3.isNullOrEmpty(tableName)) {
      catalog = StringUtils3.defaultIfEmpty(catalog, connectionSettings.getCatalogName());
      schema = StringUtils3.defaultIfEmpty(schema, connectionSettings.getSchemaName());
      TableInfo[] tables = metadataProvider.getTables(catalog, schema, tableName, null);
      // Only a single cached match is used; zero matches or several matches fall through to next.
      TableInfo table = tables != null && tables.length == 1 ? tables[0] : null;
      if (table != null) {
        // A null tableTypes accepts any type; a cached table of a non-listed type falls through to
        // the next.
        if (tableTypes == null || StringUtils3.contains(tableTypes, table.getTableType())) {
          return new TableInfo[] {table};
        }
      }
    }

    if (next != null) {
      // Without exact filter support the table name is dropped (null) and next is asked for all
      // tables of the given types.
      return next.getTables(catalog, schema, exactTableFilter ? tableName : null, tableTypes);
    } else {
      return new TableInfo[0];
    }
  }
}
