/*
 * Caches catalog metadata in memory, keyed by the normalized catalog name, and hands schema and
 * table entries to one CatalogSchemaCache per catalog. The store, fetch and invalidate methods all
 * route through that map. The cache also tracks a fetch level for the catalog list itself and a
 * timestamp taken at the first store. isExpired compares that timestamp against a TTL in seconds.
 */
package JalraTor;

import cdata.sql.CatalogInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

class CatalogCache {
	/**
	 * Synchronized LinkedHashMap keyed by CacheContainer.normalize(name), so catalogs iterate in
	 * insertion order. Invalidating one catalog replaces the whole map reference with an edited
	 * copy instead of mutating it.
	 */
	private Map<String, CatalogSchemaCache> catalogs;
	private MetadataCacheOptions options;
	/**
	 * Governs whether fetch may answer from the map: a request for all catalogs is treated as a
	 * miss (null) unless this is Full.
	 */
	public FetchLevel state = FetchLevel.Empty;
	/**
	 * -1 means nothing has been stored since construction or clearTimestamp; isExpired never
	 * reports expiry in that state.
	 */
	private long lastUpdated;

	public CatalogCache(MetadataCacheOptions options) {
		this.options = options;
		this.lastUpdated = -1;
		this.catalogs = Collections.synchronizedMap(new LinkedHashMap<String, CatalogSchemaCache>());
	}

	public void invalidate(MetadataType metadataType, String catalog, String schemaId, String tableLabel) {
		if (metadataType == MetadataType.Catalogs) {
			if (catalog == null) {
				// A null catalog drops every catalog and resets the fetch levels, bringing the cache
				// back to Empty.
				this.options.reset();
				this.catalogs = Collections.synchronizedMap(new LinkedHashMap<String, CatalogSchemaCache>());
				this.state = FetchLevel.Empty;
			} else {
				String catalogKey = CacheContainer.normalize(catalog);
				if (this.catalogs.containsKey(catalogKey)) {
					// After one catalog is dropped, the list no longer holds every catalog, so the
					// level falls to Partial.
					Map<String, CatalogSchemaCache> updatedCatalogs = CacheContainer.copyMap(this.catalogs);
					updatedCatalogs.remove(catalogKey);
					this.catalogs = updatedCatalogs;
					this.state = FetchLevel.Partial;
				}
			}
		} else {
			if (catalog == null) {
				// With no catalog named, the invalidation fans out to every cached catalog's own
				// cache.
				List<CatalogSchemaCache> catalogList = this.getCatalogs();
				Iterator<CatalogSchemaCache> iterator = catalogList.iterator();
				while (iterator.hasNext()) {
					CatalogSchemaCache catalogCache = iterator.next();
					catalogCache.invalidate(metadataType, schemaId, tableLabel);
				}
			} else {
				// getCatalog returns null for an unknown catalog, so invalidating an uncached
				// catalog does nothing here.
				CatalogSchemaCache catalogCache = this.getCatalog(catalog);
				if (catalogCache != null) {
					catalogCache.invalidate(metadataType, schemaId, tableLabel);
				}
			}
		}
	}

	public void clearTimestamp() {
		this.lastUpdated = -1;
	}

	public CatalogSchemaCache getCatalog(String catalogName) {
		CatalogSchemaCache catalogCache = null;
		String catalogKey = CacheContainer.normalize(catalogName);
		if (this.catalogs.containsKey(catalogKey)) {
			catalogCache = this.catalogs.get(catalogKey);
		}

		return catalogCache;
	}

	public List<CatalogSchemaCache> getCatalogs() {
		List<CatalogSchemaCache> catalogList = new ArrayList();
		// Iterating a Collections.synchronizedMap view must hold the map's lock by hand; the
		// returned list is a separate snapshot of the values.
		synchronized (this.catalogs) {
			for (Entry<String,CatalogSchemaCache> stringTCacheLeafEntry : this.catalogs.entrySet()) {
				Entry<String,CatalogSchemaCache> entry = (Entry) stringTCacheLeafEntry;
				catalogList.add(entry.getValue());
			}
		}

		return catalogList;
	}

