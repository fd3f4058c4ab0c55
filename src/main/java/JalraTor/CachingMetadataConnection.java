/*
 * Memoizes column and procedure-parameter metadata per catalog, schema and table, asking the
 * superclass only on the first request for each key. Both caches live as long as the instance and
 * nothing here removes entries, so later answers from the superclass are not consulted for a key
 * already cached.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SpParameterInfo;

import java.util.Hashtable;

class CachingMetadataConnection extends DataMetadataAdapter {
    private final Hashtable<String, CachedColumns> columnCache = new Hashtable<>();
    private final Hashtable<String, SpParameterInfo[]> procedureCache = new Hashtable<>();

    public CachingMetadataConnection(ConnectionContext connectionContext) {
        super(connectionContext);
    }

    @Override
    public ColumnInfo[] getColumnMetadata(String catalog, String schema, String table) throws Exception {
        String key = CacheContainer.makeKey(catalog, schema, table);
        // Columns are stored wrapped in CachedColumns and handed back through its toArray on every
        // hit.
        if (this.columnCache.containsKey(key)) {
            CachedColumns cached = this.columnCache.get(key);
            return cached.toArray();
        } else {
            ColumnInfo[] columns = super.getColumnMetadata(catalog, schema, table);
            this.columnCache.put(key, new CachedColumns(columns));
            return columns;
        }
    }

    @Override
    public SpParameterInfo[] getProcedureParameterMetadata(String catalog, String schema, String table) throws Exception {
        String key = CacheContainer.makeKey(catalog, schema, table);
        if (this.procedureCache.containsKey(key)) {
            return this.procedureCache.get(key);
        } else {
            SpParameterInfo[] info = super.getProcedureParameterMetadata(catalog, schema, table);
            // Hashtable rejects null values, so a null result from the superclass throws a
            // NullPointerException here.
            this.procedureCache.put(key, info);
            return info;
        }
    }
}
