/*
 * Keeps a table of drivers by name and a cache of connected data providers keyed by driver,
 * connection string and user. getDataSource returns the cached provider for a key, or asks the
 * named driver to create one, registers the supplied functions, connects it and caches it. close
 * resets and drops every cached provider and forgets all drivers, so drivers must be registered
 * again before new sources can be created.
 */
package JalraTor;

import cdata.sql.IFunction;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Creates data sources through the registered drivers and caches them by
 * driver, connection string and user.
 */
public class DataSourceManager {

    private Hashtable<String, CatalogLookup> drivers = new Hashtable<String, CatalogLookup>();
    private Hashtable<String, DataProviderBase> dataSources = new Hashtable<String, DataProviderBase>();
    private List<IFunction> functions;

    public void registerDriver(String driverName, CatalogLookup dv) {
        drivers.put(driverName, dv);
    }

    public DataProviderBase getDataSource(String connectionString, String driver, String user, String password, List<IFunction> functions) throws ConnectorException {
        DataProviderBase dsObj = null;
        String sKey = cacheKey(connectionString, driver, user);
        // The check, creation, connect and insert all happen under one lock, so concurrent callers
        // with the same key get a single provider. A cache hit ignores the password and functions
        // passed in.
        synchronized (dataSources) {
            if (dataSources.containsKey(sKey)) {
                return dataSources.get(sKey);
            }
            dsObj = createDataSource(connectionString, driver, user, password, functions);
            if (dsObj != null) {
                try {
                    // The new data source is connected before it is cached; if that fails,
                    // nothing is cached and the caller gets a ConnectorException.
                    dsObj.connect();
                    dataSources.put(sKey, dsObj);
                } catch (Exception ex) {
                    throw new ConnectorException(null, ExceptionText.getMessage(ex));
                }
            }
            return dsObj;
        }
    }

    public void close() throws Exception {
        Enumeration<String> it = dataSources.keys();
        while (it.hasMoreElements()) {
            String key = it.nextElement();
            DataProviderBase dp = dataSources.remove(key);
            // Each provider is removed from the cache before it is reset.
            dp.reset();
        }
        drivers.clear();
    }

    private DataProviderBase createDataSource(String connectionString, String driver, String user, String password, List<IFunction> functions) throws ConnectorException {
        DataProviderBase instance = null;
        // An unregistered driver leaves the instance null and produces the "Unable to load" error.
        // Any exception from the driver or from function registration is reported as "Unable to
        // create".
        if (drivers.containsKey(driver)) {
            CatalogLookup dv = drivers.get(driver);
            try {
                instance = dv.findTableInfo(connectionString, driver, user, password);
                if (functions != null) {
                    for (IFunction func : functions) {
                        instance.registerFunction(func);
                    }
                }
            } catch (Exception eSQL) {
                throw new ConnectorException(null, "Unable to create data source with driver '" + driver + "', " + StringUtils3.getMessage(eSQL));
            }
        }
        if (instance == null) {
            throw new ConnectorException(null, "Unable to load the driver '" + driver + "'. ");
        }
        return instance;
    }

    private static String cacheKey(String connectionString, String provider, String user) {
        // The password is not part of the key. With driver "d", connection string "c" and user
        // "u", the key is "d_c_u".
        return provider + "_" + connectionString + "_" + user;
    }

}
