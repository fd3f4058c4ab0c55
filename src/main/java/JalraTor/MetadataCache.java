/*
 * Caches metadata per schema. Tables and views live in one ValueStore per type, keyed by the
 * upper-case type name. Procedures and functions live in insertion-ordered maps keyed by
 * CacheContainer.normalize, each with a FetchLevel recording whether the cached set is complete.
 * Callers store items with putEntry, mark completeness with setState, and read with listEntries,
 * where a null result means the cache cannot answer. invalidate drops one entry or a whole group.
 * The set of type stores is fixed at construction from the options' extension, so putEntry rejects
 * any other table type.
 */
package JalraTor;

import cdata.sql.ITableTypeExtension;
import cdata.sql.SchemaInfo;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

class MetadataCache {

  /**
   * Holds Empty, Partial or Full. setState never lowers Full; only invalidate moves a group away
   * from it.
   */
  private FetchLevel procedureState;
  private FetchLevel functionState;

  private SchemaInfo schemaInfo;
  private MetadataCacheOptions options;
  /**
   * Cached procedure metadata keyed by normalized name.
   */
  private Map<String, Object> procedures;
  /**
   * Cached function metadata keyed by normalized name.
   */
  private Map<String, Object> functions;
  /**
   * Table caches keyed by upper-case table type.
   */
  private Map<String, ValueStore> tableTypeCaches;

  // Constructor

  MetadataCache(SchemaInfo currentSchema, MetadataCacheOptions settings) {
    schemaInfo = currentSchema;
    options = settings;
    procedureState = FetchLevel.Empty;
    functionState = FetchLevel.Empty;

    // The synchronized wrappers lock single calls. Iterating them needs an explicit lock on the
    // map, which filterEntries, getTableTypeCaches and listTables take.
    procedures = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    functions = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    tableTypeCaches = Collections.synchronizedMap(new LinkedHashMap<String, ValueStore>());

    ITableTypeExtension extension = options.extension;
    // Setting up keys for all tables and views.
    String[] tables = extension.getTableTypes();
    for (int i = 0; i < tables.length; i++) {
      // A view type equal to a table type except for case replaces the earlier store, because both
      // use the same upper-case key.
      this.tableTypeCaches.put(tables[i].toUpperCase(), new ValueStore(tables[i], this.options));
    }
    String[] views = extension.getViewTypes();
    for (int i = 0; i < views.length; i++) {
      this.tableTypeCaches.put(views[i].toUpperCase(), new ValueStore(views[i], this.options));
    }
  }

