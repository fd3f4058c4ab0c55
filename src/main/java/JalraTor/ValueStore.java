package JalraTor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached tables of one table type, keyed by normalized name, with how much of the type's
 * list they hold.
 */
class ValueStore {
  FetchLevel state = FetchLevel.Empty;
  final String tableType;
  private Map<String, Object> items =
      Collections.synchronizedMap(new LinkedHashMap<String, Object>());

  ValueStore(String tableType, MetadataCacheOptions settings) {
    this.tableType = tableType;
  }

  public void put(String name, Object item) {
    String key = CacheContainer.normalize(name);
    // Removing first moves a replaced entry to the end of the insertion order.
    items.remove(key);
    items.put(key, item);
  }

  // Copy-then-replace, so readers iterating the old map are unaffected; the list is no longer
  // complete.
  public void remove(String name) {
    if (name == null) {
      items = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
      state = FetchLevel.Empty;
    } else {
      Map<String, Object> copy = CacheContainer.copyMap(items);
      copy.remove(CacheContainer.normalize(name));
      items = copy;
      state = FetchLevel.Partial;
    }
  }

  // Null when the cache cannot answer and must be filled first.
  public List<Object> get(String name) {
    return MetadataCache.filterEntries(state, name, items);
  }
}
