package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CacheContainer {

  private String schemaName;
  private String catalogName;
  private CatalogCache catalogCache;
  private Object rootLock = new Object();
  private Object sharedLock = new Object();
  private Hashtable<String, Object> keyLocks = new Hashtable<>();
  private Hashtable<String, TimedValue> indexCache = new Hashtable<>();
  private Hashtable<String, TimedValue> columnCache = new Hashtable<>();
  private Hashtable<String, TimedValue> spParameterCache = new Hashtable<>();
  private Hashtable<String, TimedValue> functionParameterCache = new Hashtable<>();
  private Hashtable<String, TimedValue> primaryKeyCache = new Hashtable<>();
  private Hashtable<String, TimedValue> importedKeyCache = new Hashtable<>();
  private Hashtable<String, TimedValue> exportedKeyCache = new Hashtable<>();
  private boolean columnsFetched = false;
  private MetadataCacheOptions options = null;
  private int nestingDepth;
  private int timeout;

  public CacheContainer(ConnectionContext context, int timeout) {
    this.catalogName = context.getCatalogName();
    this.schemaName = context.getSchemaName();
    this.timeout = timeout;
    this.nestingDepth = 1;
    this.options = new MetadataCacheOptions();
    this.options.extension = context.getTableTypeExtension();
    this.options.fullMetadataTypes = (String[]) context.getDbOption(DbOptions.QueryFullMetadata);
    this.options.supportsMultipleSchemas = context.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
    this.options.supportsMultipleCatalogs = context.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
    this.catalogCache = new CatalogCache(this.options);
  }

  private CacheContainer(int timeout, String catalogName, String schemaName, MetadataCacheOptions source) {
    this.catalogName = catalogName;
    this.schemaName = schemaName;
    this.timeout = timeout;
    this.nestingDepth = 1;
    this.options = new MetadataCacheOptions();
    this.options.fullMetadataTypes = source.fullMetadataTypes;
    this.options.extension = source.extension;
    this.options.supportsMultipleSchemas = source.supportsMultipleSchemas;
    this.options.supportsMultipleCatalogs = source.supportsMultipleCatalogs;
  }

  private CacheContainer(ConnectionContext context, int timeout, Object rootLock, Object sharedLock) {
    this.catalogName = context.getCatalogName();
    this.schemaName = context.getSchemaName();
    this.timeout = timeout;
    this.nestingDepth = 1;
    this.options = new MetadataCacheOptions();
    this.options.extension = context.getTableTypeExtension();
    this.options.fullMetadataTypes = (String[]) context.getDbOption(DbOptions.QueryFullMetadata);
    this.options.supportsMultipleSchemas = context.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
    this.options.supportsMultipleCatalogs = context.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
    this.catalogCache = new CatalogCache(this.options);
    this.rootLock = rootLock;
    this.sharedLock = sharedLock;
  }

  public CacheContainer withTimeout(ConnectionContext context, int timeout) {
    return new CacheContainer(context, timeout, this.rootLock, this.sharedLock);
  }

  public static String normalize(String value) {
    return value == null?"":value.toUpperCase();
  }

  // A synchronized copy in the same order, taken under the source map's lock.
  public static <V> Map<String, V> copyMap(Map<String, V> map) {
    synchronized(map) {
      return Collections.synchronizedMap(new LinkedHashMap<String, V>(map));
    }
  }

  // Builds an upper-case key of the form "catalog\0schema\0table\0"; null parts stay empty.
  public static String makeKey(String catalog, String schema, String table) {
    String key;
    if(catalog != null) {
      if(schema != null) {
        if(table != null) {
          key = catalog + "\u0000" + schema + "\u0000" + table + "\u0000";
        } else {
          key = catalog + "\u0000" + schema + "\u0000\u0000";
        }
      } else if(table != null) {
        key = catalog + "\u0000\u0000" + table + "\u0000";
      } else {
        key = catalog + "\u0000\u0000\u0000";
      }
    } else if(schema != null) {
      if(table != null) {
        key = "\u0000" + schema + "\u0000" + table + "\u0000";
      } else {
        key = "\u0000" + schema + "\u0000\u0000";
      }
    } else if(table != null) {
      key = "\u0000\u0000" + table + "\u0000";
    } else {
      key = "\u0000\u0000\u0000";
    }
    return key.toUpperCase();
  }

  public void putCatalogs(CatalogInfo[] infos) {
    for(int index = 0; index < infos.length; ++index) {
      this.catalogCache.store(MetadataType.Catalogs, infos[index].getCatalogName(), (String)null, (String)null, new CatalogSchemaCache(infos[index], this.options));
    }

  }

  public CatalogInfo[] getCatalogs() {
    List list = this.catalogCache.fetch(MetadataType.Catalogs, (String)null, (String)null, (String)null, (String[])null);
    if(list != null) {
      CatalogInfo[] infos = new CatalogInfo[list.size()];

      for(int index = 0; index < infos.length; ++index) {
        infos[index] = (CatalogInfo)list.get(index);
      }

      return infos;
    } else {
      return null;
    }
  }

  public void putSchemas(String catalog, SchemaInfo[] infos) {
    for(int index = 0; index < infos.length; ++index) {
      SchemaInfo info = infos[index];
      String resolvedCatalog = this.resolveCatalog(catalog, info.getCatalogName());
      String schema = info.getSchemaName();
      this.catalogCache.store(MetadataType.Schemas, resolvedCatalog, (String)null, schema, info);
    }

  }

  public SchemaInfo[] getSchemas(String catalog) {
    List list = this.catalogCache.fetch(MetadataType.Schemas, catalog, (String)null, (String)null, (String[])null);
    if(list != null) {
      SchemaInfo[] infos = new SchemaInfo[list.size()];

      for(int index = 0; index < infos.length; ++index) {
        infos[index] = (SchemaInfo)list.get(index);
      }

      return infos;
    } else {
      return null;
    }
  }

  public void putTables(String catalog, String schema, TableInfo[] infos) {
    for(int index = 0; index < infos.length; ++index) {
      TableInfo info = infos[index];
      String resolvedCatalog = this.resolveCatalog(catalog, info.getCatalogName());
      String resolvedSchema = this.resolveSchema(schema, info.getSchemaName());
      this.catalogCache.store(MetadataType.Tables, resolvedCatalog, resolvedSchema, info.getTableName(), info);
    }

  }

  public TableInfo[] getTables(String catalog, String schema, String table, String[] tableTypes) {
    if(!this.options.supportsMultipleCatalogs) {
      catalog = this.catalogName;
    }

    if(!this.options.supportsMultipleSchemas) {
      schema = this.schemaName;
    }

    List list = this.catalogCache.fetch(MetadataType.Tables, catalog, schema, table, tableTypes);
    if(list != null) {
      List filtered = new ArrayList(list.size());

      for(int index = 0; index < list.size(); ++index) {
        TableInfo info = (TableInfo)list.get(index);
        if(tableTypes == null || StringUtils3.contains(tableTypes, info.getTableType())) {
          filtered.add(info);
        }
      }

      return (TableInfo[])filtered.toArray(new TableInfo[filtered.size()]);
    } else {
      return null;
    }
  }

  public void putProcedures(String catalog, String schema, SpInfo[] infos) {
    for(int index = 0; index < infos.length; ++index) {
      SpInfo info = infos[index];
      String resolvedCatalog = this.resolveCatalog(catalog, info.getCatalogName());
      String resolvedSchema = this.resolveSchema(schema, info.getSchemaName());
      this.catalogCache.store(MetadataType.Procedures, resolvedCatalog, resolvedSchema, info.getProcedureName(), info);
    }

  }

  public SpInfo[] getProcedures(String catalog, String schema, String procedure) {
    if(!this.options.supportsMultipleCatalogs) {
      catalog = this.catalogName;
    }

    if(!this.options.supportsMultipleSchemas) {
      schema = this.schemaName;
    }

    List list = this.catalogCache.fetch(MetadataType.Procedures, catalog, schema, procedure, (String[])null);
    if(list != null) {
      SpInfo[] infos = new SpInfo[list.size()];

      for(int index = 0; index < infos.length; ++index) {
        infos[index] = (SpInfo)list.get(index);
      }

      return infos;
    } else {
      return null;
    }
  }

  public void putFunctions(String catalog, String schema, SpInfo[] infos) {
    for(int index = 0; index < infos.length; ++index) {
      SpInfo info = infos[index];
      String resolvedCatalog = this.resolveCatalog(catalog, info.getCatalogName());
      String resolvedSchema = this.resolveSchema(schema, info.getSchemaName());
      this.catalogCache.store(MetadataType.Functions, resolvedCatalog, resolvedSchema, info.getProcedureName(), info);
    }

  }

  public SpInfo[] getFunctions(String catalog, String schema, String function) {
    if(!this.options.supportsMultipleCatalogs) {
      catalog = this.catalogName;
    }

    if(!this.options.supportsMultipleSchemas) {
      schema = this.schemaName;
    }

    List list = this.catalogCache.fetch(MetadataType.Functions, catalog, schema, function, (String[])null);
    if(list != null) {
      SpInfo[] infos = new SpInfo[list.size()];

      for(int index = 0; index < infos.length; ++index) {
        infos[index] = (SpInfo)list.get(index);
      }

      return infos;
    } else {
      return null;
    }
  }

  public ColumnInfo[] getColumns(String catalog, String schema, String table) {
    if(catalog == null) {
      catalog = this.catalogName;
    }

    if(schema == null) {
      schema = this.schemaName;
    }

    String key = makeKey(catalog, schema, table);
    if(!StringUtils3.isNullOrEmpty(catalog) && !StringUtils3.isNullOrEmpty(schema) && !StringUtils3.isNullOrEmpty(table)) {
      if(this.columnCache.containsKey(key)) {
        return (ColumnInfo[])this.columnCache.get(key).value;
      }
    } else {
      String catalogPattern = StringUtils3.normalizePattern(catalog);
      String schemaPattern = StringUtils3.normalizePattern(schema);
      String tablePattern = StringUtils3.normalizePattern(table);
      List list = null;
      Enumeration enumeration = this.columnCache.keys();

      while(enumeration.hasMoreElements()) {
        String cachedKey = (String)enumeration.nextElement();
        String[] parts = StringUtils3.split(cachedKey, false, "\u0000", false);
        if(!StringUtils3.isNullOrEmpty(catalogPattern) && !StringUtils3.matchesPattern(parts[0], catalogPattern)
            || !StringUtils3.isNullOrEmpty(schemaPattern) && !StringUtils3.matchesPattern(parts[1], schemaPattern)
            || !StringUtils3.isNullOrEmpty(tablePattern) && !StringUtils3.matchesPattern(parts[2], tablePattern)) {
          continue;
        }

        if(list == null) {
          list = new ArrayList();
        }

        ColumnInfo[] columns = (ColumnInfo[])this.columnCache.get(cachedKey).value;
        for(ColumnInfo info : columns) {
          list.add(info);
        }
      }

      if(list != null) {
        return (ColumnInfo[])list.toArray(new ColumnInfo[list.size()]);
      }
    }

    if(this.columnsFetched) {
      return new ColumnInfo[0];
    } else {
      return null;
    }
  }

  public SpParameterInfo[] getSpParameters(String catalog, String schema, String procedure) {
    if(catalog == null) {
      catalog = this.catalogName;
    }

    if(schema == null) {
      schema = this.schemaName;
    }

    String key = makeKey(catalog, schema, procedure);
    return this.spParameterCache.containsKey(key)?(SpParameterInfo[])this.spParameterCache.get(key).value:null;
  }

  public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String function) {
    if(catalog == null) {
      catalog = this.catalogName;
    }

    if(schema == null) {
      schema = this.schemaName;
    }

    String key = makeKey(catalog, schema, function);
    return this.functionParameterCache.containsKey(key)?(SpParameterInfo[])this.functionParameterCache.get(key).value:null;
  }

  public IndexInfo[] getIndexes(String catalog, String schema, String table) {
    if(catalog == null) {
      catalog = this.catalogName;
    }

    if(schema == null) {
      schema = this.schemaName;
    }

    String key = makeKey(catalog, schema, table);
    return this.indexCache.containsKey(key)?(IndexInfo[])this.indexCache.get(key).value:null;
  }

  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) {
    if(catalog == null) {
      catalog = this.catalogName;
    }

    if(schema == null) {
      schema = this.schemaName;
    }

    if(table != null) {
      String key = makeKey(catalog, schema, table);
      if(this.primaryKeyCache.containsKey(key)) {
        return (PrimaryKeyInfo[])this.primaryKeyCache.get(key).value;
      }

      if(this.options.primaryKeysLevel == FetchLevel.Full) {
        String suffix = null;
        List list = null;
        if(!StringUtils3.isNullOrEmpty(schema)) {
          if(StringUtils3.isNullOrEmpty(catalog)) {
            suffix = makeKey((String)null, schema, table).substring(1);
          }
        } else {
          suffix = makeKey((String)null, (String)null, table).substring(2);
        }

        Enumeration enumeration = this.primaryKeyCache.keys();
        while(enumeration.hasMoreElements()) {
          String cachedKey = (String)enumeration.nextElement();
          if(StringUtils3.endsWith(cachedKey, suffix, false)) {
            if(list == null) {
              list = new ArrayList();
            }

            PrimaryKeyInfo[] keys = (PrimaryKeyInfo[])this.primaryKeyCache.get(cachedKey).value;
            for(PrimaryKeyInfo info : keys) {
              list.add(info);
            }
          }
        }

        return list == null?null:(PrimaryKeyInfo[])list.toArray(new PrimaryKeyInfo[list.size()]);
      }

      return null;
    }

    List list = null;
    if(this.options.primaryKeysLevel == FetchLevel.Full) {
      String prefix;
      if(!StringUtils3.isNullOrEmpty(catalog)) {
        if(!StringUtils3.isNullOrEmpty(schema)) {
          String fullKey = makeKey(catalog, schema, (String)null);
          prefix = fullKey.substring(0, fullKey.length() - 1);
        } else {
          String fullKey = makeKey(catalog, (String)null, (String)null);
          prefix = fullKey.substring(0, fullKey.length() - 2);
        }
      } else {
        String fullKey = makeKey(catalog, (String)null, (String)null);
        prefix = fullKey.substring(0, fullKey.length() - 3);
      }

      Enumeration enumeration = this.primaryKeyCache.keys();
      while(enumeration.hasMoreElements()) {
        String cachedKey = (String)enumeration.nextElement();
        if(StringUtils3.startsWith(cachedKey, prefix, false)) {
          if(list == null) {
            list = new ArrayList();
          }

          PrimaryKeyInfo[] keys = (PrimaryKeyInfo[])this.primaryKeyCache.get(cachedKey).value;
          for(PrimaryKeyInfo info : keys) {
            list.add(info);
          }
        }
      }
    }

    return list == null?null:(PrimaryKeyInfo[])list.toArray(new PrimaryKeyInfo[list.size()]);
  }

  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, MetadataType type) {
    if(catalog == null) {
      catalog = this.catalogName;
    }

    if(schema == null) {
      schema = this.schemaName;
    }

    if(table != null) {
      String key = makeKey(catalog, schema, table);
      if(type == MetadataType.ImportedForeignKeys) {
        if(this.importedKeyCache.containsKey(key)) {
          return (ForeignKeyInfo[])this.importedKeyCache.get(key).value;
        }

        if(this.options.importedKeysLevel == FetchLevel.Full) {
          String suffix = null;
          List list = null;
          if(!StringUtils3.isNullOrEmpty(schema)) {
            if(StringUtils3.isNullOrEmpty(catalog)) {
              suffix = makeKey((String)null, schema, table).substring(1);
            }
          } else {
            suffix = makeKey((String)null, (String)null, table).substring(2);
          }

          Enumeration enumeration = this.importedKeyCache.keys();
          while(enumeration.hasMoreElements()) {
            String cachedKey = (String)enumeration.nextElement();
            if(StringUtils3.endsWith(cachedKey, suffix, false)) {
              if(list == null) {
                list = new ArrayList();
              }

              ForeignKeyInfo[] keys = (ForeignKeyInfo[])this.importedKeyCache.get(cachedKey).value;
              for(ForeignKeyInfo info : keys) {
                list.add(info);
              }
            }
          }

          return list == null?null:(ForeignKeyInfo[])list.toArray(new ForeignKeyInfo[list.size()]);
        }
      } else if(type == MetadataType.ExportedForeignKeys) {
        if(this.exportedKeyCache.containsKey(key)) {
          return (ForeignKeyInfo[])this.exportedKeyCache.get(key).value;
        }

        if(this.options.exportedKeysLevel == FetchLevel.Full) {
          String suffix = null;
          List list = null;
          if(!StringUtils3.isNullOrEmpty(schema)) {
            if(StringUtils3.isNullOrEmpty(catalog)) {
              suffix = makeKey((String)null, schema, table).substring(1);
            }
          } else {
            suffix = makeKey((String)null, (String)null, table).substring(2);
          }

          Enumeration enumeration = this.exportedKeyCache.keys();
          while(enumeration.hasMoreElements()) {
            String cachedKey = (String)enumeration.nextElement();
            if(StringUtils3.endsWith(cachedKey, suffix, false)) {
              if(list == null) {
                list = new ArrayList();
              }

              ForeignKeyInfo[] keys = (ForeignKeyInfo[])this.exportedKeyCache.get(cachedKey).value;
              for(ForeignKeyInfo info : keys) {
                list.add(info);
              }
            }
          }

          return list == null?null:(ForeignKeyInfo[])list.toArray(new ForeignKeyInfo[list.size()]);
        }
      }
    } else {
      List list = null;
      String prefix;
      if(!StringUtils3.isNullOrEmpty(catalog)) {
        if(!StringUtils3.isNullOrEmpty(schema)) {
          String fullKey = makeKey(catalog, schema, (String)null);
          prefix = fullKey.substring(0, fullKey.length() - 1);
        } else {
          String fullKey = makeKey(catalog, (String)null, (String)null);
          prefix = fullKey.substring(0, fullKey.length() - 2);
        }
      } else {
        String fullKey = makeKey(catalog, (String)null, (String)null);
        prefix = fullKey.substring(0, fullKey.length() - 3);
      }

      if(type == MetadataType.ImportedForeignKeys && this.options.importedKeysLevel == FetchLevel.Full) {
        Enumeration enumeration = this.importedKeyCache.keys();
        while(enumeration.hasMoreElements()) {
          String cachedKey = (String)enumeration.nextElement();
          if(StringUtils3.startsWith(cachedKey, prefix, false)) {
            if(list == null) {
              list = new ArrayList();
            }

            ForeignKeyInfo[] keys = (ForeignKeyInfo[])this.importedKeyCache.get(cachedKey).value;
            for(ForeignKeyInfo info : keys) {
              list.add(info);
            }
          }
        }

        return list == null?null:(ForeignKeyInfo[])list.toArray(new ForeignKeyInfo[list.size()]);
      }

      if(type == MetadataType.ExportedForeignKeys && this.options.exportedKeysLevel == FetchLevel.Full) {
        Enumeration enumeration = this.exportedKeyCache.keys();
        while(enumeration.hasMoreElements()) {
          String cachedKey = (String)enumeration.nextElement();
          if(StringUtils3.startsWith(cachedKey, prefix, false)) {
            if(list == null) {
              list = new ArrayList();
            }

            ForeignKeyInfo[] keys = (ForeignKeyInfo[])this.exportedKeyCache.get(cachedKey).value;
            for(ForeignKeyInfo info : keys) {
              list.add(info);
            }
          }
        }

        return list == null?null:(ForeignKeyInfo[])list.toArray(new ForeignKeyInfo[list.size()]);
      }
    }

    return null;
  }

  public void putIndexes(String catalog, String schema, String table, IndexInfo[] infos) {
    if(infos != null && infos.length != 0) {
      this.storeIndexes(makeKey(this.resolveCatalog(catalog, infos[0].getCatalogName()), this.resolveSchema(schema, infos[0].getSchemaName()), table), infos);
    } else {
      this.storeIndexes(makeKey(this.resolveCatalog(catalog, (String)null), this.resolveSchema(schema, (String)null), table), new IndexInfo[0]);
    }

  }

  public void putPrimaryKeys(String catalog, String schema, String table, PrimaryKeyInfo[] infos) {
    if(infos != null && infos.length != 0) {
      if(!(table != null && (catalog != null || !this.options.supportsMultipleCatalogs) && (schema != null || !this.options.supportsMultipleSchemas))) {
        // Keys span several tables: group them per table key.
        Hashtable<String, List<PrimaryKeyInfo>> grouped = new Hashtable<>();
        for(PrimaryKeyInfo info : infos) {
          String key = makeKey(this.resolveCatalog(catalog, info.getCatalogName()), this.resolveSchema(schema, info.getSchemaName()), info.getTableName());
          List<PrimaryKeyInfo> list;
          if(grouped.containsKey(key)) {
            list = grouped.get(key);
          } else {
            list = new ArrayList<>();
            grouped.put(key, list);
          }

          list.add(info);
        }

        Enumeration<String> enumeration = grouped.keys();
        while(enumeration.hasMoreElements()) {
          String key = enumeration.nextElement();
          List<PrimaryKeyInfo> list = grouped.get(key);
          this.storePrimaryKeys(key, list.toArray(new PrimaryKeyInfo[list.size()]));
        }

        if(table == null && (!this.options.supportsMultipleCatalogs || catalog == null) && (!this.options.supportsMultipleSchemas || schema == null)) {
          this.options.primaryKeysLevel = FetchLevel.Full;
        }
      } else {
        this.storePrimaryKeys(makeKey(this.resolveCatalog(catalog, infos[0].getCatalogName()), this.resolveSchema(schema, infos[0].getSchemaName()), table), infos);
      }
    } else {
      this.storePrimaryKeys(makeKey(this.resolveCatalog(catalog, (String)null), this.resolveSchema(schema, (String)null), table), new PrimaryKeyInfo[0]);
    }

  }

  public void putForeignKeys(String catalog, String schema, String table, int direction, ForeignKeyInfo[] infos) {
    if(infos != null && infos.length != 0) {
      if(!(table != null && (catalog != null || !this.options.supportsMultipleCatalogs) && (schema != null || !this.options.supportsMultipleSchemas))) {
        // Keys span several tables: group them per table key.
        Hashtable<String, List<ForeignKeyInfo>> grouped = new Hashtable<>();
        for(int index = 0; index < infos.length; ++index) {
          ForeignKeyInfo info = infos[index];
          String key = makeKey(this.resolveCatalog(catalog, direction == 1?info.getFkCatalogName():info.getPkCatalogName()),
              this.resolveSchema(schema, direction == 1?info.getFkSchemaName():info.getPkSchemaName()),
              direction == 1?info.getFkTableName():info.getPkTableName());
          List<ForeignKeyInfo> list;
          if(grouped.containsKey(key)) {
            list = grouped.get(key);
          } else {
            list = new ArrayList<>();
            grouped.put(key, list);
          }

          list.add(info);
        }

        Enumeration<String> enumeration = grouped.keys();
        while(enumeration.hasMoreElements()) {
          String key = enumeration.nextElement();
          List<ForeignKeyInfo> list = grouped.get(key);
          this.storeForeignKeys(key, direction, list.toArray(new ForeignKeyInfo[list.size()]));
        }

        if(table == null && (!this.options.supportsMultipleCatalogs || catalog == null) && (!this.options.supportsMultipleSchemas || schema == null)) {
          if(direction == 1) {
            this.options.importedKeysLevel = FetchLevel.Full;
          } else if(direction == 2) {
            this.options.exportedKeysLevel = FetchLevel.Full;
          }
        }
      } else {
        this.storeForeignKeys(makeKey(this.resolveCatalog(catalog, direction == 1?infos[0].getFkCatalogName():infos[0].getPkCatalogName()),
            this.resolveSchema(schema, direction == 1?infos[0].getFkSchemaName():infos[0].getPkSchemaName()), table), direction, infos);
      }
    } else {
      this.storeForeignKeys(makeKey(this.resolveCatalog(catalog, (String)null), this.resolveSchema(schema, (String)null), table), direction, new ForeignKeyInfo[0]);
    }

  }

  public void putColumns(String catalog, String schema, String table, ColumnInfo[] infos) {
    if(infos != null && infos.length != 0) {
      if(!(table != null && (catalog != null || !this.options.supportsMultipleCatalogs) && (schema != null || !this.options.supportsMultipleSchemas))) {
        // Columns span several tables: group them per table key.
        Hashtable<String, List<ColumnInfo>> grouped = new Hashtable<>();
        int count = infos == null?0:infos.length;
        for(int index = 0; index < count; ++index) {
          ColumnInfo info = infos[index];
          String key = makeKey(this.resolveCatalog(catalog, info.getCatalogName()), this.resolveSchema(schema, info.getSchemaName()), info.getTableName());
          List<ColumnInfo> list;
          if(grouped.containsKey(key)) {
            list = grouped.get(key);
          } else {
            list = new ArrayList<>();
            grouped.put(key, list);
          }

          list.add(info);
        }

        Enumeration<String> enumeration = grouped.keys();
        while(enumeration.hasMoreElements()) {
          String key = enumeration.nextElement();
          List<ColumnInfo> list = grouped.get(key);
          this.storeColumns(key, list.toArray(new ColumnInfo[list.size()]));
        }
      } else {
        this.storeColumns(makeKey(this.resolveCatalog(catalog, infos[0].getCatalogName()), this.resolveSchema(schema, infos[0].getSchemaName()), table), infos);
      }

      if(StringUtils3.indexOf(this.options.fullMetadataTypes, "Columns") > -1) {
        this.columnsFetched = true;
      }
    } else {
      this.storeColumns(makeKey(this.resolveCatalog(catalog, (String)null), this.resolveSchema(schema, (String)null), table), new ColumnInfo[0]);
    }

  }

  public void putSpParameters(String catalog, String schema, String procedure, SpParameterInfo[] infos) {
    if(infos != null && infos.length != 0) {
      this.storeSpParameters(makeKey(this.resolveCatalog(catalog, infos[0].getCatalogName()), this.resolveSchema(schema, infos[0].getSchemaName()), procedure), infos);
    } else {
      this.storeSpParameters(makeKey(this.resolveCatalog(catalog, (String)null), this.resolveSchema(schema, (String)null), procedure), new SpParameterInfo[0]);
    }

  }

  public void putFunctionParameters(String catalog, String schema, String function, SpParameterInfo[] infos) {
    if(infos != null && infos.length != 0) {
      this.storeFunctionParameters(makeKey(this.resolveCatalog(catalog, infos[0].getCatalogName()), this.resolveSchema(schema, infos[0].getSchemaName()), function), infos);
    } else {
      this.storeFunctionParameters(makeKey(this.resolveCatalog(catalog, (String)null), this.resolveSchema(schema, (String)null), function), new SpParameterInfo[0]);
    }

  }

  public void setLevel(MetadataType type, String catalog, String schema, String[] tableTypes, FetchLevel level) {
    if(type == MetadataType.Catalogs) {
      this.setCatalogLevel(level);
    } else if(type == MetadataType.Schemas) {
      this.setSchemaLevel(catalog, level);
    } else if(type == MetadataType.Tables) {
      this.setTableLevel(catalog, schema, tableTypes, level);
    } else if(type == MetadataType.Procedures) {
      this.setProcedureLevel(catalog, schema, level);
    } else if(type == MetadataType.Functions) {
      this.setFunctionLevel(catalog, schema, level);
    }

  }

  public boolean isCached(MetadataType type, String catalog, String schema, String table) {
    if(type != MetadataType.Catalogs && type != MetadataType.Schemas && type != MetadataType.Tables && type != MetadataType.Views && type != MetadataType.Procedures && type != MetadataType.Functions) {
      if(table != null) {
        if(catalog != null) {
          String key = makeKey(catalog, schema == null?this.schemaName:schema, table);
          if(type == MetadataType.Columns) {
            if(this.columnCache.containsKey(key)) {
              return this.columnCache.get(key).isExpired(this.timeout);
            }
          } else if(type == MetadataType.Indexes) {
            if(this.indexCache.containsKey(key)) {
              return this.indexCache.get(key).isExpired(this.timeout);
            }
          } else if(type == MetadataType.SpParameters) {
            if(this.spParameterCache.containsKey(key)) {
              return this.spParameterCache.get(key).isExpired(this.timeout);
            }
          } else if(type == MetadataType.FunctionParameters) {
            if(this.functionParameterCache.containsKey(key)) {
              return this.functionParameterCache.get(key).isExpired(this.timeout);
            }
          } else if(type == MetadataType.PrimaryKeys) {
            if(this.primaryKeyCache.containsKey(key)) {
              return this.primaryKeyCache.get(key).isExpired(this.timeout);
            }
          } else if(type == MetadataType.ImportedForeignKeys) {
            if(this.importedKeyCache.containsKey(key)) {
              return this.importedKeyCache.get(key).isExpired(this.timeout);
            }
          } else if(type == MetadataType.ExportedForeignKeys && this.exportedKeyCache.containsKey(key)) {
            return this.exportedKeyCache.get(key).isExpired(this.timeout);
          }
        } else {
          String suffix;
          if(schema == null) {
            suffix = makeKey((String)null, (String)null, table).substring(2);
          } else {
            suffix = makeKey((String)null, schema, table).substring(1);
          }

          if(type == MetadataType.Columns) {
            Enumeration enumeration = this.columnCache.keys();
            while(enumeration.hasMoreElements()) {
              String cachedKey = (String)enumeration.nextElement();
              if(StringUtils3.endsWith(cachedKey, suffix, false) && this.columnCache.get(cachedKey).isExpired(this.timeout)) {
                return true;
              }
            }
          } else if(type == MetadataType.Indexes) {
            Enumeration enumeration = this.indexCache.keys();
            while(enumeration.hasMoreElements()) {
              String cachedKey = (String)enumeration.nextElement();
              if(StringUtils3.endsWith(cachedKey, suffix, false) && this.indexCache.get(cachedKey).isExpired(this.timeout)) {
                return true;
              }
            }
          } else if(type == MetadataType.SpParameters) {
            Enumeration enumeration = this.spParameterCache.keys();
            while(enumeration.hasMoreElements()) {
              String cachedKey = (String)enumeration.nextElement();
              if(StringUtils3.endsWith(cachedKey, suffix, false) && this.spParameterCache.get(cachedKey).isExpired(this.timeout)) {
                return true;
              }
            }
          } else if(type == MetadataType.FunctionParameters) {
            Enumeration enumeration = this.functionParameterCache.keys();
            while(enumeration.hasMoreElements()) {
              String cachedKey = (String)enumeration.nextElement();
              if(StringUtils3.endsWith(cachedKey, suffix, false) && this.functionParameterCache.get(cachedKey).isExpired(this.timeout)) {
                return true;
              }
            }
          } else if(type == MetadataType.PrimaryKeys) {
            Enumeration enumeration = this.primaryKeyCache.keys();
            while(enumeration.hasMoreElements()) {
              String cachedKey = (String)enumeration.nextElement();
              if(StringUtils3.endsWith(cachedKey, suffix, false) && this.primaryKeyCache.get(cachedKey).isExpired(this.timeout)) {
                return true;
              }
            }
          } else if(type == MetadataType.ImportedForeignKeys) {
            Enumeration enumeration = this.importedKeyCache.keys();
            while(enumeration.hasMoreElements()) {
              String cachedKey = (String)enumeration.nextElement();
              if(StringUtils3.endsWith(cachedKey, suffix, false) && this.importedKeyCache.get(cachedKey).isExpired(this.timeout)) {
                return true;
              }
            }
          } else if(type == MetadataType.ExportedForeignKeys) {
            Enumeration enumeration = this.exportedKeyCache.keys();
            while(enumeration.hasMoreElements()) {
              String cachedKey = (String)enumeration.nextElement();
              if(StringUtils3.endsWith(cachedKey, suffix, false) && this.exportedKeyCache.get(cachedKey).isExpired(this.timeout)) {
                return true;
              }
            }
          }
        }
      } else {
        String prefix;
        if(catalog != null) {
          if(schema != null) {
            String fullKey = makeKey(catalog, schema, (String)null);
            prefix = fullKey.substring(0, fullKey.length() - 1);
          } else {
            String fullKey = makeKey(catalog, (String)null, (String)null);
            prefix = fullKey.substring(0, fullKey.length() - 2);
          }
        } else {
          String fullKey = makeKey(catalog, (String)null, (String)null);
          prefix = fullKey.substring(0, fullKey.length() - 3);
        }

        if(type == MetadataType.Columns) {
          Enumeration enumeration = this.columnCache.keys();
          while(enumeration.hasMoreElements()) {
            String cachedKey = (String)enumeration.nextElement();
            if(StringUtils3.startsWith(cachedKey, prefix, false) && this.columnCache.get(cachedKey).isExpired(this.timeout)) {
              return true;
            }
          }
        } else if(type == MetadataType.Indexes) {
          Enumeration enumeration = this.indexCache.keys();
          while(enumeration.hasMoreElements()) {
            String cachedKey = (String)enumeration.nextElement();
            if(StringUtils3.startsWith(cachedKey, prefix, false) && this.indexCache.get(cachedKey).isExpired(this.timeout)) {
              return true;
            }
          }
        } else if(type == MetadataType.SpParameters) {
          Enumeration enumeration = this.spParameterCache.keys();
          while(enumeration.hasMoreElements()) {
            String cachedKey = (String)enumeration.nextElement();
            if(StringUtils3.startsWith(cachedKey, prefix, false) && this.spParameterCache.get(cachedKey).isExpired(this.timeout)) {
              return true;
            }
          }
        } else if(type == MetadataType.FunctionParameters) {
          Enumeration enumeration = this.functionParameterCache.keys();
          while(enumeration.hasMoreElements()) {
            String cachedKey = (String)enumeration.nextElement();
            if(StringUtils3.startsWith(cachedKey, prefix, false) && this.functionParameterCache.get(cachedKey).isExpired(this.timeout)) {
              return true;
            }
          }
        } else if(type == MetadataType.PrimaryKeys) {
          Enumeration enumeration = this.primaryKeyCache.keys();
          while(enumeration.hasMoreElements()) {
            String cachedKey = (String)enumeration.nextElement();
            if(StringUtils3.startsWith(cachedKey, prefix, false) && this.primaryKeyCache.get(cachedKey).isExpired(this.timeout)) {
              return true;
            }
          }
        } else if(type == MetadataType.ImportedForeignKeys) {
          Enumeration enumeration = this.importedKeyCache.keys();
          while(enumeration.hasMoreElements()) {
            String cachedKey = (String)enumeration.nextElement();
            if(StringUtils3.startsWith(cachedKey, prefix, false) && this.importedKeyCache.get(cachedKey).isExpired(this.timeout)) {
              return true;
            }
          }
        } else if(type == MetadataType.ExportedForeignKeys) {
          Enumeration enumeration = this.exportedKeyCache.keys();
          while(enumeration.hasMoreElements()) {
            String cachedKey = (String)enumeration.nextElement();
            if(StringUtils3.startsWith(cachedKey, prefix, false) && this.exportedKeyCache.get(cachedKey).isExpired(this.timeout)) {
              return true;
            }
          }
        }
      }

      return false;
    } else {
      return this.catalogCache.isExpired(this.timeout);
    }
  }

  public void invalidate(MetadataType type, String catalog, String schema, String table) {
    String[] parts = this.keyParts(type, catalog, schema, table);
    Object lock = this.getSharedLock(type, catalog, schema, table);
    switch(type) {
    case Catalogs:
    case Schemas:
    case Tables:
    case Procedures:
    case Functions:
      synchronized(lock) {
        this.catalogCache.invalidate(type, parts[0], parts[1], parts[2]);
        this.options.reset();
      }
      break;
    case Columns: {
      String key = makeKey(parts[0], parts[1], parts[2]);
      if(this.columnCache.containsKey(key)) {
        synchronized(lock) {
          if(this.columnCache.containsKey(key)) {
            Hashtable copy = (Hashtable)this.columnCache.clone();
            copy.remove(key);
            this.columnCache = copy;
          }
        }
      }
      break;
    }
    case Indexes: {
      String key = makeKey(parts[0], parts[1], parts[2]);
      if(this.indexCache.containsKey(key)) {
        synchronized(lock) {
          if(this.indexCache.containsKey(key)) {
            Hashtable copy = (Hashtable)this.indexCache.clone();
            copy.remove(key);
            this.indexCache = copy;
          }
        }
      }
      break;
    }
    case SpParameters: {
      String key = makeKey(parts[0], parts[1], parts[2]);
      if(this.spParameterCache.containsKey(key)) {
        synchronized(lock) {
          if(this.spParameterCache.containsKey(key)) {
            Hashtable copy = (Hashtable)this.spParameterCache.clone();
            copy.remove(key);
            this.spParameterCache = copy;
          }
        }
      }
      break;
    }
    case FunctionParameters: {
      String key = makeKey(parts[0], parts[1], parts[2]);
      if(this.functionParameterCache.containsKey(key)) {
        synchronized(lock) {
          if(this.functionParameterCache.containsKey(key)) {
            Hashtable copy = (Hashtable)this.functionParameterCache.clone();
            copy.remove(key);
            this.functionParameterCache = copy;
          }
        }
      }
      break;
    }
    case PrimaryKeys: {
      String key = makeKey(parts[0], parts[1], parts[2]);
      if(this.primaryKeyCache.containsKey(key)) {
        synchronized(lock) {
          if(this.primaryKeyCache.containsKey(key)) {
            Hashtable copy = (Hashtable)this.primaryKeyCache.clone();
            copy.remove(key);
            this.primaryKeyCache = copy;
          }
        }
      }
      break;
    }
    case ImportedForeignKeys: {
      String key = makeKey(parts[0], parts[1], parts[2]);
      if(this.importedKeyCache.containsKey(key)) {
        synchronized(lock) {
          if(this.importedKeyCache.containsKey(key)) {
            Hashtable copy = (Hashtable)this.importedKeyCache.clone();
            copy.remove(key);
            this.importedKeyCache = copy;
          }
        }
      }
      break;
    }
    case ExportedForeignKeys: {
      String key = makeKey(parts[0], parts[1], parts[2]);
      if(this.exportedKeyCache.containsKey(key)) {
        synchronized(lock) {
          if(this.exportedKeyCache.containsKey(key)) {
            Hashtable copy = (Hashtable)this.exportedKeyCache.clone();
            copy.remove(key);
            this.exportedKeyCache = copy;
          }
        }
      }
      break;
    }
    default:
      break;
    }

  }

  public void clearTimestamp() {
    this.catalogCache.clearTimestamp();
  }

  // Returns one lock object per catalog/schema/table key, created on first use.
  public Object getLock(MetadataType type, String catalog, String schema, String table) {
    if(type == MetadataType.Root) {
      return this.rootLock;
    }

    String[] parts = this.keyParts(type, catalog, schema, table);
    String key = makeKey(parts[0], parts[1], parts[2]);
    if(!this.keyLocks.containsKey(key)) {
      synchronized(this.keyLocks) {
        if(!this.keyLocks.containsKey(key)) {
          this.keyLocks.put(key, new Object());
        }
      }
    }

    return this.keyLocks.get(key);
  }

  public Object getSharedLock(MetadataType type, String catalog, String schema, String table) {
    return this.sharedLock;
  }

  public void setFetchLevel(MetadataType type, FetchLevel level) {
    if(type == MetadataType.Tables) {
      this.options.tablesLevel = level;
    }

  }

  public void incrementDepth() {
    ++this.nestingDepth;
  }

  public void decrementDepth() {
    --this.nestingDepth;
  }

  public int getDepth() {
    return this.nestingDepth;
  }

  public CacheContainer copy() {
    CacheContainer copy = new CacheContainer(this.timeout, this.catalogName, this.schemaName, this.options);
    copy.catalogCache = this.catalogCache.copy();
    copy.indexCache = new Hashtable<>(this.indexCache);
    copy.columnCache = new Hashtable<>(this.columnCache);
    copy.spParameterCache = new Hashtable<>(this.spParameterCache);
    copy.functionParameterCache = new Hashtable<>(this.functionParameterCache);
    copy.primaryKeyCache = new Hashtable<>(this.primaryKeyCache);
    copy.importedKeyCache = new Hashtable<>(this.importedKeyCache);
    copy.exportedKeyCache = new Hashtable<>(this.exportedKeyCache);
    return copy;
  }

  static Map synchronizedCopy(Map source) {
    LinkedHashMap copy = new LinkedHashMap<>();
    synchronized(source) {
      for(Map.Entry entry : (Set<Map.Entry>)source.entrySet()) {
        copy.put(entry.getKey(), entry.getValue());
      }
    }

    return Collections.synchronizedMap(copy);
  }

  private void storeColumns(String key, ColumnInfo[] value) {
    TimedValue entry = new TimedValue();
    entry.value = value;
    entry.timestamp = System.currentTimeMillis();
    this.columnCache.put(key, entry);
  }

  private void storeIndexes(String key, IndexInfo[] value) {
    TimedValue entry = new TimedValue();
    entry.value = value;
    entry.timestamp = System.currentTimeMillis();
    this.indexCache.put(key, entry);
  }

  private void storeSpParameters(String key, SpParameterInfo[] value) {
    TimedValue entry = new TimedValue();
    entry.value = value;
    entry.timestamp = System.currentTimeMillis();
    this.spParameterCache.put(key, entry);
  }

  private void storeFunctionParameters(String key, SpParameterInfo[] value) {
    TimedValue entry = new TimedValue();
    entry.value = value;
    entry.timestamp = System.currentTimeMillis();
    this.functionParameterCache.put(key, entry);
  }

  private void storePrimaryKeys(String key, PrimaryKeyInfo[] value) {
    TimedValue entry = new TimedValue();
    entry.value = value;
    entry.timestamp = System.currentTimeMillis();
    this.primaryKeyCache.put(key, entry);
  }

  private void storeForeignKeys(String key, int direction, ForeignKeyInfo[] value) {
    TimedValue entry = new TimedValue();
    entry.value = value;
    entry.timestamp = System.currentTimeMillis();
    if(direction == 1) {
      this.importedKeyCache.put(key, entry);
    } else if(direction == 2) {
      this.exportedKeyCache.put(key, entry);
    }

  }

  private void setCatalogLevel(FetchLevel level) {
    if(this.catalogCache.state != FetchLevel.Full) {
      this.catalogCache.state = level;
    }

  }

  private void setSchemaLevel(String catalog, FetchLevel level) {
    if(catalog == null) {
      List list = this.catalogCache.getCatalogs();

      for(int index = 0; index < list.size(); ++index) {
        CatalogSchemaCache cache = (CatalogSchemaCache)list.get(index);
        if(cache.cacheState != FetchLevel.Full) {
          cache.cacheState = level;
        }
      }
    } else {
      CatalogSchemaCache cache = this.catalogCache.getCatalog(catalog);
      if(cache != null && cache.cacheState != FetchLevel.Full) {
        cache.cacheState = level;
      }
    }

  }

  public void setTableLevel(String catalog, String schema, String[] tableTypes, FetchLevel level) {
    if(catalog == null) {
      List list = this.catalogCache.getCatalogs();

      for(int index = 0; index < list.size(); ++index) {
        ((CatalogSchemaCache)list.get(index)).updateTables(schema, tableTypes, level);
      }
    } else {
      CatalogSchemaCache cache = this.catalogCache.getCatalog(catalog);
      if(cache != null) {
        cache.updateTables(schema, tableTypes, level);
      }
    }

  }

  private void setProcedureLevel(String catalog, String schema, FetchLevel level) {
    if(catalog == null) {
      List list = this.catalogCache.getCatalogs();

      for(int index = 0; index < list.size(); ++index) {
        ((CatalogSchemaCache)list.get(index)).updateProcedures(schema, level);
      }
    } else {
      CatalogSchemaCache cache = this.catalogCache.getCatalog(catalog);
      if(cache != null) {
        cache.updateProcedures(schema, level);
      }
    }

  }

  private void setFunctionLevel(String catalog, String schema, FetchLevel level) {
    if(catalog == null) {
      List list = this.catalogCache.getCatalogs();

      for(int index = 0; index < list.size(); ++index) {
        ((CatalogSchemaCache)list.get(index)).updateFunctions(schema, level);
      }
    } else {
      CatalogSchemaCache cache = this.catalogCache.getCatalog(catalog);
      if(cache != null) {
        cache.updateFunctions(schema, level);
      }
    }

  }

  private String resolveCatalog(String requested, String reported) {
    String result = reported;
    if(StringUtils3.isNullOrEmpty(reported)) {
      result = requested;
    }

    if(StringUtils3.isNullOrEmpty(result)) {
      result = this.catalogName;
    }

    return result;
  }

  private String resolveSchema(String requested, String reported) {
    String result = reported;
    if(StringUtils3.isNullOrEmpty(reported)) {
      result = requested;
    }

    if(StringUtils3.isNullOrEmpty(result)) {
      result = this.schemaName;
    }

    return result;
  }

  private String[] keyParts(MetadataType type, String catalog, String schema, String table) {
    String resolvedSchema;
    String resolvedCatalog;
    switch(type) {
    case Catalogs:
      table = null;
      resolvedSchema = null;
      resolvedCatalog = null;
      break;
    case Schemas:
      resolvedCatalog = catalog != null?catalog:this.catalogName;
      table = null;
      resolvedSchema = null;
      break;
    case Tables:
    case Procedures:
    case Functions:
      resolvedCatalog = catalog != null?catalog:this.catalogName;
      resolvedSchema = schema != null?schema:this.schemaName;
      table = null;
      break;
    default:
      resolvedCatalog = catalog != null?catalog:this.catalogName;
      resolvedSchema = schema != null?schema:this.schemaName;
      break;
    }

    return new String[]{resolvedCatalog, resolvedSchema, table};
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return this.copy();
  }
}