  /**
   * With a null name, every cached value is returned, but only when the state is Full; otherwise
   * the result is null. With a name, a hit is returned whatever the state. A miss gives an empty
   * list when Full and null otherwise. Example: state Partial with "foo" absent gives null, while
   * state Full gives an empty list.
   */
  static List<Object> filterEntries(FetchLevel state, String name, Map<String, Object> cache) {
    List<Object> items = new ArrayList<Object>();
    if (name == null) // Returning all items.
    {
      synchronized (cache) {
        Iterator<Entry<String, Object>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
          items.add(iterator.next().getValue());
        }
      }
    } else // Checking to see if the name is in this cache.
    {
      String key = CacheContainer.normalize(name);
      if (cache.containsKey(key)) {
        items.add(cache.get(key));
      }
    }
    if (name == null && state != FetchLevel.Full)
      return null; // Need to fill in the cache.
    if (items.size() == 0 && state != FetchLevel.Full)
      return null;
    return items;
  }

  public SchemaInfo getSchemaInfo() {
    return schemaInfo;
  }

  /**
   * Tables and views touch only the stores under the exact keys TABLE and VIEW, and names are
   * passed to ValueStore.remove as given.
   */
  public void invalidate(MetadataType action, String name) {
    if (action == MetadataType.Tables) {
      if (tableTypeCaches.containsKey("TABLE")) {
        tableTypeCaches.get("TABLE").remove(name);
      }
    } else if (action == MetadataType.Views) {
      if (tableTypeCaches.containsKey("VIEW")) {
        tableTypeCaches.get("VIEW").remove(name);
      }
    } else if (action == MetadataType.Procedures) {
      if (name != null) {
        String key = CacheContainer.normalize(name);
        // The procedure map is replaced by a copy without the key instead of being edited in
        // place. The state drops to Partial, so a later list-all returns null until setState marks
        // it Full again.
        Map<String, Object> newCache = CacheContainer.copyMap(procedures);
        newCache.remove(key);
        procedures = newCache;
        procedureState = FetchLevel.Partial;
      } else {
        // Dropping every procedure also resets the state to Empty.
        this.procedures = new LinkedHashMap<String, Object>();
        procedureState = FetchLevel.Empty;
      }
    } else if (action == MetadataType.Functions) {
      if (name != null) {
        String key = CacheContainer.normalize(name);
        Map<String, Object> newCache = CacheContainer.copyMap(functions);
        newCache.remove(key);
        functions = newCache;
        functionState = FetchLevel.Partial;
      } else {
        this.functions = new LinkedHashMap<String, Object>();
        functionState = FetchLevel.Empty;
      }
    }
  }

  /**
   * argument names the table types to update. A null array or a null first element means every
   * store. Example: setting Partial on a Full procedure group leaves it Full.
   */
  public void setState(MetadataType action, FetchLevel state, String[] argument) {
    if (action == MetadataType.Tables) {
      List<ValueStore> caches = getTableTypeCaches(argument);
      for (ValueStore cache : caches) {
        if (cache.state != FetchLevel.Full) {
          cache.state = state;
        }
      }
    } else if (action == MetadataType.Procedures) {
      if (procedureState != FetchLevel.Full)
        procedureState = state;
    } else if (action == MetadataType.Functions) {
      if (functionState != FetchLevel.Full)
        functionState = state;
    }
  }

  public void putEntry(MetadataType action, String name, Object item) {
    if (action == MetadataType.Tables) {
      String tableType = null;
      // item must be a TableInfo. Its type, upper-cased and defaulting to TABLE when null, picks
      // the store: "view" maps to VIEW.
      TableInfo tableInfo = (TableInfo) item;
      tableType = tableInfo.getTableType();
      String typeName = null;

      if (tableType == null)
        typeName = "TABLE";
      else
        typeName = tableType.toUpperCase();

      if (!tableTypeCaches.containsKey(typeName)) {
        throw new IllegalArgumentException("The table type '" + typeName + "' is not supported!");
      }
      tableTypeCaches.get(typeName).put(name, item);

    } else if (action == MetadataType.Procedures) {
      String key = CacheContainer.normalize(name);
      // Removing before putting moves an existing key to the end of the insertion order, so a
      // re-stored procedure is listed last.
      if (procedures.containsKey(key)) {
        procedures.remove(key);
        procedures.put(key, item);
      } else
        procedures.put(key, item);
    } else if (action == MetadataType.Functions) {
      String key = CacheContainer.normalize(name);
      if (functions.containsKey(key)) {
        functions.remove(key);
        functions.put(key, item);
      } else
        functions.put(key, item);
    }
  }

  /**
   * Returns null for an action this method does not dispatch, such as Views, and also when the
   * chosen cache cannot answer.
   */
  public List<Object> listEntries(MetadataType iAction, String namePattern, String[] auxiliaryPatterns) {
    if (iAction == MetadataType.Procedures) {
      return listProcedures(namePattern);
    } else if (iAction == MetadataType.Functions) {
      return listFunctions(namePattern);
    }

    if (iAction == MetadataType.Tables) {
      return listTables(namePattern, auxiliaryPatterns);
    }
    return null;

  }

  // Private

  private List<ValueStore> getTableTypeCaches(String[] argument) {

    List<ValueStore> caches = new ArrayList<ValueStore>();

    // Named types are upper-cased, and names with no store are skipped without error.
    if (argument == null || argument[0] == null) {
      synchronized (tableTypeCaches) {
        Iterator<Entry<String, ValueStore>> iterator = tableTypeCaches.entrySet().iterator();
        while (iterator.hasNext()) {
          caches.add(iterator.next().getValue());
        }
      }
    } else {

      for (int i = 0; i < argument.length; i++) {
        String typeName = argument[i].toUpperCase();
        if (tableTypeCaches.containsKey(typeName)) {
          caches.add(tableTypeCaches.get(typeName));
        }
      }
    }
    return caches;
  }

  private List<Object> listProcedures(String match) {
    return filterEntries(procedureState, match, procedures);
  }

  private List<Object> listFunctions(String match) {
    return filterEntries(functionState, match, functions);
  }

  /**
   * If any selected store returns null for the pattern, the whole result is null even when earlier
   * stores matched, so a partial union is never returned. Unknown names in typeFilter are skipped.
   */
  private List<Object> listTables(String match, String[] typeFilter) {
    List<Object> tables = new ArrayList<Object>();
    List<String> filterTableTypes = new ArrayList<String>();

    // Make a list of the types to filter on from either the cached table types or the filter parameter
    if (typeFilter == null) {
      synchronized (tableTypeCaches) {
        Iterator<Entry<String, ValueStore>> iterator = tableTypeCaches.entrySet().iterator();
        while (iterator.hasNext()) {
          filterTableTypes.add(iterator.next().getKey());
        }
      }
    } else {

      for (int i = 0; i < typeFilter.length; i++) {
        String key = typeFilter[i].toUpperCase();
        filterTableTypes.add(key);
      }
    }

    for (int i = 0; i < filterTableTypes.size(); i++) {
      String key = filterTableTypes.get(i);
      if (tableTypeCaches.containsKey(key)) {
        List<Object> subSet = tableTypeCaches.get(key).get(match);
        if (subSet == null)
          return null;
        else
          tables.addAll(subSet);
      }
    }
    return tables;
  }

  /**
   * The constructor builds fresh type stores from options. These are then replaced by
   * CacheContainer.copyMap results of this cache's maps, and both states are carried over.
   */
  public MetadataCache copy() {

    MetadataCache clone = new MetadataCache(schemaInfo, options);
    clone.tableTypeCaches = CacheContainer.copyMap(tableTypeCaches);
    clone.procedureState = procedureState;
    clone.procedures = CacheContainer.copyMap(procedures);
    clone.functionState = functionState;
    clone.functions = CacheContainer.copyMap(functions);
    return clone;
  }

  /**
   * Delegates to copy() instead of super.clone(), so no Cloneable support is needed.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
