/*
 * Resolves cache settings from the connection's properties and hands out cache stores that share
 * one connection pool. getCacheDriver picks the driver, getCacheConnection builds the connection
 * string from that driver, and validateSettings checks the pair and reads the query cache limit.
 * The memory, file and session caches and the pool are created on first request and kept in
 * fields. closeAll releases them together.
 */
package JalraTor;

import java.io.File;
import java.net.URLDecoder;
import java.util.Hashtable;

public class CacheManager {

  /**
   * Static and taken from ConnectionContext, so the file probe in resolveCacheFileName runs one at
   * a time across every instance and any other code holding SHARED_LOCK.
   */
  private static Object lock = ConnectionContext.SHARED_LOCK;
  private static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
  private static final String ANDROID_SQLITE_DRIVER = "cdata.android.sqlite";
  /**
   * Passed as the default name to resolvePath and withDefaultName when cache paths are built.
   */
  public String defaultCacheName = "cache";

  private ConnectionContext connection;
  /**
   * Stays -1 until validateSettings reads a non-empty querycache property.
   */
  private int queryCacheLimit = -1;
  private RealDbDataContextFactory connectionPool;
  private CacheDataAccess sessionCache;
  private TimedBlocklist memoryDb;
  private FileDatabase fileDb;

  public CacheManager(ConnectionContext connection) {
    this.connection = connection;
  }

  /**
   * Any driver other than the Derby default, compared ignoring case, must get a non-empty string
   * from getCacheConnection. For the Android driver that string is always derived, and for other
   * drivers it needs cacheconnection.
   */
  public void validateSettings() throws Exception {
    String cache = this.getCacheDriver();
    String connString = this.getCacheConnection();
    if (!cache.equalsIgnoreCase(CacheManager.getDefaultDriver()) && StringUtils3.isNullOrEmpty(connString)) throw ErrorFactory4.create("ConnectionException", "The Cache Connection property was not set.");
    String limit = this.connection.getConnectionProperty("querycache");
    if (limit != null && limit.length() > 0) {
      this.queryCacheLimit = 0;
      try {
        // A value of "50" sets the limit to 50, while "abc" makes parseInt fail and is reported as
        // a ConnectionException.
        this.queryCacheLimit = Integer.parseInt(limit);
      } catch (Exception e) {
        throw ErrorFactory4.create("ConnectionException", "The QueryCache property requires a numeric value.");
      }
    }
  }

  /**
   * Disconnect and clear failures are swallowed so that one failing store does not stop the others
   * from closing. Only the pool's closeAll can throw out of here.
   */
  public void closeAll() throws Exception {
    if (this.memoryDb != null) {
      try {
        this.memoryDb.getHandler().disconnect();
      } catch (Exception e) {}
    }
    if (this.fileDb != null) {
      try {
        this.fileDb.getHandler().disconnect();
      } catch (Exception e) {}
    }
    if (this.sessionCache != null) {
      try {
        this.sessionCache.clearCache();
      } catch (Exception e) {}
    }
    if (this.connectionPool != null) {
      this.connectionPool.closeAll();
    }
  }

  public int getQueryCacheLimit() {
    return this.queryCacheLimit;
  }

  public TimedBlocklist getMemoryCache(boolean createIfNull) throws Exception {
    if (this.memoryDb == null && createIfNull) {
      String path = "";
      String loc = this.connection.getConnectionProperty("QueryCacheLocation");
      if (StringUtils3.isNullOrEmpty(loc)) {
        path = ":memory:";
      } else {
        path = "//" + loc;
      }
      CacheConnection cacheConn = createConnection("org.sqlite.JDBC", "jdbc:sqlite:" + path);
      cacheConn.connect();
      TimedBlocklist manager = new TimedBlocklist();
      manager.setHandler(cacheConn);
      this.memoryDb = manager;
    }
    return this.memoryDb;
  }

  /**
   * The store is initialized with the file name before the connection is opened and then attached
   * to it.
   */
  public FileDatabase getFileCache() throws Exception {
    if (this.fileDb == null) {
      String fileName = getFileLocation();
      CacheConnection cacheConn = createConnection("org.sqlite.JDBC", "jdbc:sqlite://" + fileName);
      FileDatabase manager = new FileDatabase(fileName);
      manager.init(null, fileName);
      cacheConn.connect();
      manager.attach(cacheConn);
      this.fileDb = manager;
    }
    return this.fileDb;
  }