	public void store(MetadataType metadataType, String catalog, String schemaId, String tableLabel, Object metadata) {
		String catalogKey = CacheContainer.normalize(catalog);
		// The timestamp is taken only at the first store, so expiry is measured from the oldest
		// cached data, not the newest.
		if (this.lastUpdated < 0L) {
			this.lastUpdated = System.currentTimeMillis();
		}

		// For Catalogs the metadata must itself be a CatalogSchemaCache. Removing before putting
		// moves an existing key to the end of the LinkedHashMap order, which a plain put would
		// leave in place.
		if (metadataType == MetadataType.Catalogs) {
			if (this.catalogs.containsKey(catalogKey)) {
				this.catalogs.remove(catalogKey);
			}

			this.catalogs.put(catalogKey, (CatalogSchemaCache) metadata);
		} else if (this.catalogs.containsKey(catalogKey)) {
			CatalogSchemaCache catalogCache = this.catalogs.get(catalogKey);
			catalogCache.putEntry(metadataType, schemaId, tableLabel, metadata);
		} else {
			// Storing a schema or table entry for an unknown catalog creates that catalog
			// implicitly, with a CatalogInfo carrying only the name.
			CatalogSchemaCache catalogCache = new CatalogSchemaCache(new CatalogInfo(catalog, null), this.options);
			catalogCache.putEntry(metadataType, schemaId, tableLabel, metadata);
			this.catalogs.put(catalogKey, catalogCache);
		}

	}

	@SuppressWarnings("unchecked")
	public List<Object> fetch(MetadataType metadataType, String catalog, String schemaId, String tableLabel, String[] columnNames) {
		List catalogList = new ArrayList();
		if (catalog == null) {
			catalogList.addAll(this.getCatalogs());
		} else {
			CatalogSchemaCache catalogCache = this.getCatalog(catalog);
			if (catalogCache != null) {
				catalogList.add(catalogCache);
			}
		}

		if (MetadataType.Catalogs == metadataType) {
			// Returning null signals a cache miss to the caller. Once the level is Full, an
			// uncached named catalog instead yields an empty list, meaning the catalog does not
			// exist.
			if (catalog == null && this.state != FetchLevel.Full) {
				return null;
			}
			if (catalogList.size() == 0 && this.state != FetchLevel.Full) {
				return null;
			}
			List<Object> result = new ArrayList();
			Iterator<CatalogSchemaCache> iterator = catalogList.iterator();

			while (iterator.hasNext()) {
				CatalogSchemaCache catalogCache = iterator.next();
				result.add(catalogCache.getCatalogInfo());
			}
			return result;
		}

		// Tables may be served from an empty catalog list once the options' tablesLevel is Full;
		// every other case needs a known catalog.
		if (this.options.tablesLevel != FetchLevel.Full || metadataType != MetadataType.Tables) {
			if (catalog == null && this.state != FetchLevel.Full) {
				return null;
			}
			if (catalogList.size() == 0) {
				return null;
			}
		}

		List<Object> result = new ArrayList();
		Iterator<CatalogSchemaCache> iterator = catalogList.iterator();

		while (iterator.hasNext()) {
			CatalogSchemaCache catalogCache = iterator.next();
			List<Object> cacheResult = catalogCache.listEntries(metadataType, schemaId, tableLabel, columnNames);
			// One catalog lacking the entry turns the whole answer into a miss rather than a
			// partial result.
			if (cacheResult == null) {
				return null;
			}

			result.addAll(cacheResult);
		}

		return result;
	}

	public boolean isExpired(int ttl) {
		if (this.lastUpdated < 0L) {
			return false;
		} else if (ttl < 0) {
			return false;
		} else {
			// Example: ttl 60 gives 60000 ms, so the cache expires once more than 60000 ms have
			// passed since the first store; a negative ttl never expires.
			return System.currentTimeMillis() - this.lastUpdated > (long) (ttl * 1000);
		}
	}

	public CatalogCache copy() {
		// The copy shares the same options object; only the catalog map is duplicated, through
		// CacheContainer.copyMap.
		CatalogCache clone = new CatalogCache(this.options);
		clone.state = this.state;
		clone.lastUpdated = this.lastUpdated;
		clone.catalogs = CacheContainer.copyMap(this.catalogs);
		return clone;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
}
