/*
 * Caches metadata for one catalog as a map from normalized schema name to a MetadataCache, and
 * cacheState records how fully the schema list itself is known. Entries arrive through putEntry
 * and the update methods and leave through invalidate. Reads go through listEntries, which returns
 * null when that state does not cover the request. The map is a synchronized LinkedHashMap, so
 * schemas keep insertion order, and whole-map loops use getSchemaList, which copies the values
 * while holding the map's lock.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.SchemaInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CatalogSchemaCache {
   /**
    * Empty after construction or a full schema invalidation, Partial after one cached schema is
    * dropped; Full is read here but never assigned in this class, and copy carries the value over.
    */
   public FetchLevel cacheState;
   private MetadataCacheOptions options;
   private CatalogInfo catalogInfo;
   private Map<String, MetadataCache> schemas;

   public CatalogSchemaCache(CatalogInfo catalogInfo, MetadataCacheOptions options) {
      this.catalogInfo = catalogInfo;
      this.options = options;
      this.cacheState = FetchLevel.Empty;
      this.schemas = Collections.synchronizedMap(new LinkedHashMap());
   }

   public CatalogInfo getCatalogInfo() {
      return this.catalogInfo;
   }

   /**
    * Schemas with a null schema drops every cached schema and resets the state to Empty; Schemas
    * with a name removes that one entry and lowers the state to Partial, but only when it was
    * cached. Other types go to the named schema's cache, or to every cached schema when schema is
    * null.
    */
   public void invalidate(MetadataType type, String schema, String name) {
      if(type == MetadataType.Schemas) {
         if(schema == null) {
            this.schemas = Collections.synchronizedMap(new LinkedHashMap());
            this.cacheState = FetchLevel.Empty;
         } else {
            String key = CacheContainer.normalize(schema);
            if(this.schemas.containsKey(key)) {
               // The removal is made on a copy from copyMap that then replaces the field, so the
               // old map object is not modified.
               Map copy = CacheContainer.copyMap(this.schemas);
               copy.remove(key);
               this.schemas = copy;
               this.cacheState = FetchLevel.Partial;
            }
         }
      } else if(schema == null) {
         List schemaList = this.getSchemaList();
         Iterator iterator = schemaList.iterator();

         while(iterator.hasNext()) {
            MetadataCache schemaCache = (MetadataCache)iterator.next();
            schemaCache.invalidate(type, name);
         }
      } else {
         MetadataCache schemaCache = this.getSchemaCache(schema);
         // getSchemaCache returns null for an uncached schema, which has nothing to invalidate.
         if(schemaCache != null) {
            schemaCache.invalidate(type, name);
         }
      }

   }

   public MetadataCache getSchemaCache(String schema) {
      MetadataCache schemaCache = null;
      String key = CacheContainer.normalize(schema);
      if(this.schemas.containsKey(key)) {
         schemaCache = this.schemas.get(key);
      }

      return schemaCache;
   }

   private List<MetadataCache> getSchemaList() {
      ArrayList list = new ArrayList();
      // Iterating a Collections.synchronizedMap view requires holding the map's own lock; the
      // values are copied out so callers can loop without it.
      synchronized(this.schemas) {
         Iterator iterator = this.schemas.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            list.add((MetadataCache)entry.getValue());
         }

         return list;
      }
   }

   public void updateTables(String schema, String[] tableTypes, FetchLevel level) {
      this.updateState(MetadataType.Tables, level, schema, tableTypes);
   }

   public void updateProcedures(String schema, FetchLevel level) {
      this.updateState(MetadataType.Procedures, level, schema, (String[])null);
   }

   public void updateFunctions(String schema, FetchLevel level) {
      this.updateState(MetadataType.Functions, level, schema, (String[])null);
   }

   /**
    * For Schemas the key comes from name and value must be a SchemaInfo; for other types the key
    * comes from schema and the value goes into that schema's cache, created on first use with the
    * catalog name (null without CatalogInfo). cacheState is never changed here.
    */
   public void putEntry(MetadataType type, String schema, String name, Object value) {
      if(type == MetadataType.Schemas) {
         String key = CacheContainer.normalize(name);
         if(!this.schemas.containsKey(key)) {
            this.schemas.put(key, new MetadataCache((SchemaInfo)value, this.options));
         } else {
            // Remove-then-put moves the schema to the end of the LinkedHashMap order and replaces
            // its cache, dropping the entries it held.
            this.schemas.remove(key);
            this.schemas.put(key, new MetadataCache((SchemaInfo)value, this.options));
         }
      } else {
         MetadataCache schemaCache = null;
         String key = CacheContainer.normalize(schema);
         if(this.schemas.containsKey(key)) {
            schemaCache = this.schemas.get(key);
            schemaCache.putEntry(type, name, value);
         } else {
            schemaCache = new MetadataCache(new SchemaInfo(this.catalogInfo == null?null:this.catalogInfo.getCatalogName(), schema, null), this.options);
            schemaCache.putEntry(type, name, value);
            this.schemas.put(key, schemaCache);
         }

      }
   }

   public List<Object> listEntries(MetadataType type, String schema, String name, String[] tableTypes) {
      ArrayList schemaCaches = new ArrayList();
      if(schema == null) {
         schemaCaches.addAll(this.getSchemaList());
      } else {
         MetadataCache schemaCache = this.getSchemaCache(schema);
         if(schemaCache != null) {
            schemaCaches.add(schemaCache);
         }
      }

      // Example: schema "sales" is not cached. With cacheState Partial this returns null; with
      // Full it returns an empty list.
      if(MetadataType.Schemas == type) {
         if(schema == null && this.cacheState != FetchLevel.Full) {
            return null;
         } else if(schemaCaches.size() != 0 || this.cacheState == FetchLevel.Full) {
            ArrayList schemaInfos = new ArrayList();
            Iterator iterator = schemaCaches.iterator();

            while(iterator.hasNext()) {
               MetadataCache schemaCache = (MetadataCache)iterator.next();
               schemaInfos.add(schemaCache.getSchemaInfo());
            }

            return schemaInfos;
         } else {
            return null;
         }
      } else {
         // a fully fetched table list answers without a complete schema list
         if(this.options.tablesLevel != FetchLevel.Full || type != MetadataType.Tables) {
            if(schema == null && this.cacheState != FetchLevel.Full) {
               return null;
            }

            if(schemaCaches.size() == 0 && this.cacheState != FetchLevel.Full) {
               return null;
            }
         }

         ArrayList entries = new ArrayList();
         Iterator iterator = schemaCaches.iterator();

         while(iterator.hasNext()) {
            MetadataCache schemaCache = (MetadataCache)iterator.next();
            // One schema cache answering null makes the whole result null, so partial lists are
            // not merged.
            List schemaEntries = schemaCache.listEntries(type, name, tableTypes);
            if(schemaEntries == null) {
               return null;
            }

            entries.addAll(schemaEntries);
         }

         return entries;
      }
   }

   /**
    * Shares catalogInfo and options with the original; the copy gets its own map object built by
    * copyMap.
    */
   public CatalogSchemaCache copy() {
      CatalogSchemaCache copy = new CatalogSchemaCache(this.catalogInfo, this.options);
      copy.cacheState = this.cacheState;
      copy.schemas = CacheContainer.copyMap(this.schemas);
      return copy;
   }

   /**
    * A null schema sets the level on every cached schema; a named schema that is not cached is
    * ignored, so the level is not recorded for it.
    */
   private void updateState(MetadataType type, FetchLevel level, String schema, String[] tableTypes) {
      MetadataCache schemaCache;
      Iterator iterator;
      if(schema == null) {
         iterator = this.getSchemaList().iterator();

         while(iterator.hasNext()) {
            schemaCache = (MetadataCache)iterator.next();
            schemaCache.setState(type, level, tableTypes);
         }
      } else {
         schemaCache = this.getSchemaCache(schema);
         if(schemaCache != null) {
            schemaCache.setState(type, level, tableTypes);
         }
      }

   }

   public Object clone() throws CloneNotSupportedException {
      return this.copy();
   }
}