  /**
   * Built once with a null second argument; closeAll clears it but keeps the same object in the
   * field.
   */
  public CacheDataAccess getSessionCache() {
    if (this.sessionCache == null) {
      this.sessionCache = new CacheDataAccess(this.connection, null);
    }
    return this.sessionCache;
  }

  /**
   * Tries the URL's path part first, then a sanitized form of the whole URL. A remote URL clears
   * both, so the name then comes from the location of the code source.
   */
  public String resolveCacheFileName() throws ConnectorException {
    String tempName = "";
    String uriName = this.connection.getUrl();
    String fileNameFromUrl = StringUtils.getPathPart(uriName);
    String fileNameFromUrl2 = StringUtils.sanitize(this.connection.getUrl(), false);
    if (StringUtils.isRemote(uriName)) {
      fileNameFromUrl = "";
      fileNameFromUrl2 = "";
    }
    if (!StringUtils3.isNullOrEmpty(fileNameFromUrl)) {
      return StringUtils3.resolvePath(fileNameFromUrl, this.defaultCacheName);
    } else if (!StringUtils3.isNullOrEmpty(fileNameFromUrl2)) {
      // Otherwise a name sanitised from the URL is used before falling back to the code-source
      // name.
      return StringUtils3.resolvePath(fileNameFromUrl2, this.defaultCacheName);
    }
    try {
      // For a code source at /opt/lib/driver.jar this gives opt/lib/driver.jar, then driver.jar,
      // and the cut at the last '.' leaves driver. Any error keeps the empty name.
      tempName = URLDecoder.decode(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
      if (tempName.startsWith("\\") || tempName.startsWith("/")) {
        tempName = tempName.substring(1);
      }
      tempName = new File(tempName).getName();
      int endIndex = tempName.lastIndexOf(46);
      if (endIndex > -1) {
        tempName = tempName.substring(0, endIndex);
      }
    } catch (Exception ex) {}
    tempName = StringUtils.sanitize(tempName, true);
    String name = tempName;
    boolean ok = false;

    int checkCache;

    // Under the shared lock, a file of that name is created and removed again to see whether it
    // can be made there.
    synchronized (this.lock) {
      File tmp = new File(tempName);
      ok = true;
      if (!tmp.exists()) {
        try {
          ok = tmp.createNewFile();
        } catch (Exception e) {} finally {
          if (tmp.exists()) {
            try {
              tmp.delete();
            } catch (Exception e) {}
          }
        }
        ok = ok || tmp.exists();
      }
      checkCache = ok || tmp.canRead() || tmp.canWrite() ? 1 : 0;
    }
    if (checkCache == 0) {
      tempName = name;
    }
    return tempName;
  }

  /**
   * Reads cachedriver first, then cacheprovider. Whenever the Product name contains Android JDBC
   * Driver, the Android SQLite driver replaces the cacheprovider value. An empty result falls back
   * to the Derby driver.
   */
  public String getCacheDriver() {
    String providerName = null;
    String driver = this.connection.getConnectionProperty("cachedriver");
    if (StringUtils3.isNullOrEmpty(driver)) {
      driver = this.connection.getConnectionProperty("cacheprovider");
      providerName = JdbcTypeNames.getProperty("Product");
      if (!StringUtils3.isNullOrEmpty(providerName) && StringUtils3.containsIgnoreCase(providerName, "Android JDBC Driver")) {
        driver = CacheManager.ANDROID_SQLITE_DRIVER;
      }
    }
    if (driver != null && driver.length() > 0) {
      return driver;
    } else {
      return CacheManager.getDefaultDriver();
    }
  }

  /**
   * An explicit cacheconnection always wins. Otherwise Derby gets a jdbc:derby URL only when
   * cachelocation is set, the Android driver gets that location or cache.db, and any other driver
   * gets the empty value back.
   */
  public String getCacheConnection() throws ConnectorException {
    String cache = this.getCacheDriver();
    String connection = this.connection.getConnectionProperty("cacheconnection");
    if (StringUtils3.isNullOrEmpty(connection)) {
      String path = this.getCacheLocation();
      if (cache.toLowerCase().equals(CacheManager.getDefaultDriver().toLowerCase())) {
        if (!StringUtils3.isNullOrEmpty(path)) {
          try {
            // If withDefaultName throws, the expanded location is used unchanged in the Derby URL.
            path = StringUtils.withDefaultName(path, this.defaultCacheName);
          } catch (Exception e) {}
          connection = "jdbc:derby:" + path + ";create=true;collation=TERRITORY_BASED:PRIMARY";
        }
      } else if (StringUtils3.containsIgnoreCase(cache, CacheManager.ANDROID_SQLITE_DRIVER)) {
        if (StringUtils3.isNullOrEmpty(path)) {
          connection = "cache.db";
        } else {
          connection = path;
        }
      }
    }
    return connection;
  }

  /**
   * The connection's default replicate and cache options (CacheOptions), as "name=value" pairs.
   */
  public String getCacheOptions() {
    return this.connection.getConnectionProperty("cacheoptions");
  }

  /**
   * Any failure while reading the settings yields a default CacheConfig instead of an exception.
   */
  public CacheConfig getCacheSettings() {
    CacheConfig config = null;
    try {
      config = CacheConfig.fromSettings(this.connection.getSettings(), null, null);
    } catch (Exception e) {
      config = new CacheConfig();
    }
    return config;
  }

  /**
   * True when the connection works on its local cache (Offline) instead of the source, so that
   * the source's own checks do not apply.
   */
  public boolean isLocal() {
    return this.connection.isMetaOnly();
  }

  /**
   * The connection's table types as a quoted list for an IN clause; null when there are none.
   */
  public String getTableTypes() {
    return toInList(this.connection.getTableTypeExtension().getTableTypes());
  }

  public String getViewTypes() {
    return toInList(this.connection.getTableTypeExtension().getViewTypes());
  }

  /**
   * Each entry is single-quoted with embedded quotes doubled, so {TABLE, O'X} becomes
   * 'TABLE','O''X'. Null or empty input gives null.
   */
  private static String toInList(String[] types) {
    if (types == null || types.length == 0) {
      return null;
    }
    StringBuilder list = new StringBuilder();
    for (String type : types) {
      if (list.length() > 0) {
        list.append(",");
      }
      list.append("'").append(StringUtils3.replace(type, "'", "''")).append("'");
    }
    return list.toString();
  }

  private static String getDefaultDriver() {
    return CacheManager.DERBY_DRIVER;
  }

  /**
   * Only a non-empty value goes through expandLocation; null or empty passes through as is.
   */
  private String getCacheLocation() {
    String cachefolder = this.connection.getConnectionProperty("cachelocation");
    if (!StringUtils3.isNullOrEmpty(cachefolder)) {
      cachefolder = StringUtils.expandLocation(cachefolder);
    }
    return cachefolder;
  }

  /**
   * Created once and reused for every connection this manager creates, then closed by closeAll.
   */
  private RealDbDataContextFactory getConnectionPool() {
    if (this.connectionPool == null) {
      this.connectionPool = new RealDbDataContextFactory(this.connection);
    }
    return this.connectionPool;
  }

  /**
   * A connected data access on the cache database that CacheDriver and CacheConnection name.
   */
  public CacheConnection connect() throws Exception {
    // Each call asks the pool for a new access and connects it. Nothing is kept here, unlike the
    // memory and file stores.
    CacheConnection cacheConn = createConnection(getCacheDriver(), getCacheConnection());
    cacheConn.connect();
    return cacheConn;
  }

  /**
   * Hashtable does not accept null values, so a null provider, connection string or user
   * connection id makes put throw NullPointerException.
   */
  private CacheConnection createConnection(String provider, String connectionString) {
    Hashtable config = new Hashtable();
    config.put("providername", provider);
    config.put("connectionstring", connectionString);
    config.put("userconnectionid", this.connection.getUserConnectionId());
    return this.getConnectionPool().createAccess(provider, config);
  }

  /**
   * Returns cache.db when cachelocation is not set, so getFileCache then builds its SQLite
   * URL without a folder.
   */
  private String getFileLocation() {
    String cachefolder = this.connection.getConnectionProperty("cachelocation");
    if (!StringUtils3.isNullOrEmpty(cachefolder)) {
      cachefolder = StringUtils.expandLocation(cachefolder);
      return PathUtils.joinPath(cachefolder, "cache.db");
    }
    return "cache.db";
  }
}
