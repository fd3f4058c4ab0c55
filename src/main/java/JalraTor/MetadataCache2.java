/*
 * Keeps database metadata (catalogs, schemas, tables, procedures, functions, columns, parameters,
 * indexes and keys) in a static map of CacheContainer objects, one per upper-cased catalog name,
 * so every instance opened on the same catalog shares one container. Each getter first asks the
 * container whether the entry is expired and throws CacheExpiredException if so; otherwise it
 * returns what the container holds, which may be null. Each setter stores a result and records a
 * fetch level, Full or Partial, telling later reads whether the stored list is complete.
 * writeObjects drops single entries, getEntry and getEntries hand out per-entry locks, and
 * resetContainers or onEnd discard every container at once.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.ILogger;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

class MetadataCache2 extends AbstractCatalogReader implements TableVisitor, MetaDataSource {
   /**
    * Shared by all instances and keyed by cacheKey; reads and writes of the map's contents go
    * through synchronized (containers).
    */
   private static Hashtable<String, CacheContainer> containers = new Hashtable<String, CacheContainer>();
   /**
    * Cache lifetime passed to every new container, from the schemacacheduration connection
    * property, or 3600 when that property is empty or not numeric.
    */
   private int cacheDuration;
   /**
    * Upper-cased catalog name of the connection; it selects this instance's container in
    * containers.
    */
   protected String cacheKey;
   private ILogger logger3;
   protected ConnectionContext connection3;
   /**
    * Key of the table whose columns were grouped most recently; it is kept between calls, so the
    * first column of a later call is compared with the previous call's last key.
    */
   private String lastKey;

   /**
    * connection3 must be assigned before readDuration and resolveKey run, because both read the
    * connection; cacheKey is still null here, so resolveKey computes it.
    */
   public MetadataCache2(ExtendedDataConnection conn3) {
      super(conn3);
      this.connection3 = (ConnectionContext)conn3;
      this.cacheDuration = this.readDuration(3600);
      this.cacheKey = this.resolveKey();
      this.logger3 = conn3.getLogger();
   }

   /**
    * Replaces the whole map, so every catalog's container is dropped and later getContainer calls
    * start from empty containers.
    */
   static void resetContainers() {
      synchronized (containers) {
         containers = new Hashtable<String, CacheContainer>();
      }
   }

   @Override
   public void initialize() throws Exception {
      // Only adjusts the depth of a container that already exists; unlike getContainer it never
      // creates one.
      synchronized (containers) {
         if (containers.containsKey(this.cacheKey)) {
            containers.get(this.cacheKey).incrementDepth();
         }
      }
   }

   @Override
   public void finishRead() throws Exception {
      // Mirrors initialize, so each initialize should be paired with one finishRead on the same
      // key.
      synchronized (containers) {
         if (containers.containsKey(this.cacheKey)) {
            containers.get(this.cacheKey).decrementDepth();
         }
      }
   }

   @Override
   public long getRowCount() {
      // Returns a fixed flag value rather than counting anything in the cache.
      return CacheFlag.ROW_COUNT;
   }

   @Override
   public void writeObjects(String catalog_, String schema_, String table_, String type, String kind) {
      this.log(2, "Clear cached object container: {0}, type: {1}, object: {2}.{3}.", table_, kind, catalog_, schema_);
      // Called before the type checks, so the container for this key exists by the time any branch
      // below runs.
      CacheContainer container = this.getContainer();
      // ROOT, CATALOG and SCHEMA are matched case-sensitively, while TABLE, PROCEDURE and FUNCTION
      // below ignore case; any other type changes nothing.
      if (type.equals("ROOT")) {
         synchronized (containers) {
            if (containers.containsKey(this.cacheKey)) {
               CacheContainer cache = containers.get(this.cacheKey);
               // The whole container is replaced by the result of withTimeout rather than being
               // edited in place.
               containers.put(this.cacheKey, cache.withTimeout(this.connection3, this.cacheDuration));
            }
         }
      } else if (!type.equals("CATALOG") && !type.equals("SCHEMA")) {
         // The kind is matched exactly, and an unknown kind drops nothing; for example type
         // "table" with kind "*" drops all five table-level entries for that one table.
         if (type.equalsIgnoreCase("TABLE")) {
            if (kind.equals("COLUMNS")) {
               container.invalidate(MetadataType.Columns, catalog_, schema_, table_);
            } else if (kind.equals("INDEXES")) {
               container.invalidate(MetadataType.Indexes, catalog_, schema_, table_);
            } else if (kind.equals("PRIMARYKEYS")) {
               container.invalidate(MetadataType.PrimaryKeys, catalog_, schema_, table_);
            } else if (kind.equals("IMPORTED_FOREIGNKEYS")) {
               container.invalidate(MetadataType.ImportedForeignKeys, catalog_, schema_, table_);
            } else if (kind.equals("EXPORTED_FOREIGNKEYS")) {
               container.invalidate(MetadataType.ExportedForeignKeys, catalog_, schema_, table_);
            } else if (kind.equals("*")) {
               container.invalidate(MetadataType.Columns, catalog_, schema_, table_);
               container.invalidate(MetadataType.Indexes, catalog_, schema_, table_);
               container.invalidate(MetadataType.PrimaryKeys, catalog_, schema_, table_);
               container.invalidate(MetadataType.ImportedForeignKeys, catalog_, schema_, table_);
               container.invalidate(MetadataType.ExportedForeignKeys, catalog_, schema_, table_);
            }
         } else if (type.equalsIgnoreCase("PROCEDURE")) {
            container.invalidate(MetadataType.SpParameters, catalog_, schema_, table_);
         } else if (type.equalsIgnoreCase("FUNCTION")) {
            container.invalidate(MetadataType.FunctionParameters, catalog_, schema_, table_);
         }
      } else {
         // CATALOG and SCHEMA requests both drop the catalog entry as a whole, whatever names were
         // passed, and clear the container's timestamp.
         container.invalidate(MetadataType.Catalogs, (String)null, (String)null, (String)null);
         container.clearTimestamp();
      }

   }

   @Override
   public void onEnd() throws Exception {
      synchronized (containers) {
         // Same reset as resetContainers, so ending one reader clears the cache for all catalogs.
         containers = new Hashtable<String, CacheContainer>();
      }

      this.log(2, "MemoryMetadataStorage ", "Reset cached objects.");
   }

   @Override
   public CatalogInfo[] getCatalogs() throws Exception {
      CacheContainer container = this.getContainer();
      // The expiry check for catalogs, schemas, tables, procedures and functions always looks at
      // the catalog-level entry, so one expired catalog entry makes all five listings throw.
      if (container.isCached(MetadataType.Catalogs, (String)null, (String)null, (String)null)) {
         throw new CacheExpiredException("Expired", "Catalogs");
      } else {
         CatalogInfo[] rtn = container.getCatalogs();
         if (rtn != null) {
            this.log(3, "Retrieved cached catalogs, count: {0}.", StringUtils3.intToString(rtn.length));
         } else {
            this.log(3, "Retrieved cached catalogs failed.");
         }

         // A null result is returned as is and only logged, so callers must treat null as not
         // cached.
         return rtn;
      }
   }

   @Override
   public void setCatalogs(CatalogInfo[] catalogs) throws Exception {
      CacheContainer container = this.getContainer();
      container.putCatalogs(catalogs);
      // A full catalog list is recorded as Full, so later catalog reads may treat it as complete.
      container.setLevel(MetadataType.Catalogs, (String)null, (String)null, (String[])null, FetchLevel.Full);
      this.log(3, "Cached catalogs, count: {0}.", StringUtils3.intToString(catalogs.length));
   }

   @Override
   public SchemaInfo[] getSchemas(String catalog_) throws Exception {
      CacheContainer container = this.getContainer();
      if (container.isCached(MetadataType.Catalogs, (String)null, (String)null, (String)null)) {
         throw new CacheExpiredException("Expired", "Schemas");
      } else {
         SchemaInfo[] rtn = container.getSchemas(catalog_);
         if (rtn != null) {
            this.log(3, "Retrieved cached schemas for '{0}', cached count: {1}.", catalog_, StringUtils3.intToString(rtn.length));
         } else {
            this.log(3, "Retrieved cached schemas for '{0}' failed.", catalog_);
         }

         return rtn;
      }
   }

   @Override
   public void setSchemas(String catalog_, SchemaInfo[] schemas) throws Exception {
      CacheContainer container = this.getContainer();
      // An empty list stores nothing and leaves the catalog level alone, but the schema level
      // below is still set to Full, so an empty result is remembered as a complete answer.
      if (schemas.length > 0) {
         boolean flag = (Boolean)this.connection3.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
         container.putSchemas(catalog_, schemas);
         // Catalogs stay Partial only when a catalog was named and the source supports several
         // catalogs; for example catalog "A" with that option on gives Partial, while a null
         // catalog gives Full.
         container.setLevel(MetadataType.Catalogs, (String)null, (String)null, (String[])null, catalog_ != null && flag ? FetchLevel.Partial : FetchLevel.Full);
      }

      container.setLevel(MetadataType.Schemas, catalog_, (String)null, (String[])null, FetchLevel.Full);
      this.log(3, "Cached schemas for '{0}', count: {1}.", catalog_, StringUtils3.intToString(schemas.length));
   }

   @Override
   public TableInfo[] getTables(String catalog_, String schema_, String table_, String[] type) throws Exception {
      CacheContainer container = this.getContainer();
      if (container.isCached(MetadataType.Catalogs, (String)null, (String)null, (String)null)) {
         throw new CacheExpiredException("Expired", "Tables");
      } else {
         TableInfo[] rtn = container.getTables(catalog_, schema_, table_, type);
         if (rtn != null) {
            this.log(3, "Retrieved cached tables for '{0}.{1}.{2}', results count: {3}.", catalog_, schema_, table_, StringUtils3.intToString(rtn.length));
         } else {
            this.log(3, "Retrieved cached tables for '{0}.{1}.{2}' failed.", catalog_, schema_, table_);
         }

         return rtn;
      }
   }

   @Override
   public void setTables(String catalog_, String schema_, String table_, String[] type, TableInfo[] tables) throws Exception {
      CacheContainer container = this.getContainer();
      boolean flag;
      if (tables.length > 0) {
         container.putTables(catalog_, schema_, tables);
         // When the QueryFullMetadata option list contains "Tables", a table listing is taken to
         // cover every catalog and schema, so both are marked Full for all names.
         if (StringUtils3.indexOf((String[])this.connection3.getDbOption(DbOptions.QueryFullMetadata), "Tables") > -1) {
            container.setLevel(MetadataType.Catalogs, (String)null, (String)null, (String[])null, FetchLevel.Full);
            container.setLevel(MetadataType.Schemas, (String)null, (String)null, (String[])null, FetchLevel.Full);
         } else {
            flag = (Boolean)this.connection3.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
            boolean flag2 = (Boolean)this.connection3.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
            container.setLevel(MetadataType.Catalogs, (String)null, (String)null, (String[])null, flag ? FetchLevel.Partial : FetchLevel.Full);
            container.setLevel(MetadataType.Schemas, catalog_, (String)null, (String[])null, flag2 ? FetchLevel.Partial : FetchLevel.Full);
            // The global table level becomes Full only for an unfiltered listing: no table name,
            // no type filter, and no catalog or schema filter where the source supports several;
            // for example multiple catalogs on, catalog null, multiple schemas off, table and type
            // null gives Full.
            if ((!flag || catalog_ == null) && (!flag2 || schema_ == null) && table_ == null && type == null) {
               container.setFetchLevel(MetadataType.Tables, FetchLevel.Full);
            }
         }
      }

      // Apart from the global level, the listing for this catalog, schema and type is Full only
      // when no table name narrowed it.
      FetchLevel level = FetchLevel.Partial;
      if (table_ == null) {
         level = FetchLevel.Full;
      }

      container.setLevel(MetadataType.Tables, catalog_, schema_, type, level);
      this.log(3, "Cached tables for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, table_, StringUtils3.intToString(tables.length));
   }

   @Override
   public void onTableInfo(TableInfo table) throws Exception {
      CacheContainer container = this.getContainer();
      String catalog_ = table.getCatalogName();
      String schema_ = table.getSchemaName();
      container.putTables(catalog_, schema_, new TableInfo[]{table});
      // A single table never makes a listing complete, so its type is only marked Partial.
      container.setLevel(MetadataType.Tables, catalog_, schema_, new String[]{table.getTableType()}, FetchLevel.Partial);
      this.log(3, "Cached specified table '{0}.{1}.{2}'.", table.getCatalogName(), table.getSchemaName(), table.getTableName());
   }

   @Override
   public SpInfo[] getProcedures(String catalog_, String schema_, String name) throws Exception {
      CacheContainer container = this.getContainer();
      if (container.isCached(MetadataType.Catalogs, (String)null, (String)null, (String)null)) {
         throw new CacheExpiredException("Expired", "Procedures");
      } else {
         SpInfo[] rtn = container.getProcedures(catalog_, schema_, name);
         if (rtn != null) {
            this.log(3, "Retrieved cached procedures for '{0}.{1}.{2}, result count: {3}.'", catalog_, schema_, name, StringUtils3.intToString(rtn.length));
         } else {
            this.log(3, "Retrieved cached procedures for '{0}.{1}.{2}' failed.", catalog_, schema_, name);
         }

         return rtn;
      }
   }

   @Override
   public void setProcedures(String catalog_, String schema_, String name, SpInfo[] procedures) throws Exception {
      CacheContainer container = this.getContainer();
      container.putProcedures(catalog_, schema_, procedures);
      // A listing with no name filter is complete for that catalog and schema; a named lookup is
      // Partial.
      container.setLevel(MetadataType.Procedures, catalog_, schema_, (String[])null, name == null ? FetchLevel.Full : FetchLevel.Partial);
      this.log(3, "Cached procedures for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, name, StringUtils3.intToString(procedures.length));
   }

   @Override
   public SpInfo[] getFunctions(String catalog_, String schema_, String name) throws Exception {
      CacheContainer container = this.getContainer();
      if (container.isCached(MetadataType.Catalogs, (String)null, (String)null, (String)null)) {
         throw new CacheExpiredException("Expired", "Functions");
      } else {
         SpInfo[] rtn = container.getFunctions(catalog_, schema_, name);
         if (rtn != null) {
            this.log(3, "Retrieved cached functions for '{0}.{1}.{2}, result count: {3}.'", catalog_, schema_, name, StringUtils3.intToString(rtn.length));
         } else {
            this.log(3, "Retrieved cached functions for '{0}.{1}.{2}' failed.", catalog_, schema_, name);
         }

         return rtn;
      }
   }

   @Override
   public void setFunctions(String catalog_, String schema_, String name, SpInfo[] functions) throws Exception {
      CacheContainer container = this.getContainer();
      container.putFunctions(catalog_, schema_, functions);
      container.setLevel(MetadataType.Functions, catalog_, schema_, (String[])null, name == null ? FetchLevel.Full : FetchLevel.Partial);
      this.log(3, "Cached functions for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, name, StringUtils3.intToString(functions.length));
   }

   @Override
   public ColumnInfo[] getColumns(String catalog_, String schema_, String table_) throws Exception {
      CacheContainer container = this.getContainer();
      // Columns, parameters, indexes and keys check expiry on their own entry for the given names,
      // not on the catalog entry.
      if (container.isCached(MetadataType.Columns, catalog_, schema_, table_)) {
         throw new CacheExpiredException("Expired", "Columns");
      } else {
         ColumnInfo[] rtn = container.getColumns(catalog_, schema_, table_);
         if (rtn != null) {
            this.log(3, "Retrieved cached columns for '{0}.{1}.{2}', result count: {3}.", catalog_, schema_, table_, StringUtils3.intToString(rtn.length));
         } else {
            this.log(3, "Retrieved cached columns for '{0}.{1}.{2}' failed.", catalog_, schema_, table_);
         }

         return rtn;
      }
   }

   @Override
   public void setColumns(String catalog_, String schema_, String table_, ColumnInfo[] columns) throws Exception {
      CacheContainer container = this.getContainer();
      boolean flag;
      // Columns are split by table when the QueryFullMetadata list contains "Columns" or, failing
      // that, when AllowListExtraColumns is on, since then the array may hold columns of tables
      // other than the requested one.
      if (StringUtils3.indexOf((String[])this.connection3.getDbOption(DbOptions.QueryFullMetadata), "Columns") > -1) {
         flag = true;
      } else {
         flag = (Boolean)this.connection3.getBooleanOption(DbOptions.AllowListExtraColumns, false);
      }

      if (flag) {
         this.filterColumns(columns, container, catalog_, schema_, table_);
      } else {
         // Otherwise the whole array is stored under the requested names, whatever table each
         // column names.
         container.putColumns(catalog_, schema_, table_, columns);
      }

      // The logged count is the length of the array passed in, not the number kept for the
      // requested table.
      this.log(3, "Cached columns for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, table_, StringUtils3.intToString(columns.length));
   }

   @Override
   public void onColumns(SqlTable table, ColumnInfo[] columns) throws Exception {
      CacheContainer container = this.getContainer();
      boolean flag;
      // Same choice as setColumns, but the names come from the SqlTable instead of parameters.
      if (StringUtils3.indexOf((String[])this.connection3.getDbOption(DbOptions.QueryFullMetadata), "Columns") > -1) {
         flag = true;
      } else {
         flag = (Boolean)this.connection3.getBooleanOption(DbOptions.AllowListExtraColumns, false);
      }

      String catalog_ = table.getCatalog();
      String schema_ = table.getSchema();
      String table_ = table.getName();
      if (flag) {
         this.filterColumns(columns, container, catalog_, schema_, table_);
      } else {
         container.putColumns(catalog_, schema_, table_, columns);
      }

      this.log(3, "Cached specified columns for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, table_, StringUtils3.intToString(columns.length));
   }

   @Override
   public SpParameterInfo[] getProcedureParameters(String catalog_, String schema_, String name) throws Exception {
      CacheContainer container = this.getContainer();
      if (container.isCached(MetadataType.SpParameters, catalog_, schema_, name)) {
         throw new CacheExpiredException("Expired", "Procedures");
      } else {
         SpParameterInfo[] rtn = container.getSpParameters(catalog_, schema_, name);
         if (rtn != null) {
            this.log(3, "Retrieved cached SpParameter for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, name, StringUtils3.intToString(rtn.length));
         } else {
            this.log(3, "Retrieved cached SpParameter for '{0}.{1}.{2}' failed.", catalog_, schema_, name);
         }

         return rtn;
      }
   }

   @Override
   public void setProcedureParameters(String catalog_, String schema_, String name, SpParameterInfo[] columns) throws Exception {
      CacheContainer container = this.getContainer();
      // Parameters are stored without a fetch level, unlike tables, procedures and functions.
      container.putSpParameters(catalog_, schema_, name, columns);
      this.log(3, "Cached SpParameter for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, name, StringUtils3.intToString(columns.length));
   }

   @Override
   public SpParameterInfo[] getFunctionParameters(String catalog_, String schema_, String name) throws Exception {
      CacheContainer container = this.getContainer();
      if (container.isCached(MetadataType.FunctionParameters, catalog_, schema_, name)) {
         throw new CacheExpiredException("Expired", "Functions");
      } else {
         SpParameterInfo[] rtn = container.getFunctionParameters(catalog_, schema_, name);
         if (rtn != null) {
            this.log(3, "Retrieved cached SpParameter for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, name, StringUtils3.intToString(rtn.length));
         } else {
            this.log(3, "Retrieved cached SpParameter for '{0}.{1}.{2}' failed.", catalog_, schema_, name);
         }

         return rtn;
      }
   }

   @Override
   public void setFunctionParameters(String catalog_, String schema_, String name, SpParameterInfo[] columns) throws Exception {
      CacheContainer container = this.getContainer();
      container.putFunctionParameters(catalog_, schema_, name, columns);
      this.log(3, "Cached SpParameter for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, name, StringUtils3.intToString(columns.length));
   }

   @Override
   public IndexInfo[] getIndexes(String catalog_, String schema_, String table_) throws Exception {
      CacheContainer container = this.getContainer();
      if (container.isCached(MetadataType.Indexes, catalog_, schema_, table_)) {
         throw new CacheExpiredException("Expired", "Indexes");
      } else {
         IndexInfo[] rtn = container.getIndexes(catalog_, schema_, table_);
         if (rtn != null) {
            this.log(3, "Retrieved cached indexes for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, table_, StringUtils3.intToString(rtn.length));
         } else {
            this.log(3, "Retrieved cached indexes for '{0}.{1}.{2}' failed.", catalog_, schema_, table_);
         }

         return rtn;
      }
   }

   @Override
   public PrimaryKeyInfo[] getPrimaryKeys(String catalog_, String schema_, String table_) throws Exception {
      CacheContainer container = this.getContainer();
      if (container.isCached(MetadataType.PrimaryKeys, catalog_, schema_, table_)) {
         throw new CacheExpiredException("Expired", "PrimaryKeys");
      } else {
         PrimaryKeyInfo[] rtn = container.getPrimaryKeys(catalog_, schema_, table_);
         if (rtn != null) {
            this.log(3, "Retrieved cached primary keys for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, table_, StringUtils3.intToString(rtn.length));
         } else {
            this.log(3, "Retrieved cached primary keys for '{0}.{1}.{2}' failed.", catalog_, schema_, table_);
         }

         return rtn;
      }
   }

   @Override
   public void setPrimaryKeys(String catalog_, String schema_, String table_, PrimaryKeyInfo[] keys) throws Exception {
      CacheContainer container = this.getContainer();
      container.putPrimaryKeys(catalog_, schema_, table_, keys);
      this.log(3, "Cached primary keys for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, table_, StringUtils3.intToString(keys.length));
   }

   @Override
   public ForeignKeyInfo[] getForeignKeys(String catalog_, String schema_, String table_, int direction) throws Exception {
      CacheContainer container = this.getContainer();
      // Direction 1 selects imported keys; every other value, including 0 or negative ones,
      // selects exported keys.
      MetadataType type_ = direction == 1 ? MetadataType.ImportedForeignKeys : MetadataType.ExportedForeignKeys;
      if (container.isCached(type_, catalog_, schema_, table_)) {
         throw new CacheExpiredException("Expired", "ForeignKeys");
      } else {
         ForeignKeyInfo[] rtn = container.getForeignKeys(catalog_, schema_, table_, type_);
         if (rtn != null) {
            this.log(3, "Retrieved cached foreign keys for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, table_, StringUtils3.intToString(rtn.length));
         } else {
            this.log(3, "Retrieved cached foreign keys for '{0}.{1}.{2}' failed.", catalog_, schema_, table_);
         }

         return rtn;
      }
   }

   @Override
   public void setIndexes(String catalog_, String schema_, String table_, IndexInfo[] indexes) throws Exception {
      CacheContainer container = this.getContainer();
      container.putIndexes(catalog_, schema_, table_, indexes);
      this.log(3, "Cached indexes for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, table_, StringUtils3.intToString(indexes.length));
   }

   @Override
   public void setForeignKeys(String catalog_, String schema_, String table_, int direction, ForeignKeyInfo[] keys) throws Exception {
      CacheContainer container = this.getContainer();
      // The raw direction is passed on, so the container maps it to imported or exported on its
      // own.
      container.putForeignKeys(catalog_, schema_, table_, direction, keys);
      this.log(3, "Cached foreign keys for '{0}.{1}.{2}', count: {3}.", catalog_, schema_, table_, StringUtils3.intToString(keys.length));
   }

   @Override
   public Object getEntry(String type, String catalog_, String schema_, String name) throws Exception {
      CacheContainer container = this.getContainer();
      // Type names are matched case-sensitively; an unknown type returns null rather than a lock.
      if ("ROOT".equals(type)) {
         return container.getLock(MetadataType.Root, catalog_, schema_, name);
      } else if ("CATALOG".equals(type)) {
         return container.getLock(MetadataType.Catalogs, catalog_, schema_, name);
      } else if ("SCHEMA".equals(type)) {
         return container.getLock(MetadataType.Schemas, catalog_, schema_, name);
      } else if ("TABLE".equals(type)) {
         return container.getLock(MetadataType.Tables, catalog_, schema_, name);
      } else if ("VIEW".equals(type)) {
         return container.getLock(MetadataType.Views, catalog_, schema_, name);
      } else if ("PROCEDURE".equals(type)) {
         return container.getLock(MetadataType.Procedures, catalog_, schema_, name);
      } else if ("FUNCTION".equals(type)) {
         return container.getLock(MetadataType.Functions, catalog_, schema_, name);
      } else if ("COLUMNS".equals(type)) {
         return container.getLock(MetadataType.Columns, catalog_, schema_, name);
      } else if ("INDEXES".equals(type)) {
         return container.getLock(MetadataType.Indexes, catalog_, schema_, name);
      } else if ("PARAMETERS".equals(type)) {
         return container.getLock(MetadataType.SpParameters, catalog_, schema_, name);
      } else if ("FUNC_PARAMETERS".equals(type)) {
         return container.getLock(MetadataType.FunctionParameters, catalog_, schema_, name);
      } else if ("PRIMARYKEYS".equals(type)) {
         return container.getLock(MetadataType.PrimaryKeys, catalog_, schema_, name);
      } else if ("IMPORTED_FOREIGNKEYS".equals(type)) {
         return container.getLock(MetadataType.ImportedForeignKeys, catalog_, schema_, name);
      } else {
         return "EXPORTED_FOREIGNKEYS".equals(type) ? container.getLock(MetadataType.ExportedForeignKeys, catalog_, schema_, name) : null;
      }
   }

   @Override
   public Object getEntries(String type, String catalog_, String schema_, String name) throws Exception {
      CacheContainer container = this.getContainer();
      // Unlike getEntry there is no ROOT branch, so a ROOT request falls through and returns null.
      if ("CATALOG".equals(type)) {
         return container.getSharedLock(MetadataType.Catalogs, catalog_, schema_, name);
      } else if ("SCHEMA".equals(type)) {
         return container.getSharedLock(MetadataType.Schemas, catalog_, schema_, name);
      } else if ("TABLE".equals(type)) {
         return container.getSharedLock(MetadataType.Tables, catalog_, schema_, name);
      } else if ("VIEW".equals(type)) {
         return container.getSharedLock(MetadataType.Views, catalog_, schema_, name);
      } else if ("PROCEDURE".equals(type)) {
         return container.getSharedLock(MetadataType.Procedures, catalog_, schema_, name);
      } else if ("FUNCTION".equals(type)) {
         return container.getSharedLock(MetadataType.Functions, catalog_, schema_, name);
      } else if ("COLUMNS".equals(type)) {
         return container.getSharedLock(MetadataType.Columns, catalog_, schema_, name);
      } else if ("INDEXES".equals(type)) {
         return container.getSharedLock(MetadataType.Indexes, catalog_, schema_, name);
      } else if ("PARAMETERS".equals(type)) {
         return container.getSharedLock(MetadataType.SpParameters, catalog_, schema_, name);
      } else if ("FUNC_PARAMETERS".equals(type)) {
         return container.getSharedLock(MetadataType.FunctionParameters, catalog_, schema_, name);
      } else if ("PRIMARYKEYS".equals(type)) {
         return container.getSharedLock(MetadataType.PrimaryKeys, catalog_, schema_, name);
      } else if ("IMPORTED_FOREIGNKEYS".equals(type)) {
         return container.getSharedLock(MetadataType.ImportedForeignKeys, catalog_, schema_, name);
      } else {
         return "EXPORTED_FOREIGNKEYS".equals(type) ? container.getSharedLock(MetadataType.ExportedForeignKeys, catalog_, schema_, name) : null;
      }
   }

   private int readDuration(int defaultDuration) {
      String cnxnDuration = this.connection3.getConnectionProperty("schemacacheduration");
      if (!StringUtils3.isNullOrEmpty(cnxnDuration)) {
         try {
            // A value that toInt cannot read as a number makes it throw ConnectorException, which
            // is logged below before falling back to the default.
            return StringUtils3.toInt(cnxnDuration, defaultDuration);
         } catch (ConnectorException e) {
            this.connection3.log(3, LogCategory.CONNECTION, "The QueryCache property requires a numeric value.");
         }
      }

      return defaultDuration;
   }

   private String resolveKey() {
      // The key is computed once and kept, so later calls reuse it even if the connection's
      // catalog name changes.
      if (StringUtils3.isNullOrEmpty(this.cacheKey)) {
         this.cacheKey = this.computeKey();
      }

      return this.cacheKey;
   }

   private String computeKey() {
      // Upper-casing makes catalog names that differ only in case share a container.
      return this.connection3.getCatalogName().toUpperCase();
   }

   protected CacheContainer getContainer() {
      String key = this.resolveKey();
      // The first lookup skips the lock; Hashtable's own methods synchronize each call, and a hit
      // returns at once.
      CacheContainer container = containers.get(key);
      if (container != null) {
         return container;
      } else {
         synchronized(containers) {
            // Checked again under the lock so that two callers who both missed above create only
            // one container and both get it.
            if (!containers.containsKey(key)) {
               CacheContainer newContainer = new CacheContainer(this.connection3, this.cacheDuration);
               containers.put(key, newContainer);
               container = newContainer;
            } else {
               container = containers.get(key);
            }

            return container;
         }
      }
   }

   // Caches the columns per table and returns those of the tables matching the given names.
   private ColumnInfo[] filterColumns(ColumnInfo[] columns, CacheContainer container, String catalog_, String schema_, String table_) {
      List<ColumnInfo> result = new ArrayList();
      TreeMap<String, List<ColumnInfo>> tables = this.groupColumnsByTable(columns);

      for (String key : tables.keySet()) {
         List<ColumnInfo> columns_ = tables.get(key);
         // Each group is stored under the names of its first column, so a result spanning many
         // tables fills an entry per table.
         if (container != null) {
            container.putColumns(columns_.get(0).getCatalogName(), columns_.get(0).getSchemaName(), columns_.get(0).getTableName(), columns_.toArray(new ColumnInfo[0]));
         }

         // Empty filter names match anything, and names compare without case; for example with
         // table "ORDERS" and groups ORDERS and ITEMS, both are cached but only the ORDERS columns
         // are returned.
         if (!StringUtils3.isNullOrEmpty(catalog_) && !StringUtils3.equalsIgnoreCase(columns_.get(0).getCatalogName(), catalog_)
               || !StringUtils3.isNullOrEmpty(schema_) && !StringUtils3.equalsIgnoreCase(columns_.get(0).getSchemaName(), schema_)
               || !StringUtils3.isNullOrEmpty(table_) && !StringUtils3.equalsIgnoreCase(columns_.get(0).getTableName(), table_)) {
            continue;
         }

         result.addAll(columns_);
      }

      return result.toArray(new ColumnInfo[0]);
   }

   private TreeMap<String, List<ColumnInfo>> groupColumnsByTable(ColumnInfo[] columns) {
      // Keys compare without case, so names differing only in case land in one group, and
      // iteration runs in key order rather than input order.
      TreeMap<String, List<ColumnInfo>> tables = new TreeMap(String.CASE_INSENSITIVE_ORDER);

      for (ColumnInfo column : columns) {
         // A new key is built only when the table differs from the last one, so runs of columns
         // from one table reuse the same key string.
         if (this.lastKey == null) {
            this.lastKey = CacheContainer.makeKey(column.getCatalogName(), column.getSchemaName(), column.getTableName());
         } else if (this.isDifferentTable(column.getCatalogName(), column.getSchemaName(), column.getTableName())) {
            this.lastKey = CacheContainer.makeKey(column.getCatalogName(), column.getSchemaName(), column.getTableName());
         }

         // Columns of one table that are not adjacent in the input still join the same list,
         // because the rebuilt key finds the existing group.
         if (tables.containsKey(this.lastKey)) {
            ((List)tables.get(this.lastKey)).add(column);
         } else {
            List<ColumnInfo> list = new ArrayList();
            list.add(column);
            tables.put(this.lastKey, list);
         }
      }

      return tables;
   }

   // Compares the names, from the end, with the last built key, skipping its '\0' separators.
   private boolean isDifferentTable(String catalog_, String schema_, String table_) {
      // The table name is walked from its last character, so the check depends on the table name
      // sitting at the end of the key.
      int i = table_.length() - 1;
      int j = this.lastKey.length() - 1;

      while (i >= 0) {
         char c = this.lastKey.charAt(j);
         if (c == 0) {
            --j;
            continue;
         }

         // Each character is upper-cased before comparing, so a match needs the key to hold
         // upper-case characters; for table "ab" the key's last non-zero characters must be 'B'
         // then 'A'.
         if (c != Character.toUpperCase(table_.charAt(i))) {
            return true;
         }

         --i;
         --j;
      }

      if (StringUtils3.isNullOrEmpty(schema_)) {
         // With no schema given, any non-zero character before the table part with more key to the
         // left means the key holds a schema, so the table differs.
         if (j > 0 && this.lastKey.charAt(j) != 0) {
            return true;
         }
         return false;
      }

      int k = schema_.length() - 1;

      while (k >= 0) {
         char c = this.lastKey.charAt(j);
         if (c == 0) {
            --j;
            continue;
         }

         if (c != Character.toUpperCase(schema_.charAt(k))) {
            return true;
         }

         --k;
         --j;
      }

      if (StringUtils3.isNullOrEmpty(catalog_)) {
         if (j > 0 && this.lastKey.charAt(j) != 0) {
            return true;
         }
         return false;
      }

      int m = catalog_.length() - 1;

      while (m >= 0) {
         // Running out of key before the catalog name is fully matched means the key's catalog is
         // shorter, so the table differs.
         if (j < 0) {
            return true;
         }
         char c = this.lastKey.charAt(j);
         if (c == 0) {
            --j;
            continue;
         }

         if (c != Character.toUpperCase(catalog_.charAt(m))) {
            return true;
         }

         --m;
         --j;
      }

      // After the catalog is matched, any remaining non-zero character means the key's catalog is
      // longer than the one given.
      if (j > 0 && this.lastKey.charAt(j) != 0) {
         return true;
      }
      return false;
   }

   private void log(int level, String message, Object... args) {
      // Messages are written only when the connection supplied a logger, though they go out
      // through the connection's log method with the METADATA category.
      if (this.logger3 != null) {
         this.connection3.log(level, LogCategory.METADATA, message, args);
      }

   }
}
