/*
 * Picks the catalog reader for a connection: a caching reader over DbMetadataStorage using the
 * connection's SchemaCachePrefix when the "cachemetadata" property parses true, otherwise
 * MetadataCache2.
 */
package JalraTor;

class MetadataFactory {
	public static final int SCHEMA_KIND = 1;
	public static final int CATALOG_KIND = 1;
	
	public AbstractCatalogReader createMetadata(ExtendedDataConnection conn) throws Exception {
		AbstractCatalogReader cache;
		// Defaults to false when the property does not give true.
		boolean cacheMetadata = StringUtils3.parseBoolean(conn.getConnectionProperty("cachemetadata"), false); 
		if (cacheMetadata) { 
			String prefix = conn.getConnectionProperty("SchemaCachePrefix"); 
			cache = new CachingCatalogMetadata(new DbMetadataStorage(conn, prefix), conn);
		} else {
			cache = new MetadataCache2(conn);
		}
	
		
		return cache;

	}
}
