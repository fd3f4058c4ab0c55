/*
 * Hands out placeholder objects that stand for metadata cache entries. There is one object per
 * distinct key, built from the object type plus its catalog, schema and table unless that type is
 * configured as shared. getEntry builds the key from the type and the names, filling a null
 * catalog or schema with the defaults given to the constructor. getOrCreateNode then returns the
 * object stored under that key, creating it on first use. The same type and names therefore yield
 * the identical object on every call, and a shared type yields one object for all names.
 */
package JalraTor;

import java.util.Hashtable;

class MetadataNodeResolver extends CacheHandle {
  
  /**
   * Maps each built key to its entry object; entries are only added here, never removed.
   */
  private Hashtable<String, Object> cache;
  /**
   * Returned for every ROOT request, whatever names are passed.
   */
  private Object rootObject;
  private Object lazyObject;
  private String defaultCatalog;
  private String defaultName;
  /**
   * Per-type flags; a set flag leaves all names out of that type's key.
   */
  private TableTypeNames options;
  
  public MetadataNodeResolver(TableTypeNames methodsToCache, String keepCatalog, String keepSchemaName) {
    options = methodsToCache;
    rootObject = new Object();
    defaultCatalog = keepCatalog;
    defaultName = keepSchemaName;
    cache = new Hashtable<String, Object>();
  }
  
  /**
   * Which names enter the key depends on the type. SCHEMA keeps only the catalog. TABLE, PROCEDURE
   * and FUNCTION keep catalog and schema. The column, parameter and index types also keep the
   * table, and CATALOG keeps none. For example, TABLE with catalog "sales", a null schema, default
   * schema "main" and sharing off gives the key "TABLE\0SALES\0MAIN\0\0", so every table in that
   * schema maps to one entry.
   */
  @Override
  public Object getEntry(String type, String originalCatalog, String originalSchema, String originalTable) throws Exception {
    String keepCatalog = null;
    String keepSchemaName = null;
    String keepTableName = null;
    if ("ROOT".equals(type)) {
      return rootObject;
    }
    else if ("CATALOG".equals(type)) {
    }
    else if ("SCHEMA".equals(type)) {
      // A shared entry ignores catalog, schema and table in the key.
      if (!options.sharedSchemas) {
        keepCatalog = originalCatalog;
        if (keepCatalog == null) 
          { keepCatalog = defaultCatalog; }
      }
    }
    else if ("TABLE".equals(type)) {
      if (!options.sharedTables) {
        keepCatalog = originalCatalog;
        keepSchemaName = originalSchema;
        if (keepCatalog == null) 
          { keepCatalog = defaultCatalog; }
        if (keepSchemaName == null) 
          { keepSchemaName = defaultName; }
      }
    }
    else if ("PROCEDURE".equals(type)) {
      if (!options.sharedProcedures) {
        keepCatalog = originalCatalog;
        keepSchemaName = originalSchema;
        if (keepCatalog == null) 
          { keepCatalog = defaultCatalog; }
        if (keepSchemaName == null) 
          { keepSchemaName = defaultName; }
      }
    }
    else if ("FUNCTION".equals(type)) {
      if (!options.sharedFunctions) {
        keepCatalog = originalCatalog;
        keepSchemaName = originalSchema;
        if (keepCatalog == null) 
          { keepCatalog = defaultCatalog; }
        if (keepSchemaName == null) 
          { keepSchemaName = defaultName; }
      }
    }
    else if ("COLUMNS".equals(type)) {
      if (!options.sharedColumns) {
        keepCatalog = originalCatalog;
        keepSchemaName = originalSchema;
        keepTableName = originalTable;
        if (keepCatalog == null) 
          { keepCatalog = defaultCatalog; }
        if (keepSchemaName == null) 
          { keepSchemaName = defaultName; }
      }
    }
    else if ("PARAMETERS".equals(type)) {
      if (!options.sharedParameters) {
        keepCatalog = originalCatalog;
        keepSchemaName = originalSchema;
        keepTableName = originalTable;
        if (keepCatalog == null) 
          { keepCatalog = defaultCatalog; }
        if (keepSchemaName == null) 
          { keepSchemaName = defaultName; }
      }
    }
    else if ("FUNC_PARAMETERS".equals(type)) {
      if (!options.sharedFunctionParameters) {
        keepCatalog = originalCatalog;
        keepSchemaName = originalSchema;
        keepTableName = originalTable;
        if (keepCatalog == null) 
          { keepCatalog = defaultCatalog; }
        if (keepSchemaName == null) 
          { keepSchemaName = defaultName; }
      }
    }
    else if ("INDEXES".equals(type)) {
      if (!options.sharedIndexes) {
        keepCatalog = originalCatalog;
        keepSchemaName = originalSchema;
        keepTableName = originalTable;
        if (keepCatalog == null) 
          { keepCatalog = defaultCatalog; }
        if (keepSchemaName == null) 
          { keepSchemaName = defaultName; }
      }
    }
    else {
      // Any other type string, null included, ends here.
      throw new ConnectorException("DbMetadataStorage", "The Object type '{0}' is not supported!");
    }
    final String key = buildKey(type, keepCatalog, keepSchemaName, keepTableName);
    return getOrCreateNode(key);
  }
  
  @Override
  public Object getEntries(String type, String catalog, String schema, String table) {
    // One object, created on the first call, is returned for every type and set of names.
    if (lazyObject == null) {
      lazyObject = new Object();
    }
    return lazyObject;
  }
  
  private Object getOrCreateNode(String key) {
    if (!cache.containsKey(key)) {
      // The second containsKey check inside the lock stops two threads that both missed the first
      // check from storing two different objects for one key.
      synchronized (cache) {
        if (!cache.containsKey(key)) {
          cache.put(key, new Object());
        }
      }
    }
    return cache.get(key);
  }
  
  /**
   * Null and empty parts both append nothing, so a missing catalog and an empty one give the same
   * key. The NUL separators keep positions apart, so "AB" plus "C" and "A" plus "BC" do not
   * collide.
   */
  private String buildKey(String type, String catalog, String schema, String table) {
    StringBuilder key = new StringBuilder();
    if (!StringUtils3.isNullOrEmpty(type)) {
      key.append(type);
    }
    key.append("\0");
    if (!StringUtils3.isNullOrEmpty(catalog)) {
      key.append(catalog);
    }
    key.append("\0");
    if (!StringUtils3.isNullOrEmpty(schema)) {
      key.append(schema);
    }
    key.append("\0");
    if (!StringUtils3.isNullOrEmpty(table)) {
      key.append(table);
    }
    key.append("\0");
    // Upper-casing makes names that differ only in letter case share one entry.
    return key.toString().toUpperCase();
  }
}
