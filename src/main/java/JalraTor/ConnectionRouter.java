/*
 * Routes each key to its own key-value store, which TokenStoreFactory creates on first use from
 * that key's setting string. Stores are cached in a map guarded by one static lock. A key counts
 * as present whenever it has a setting, even before its store exists. For keys without a setting,
 * reads return null, and writes, int sets and removals do nothing.
 */
package JalraTor;

import cdata.sql.IDataConnection;

import java.util.HashMap;

class ConnectionRouter implements KeyValueStore2 {
  /**
   * Static, so every router instance shares this lock, and store creation in one router waits for
   * lookups in all the others.
   */
  private static final Object LOCK = new Object();

  private TokenStoreFactory factory = new TokenStoreFactory();

  private IDataConnection dataConnection;

  private HashMap<String, String> settings;

  private HashMap<String, KeyValueStore2> connections = new HashMap<String, KeyValueStore2>();

  ConnectionRouter(IDataConnection dataConnection, HashMap<String, String> settings) {
    this.dataConnection = dataConnection;
    this.settings = settings;
  }

  /**
   * Both blocks take the same lock; the second check catches a store that another thread created
   * between the two blocks. The factory runs while the lock is held, so a slow creation holds up
   * lookups for every key.
   */
  private KeyValueStore2 getConnection(String category) throws Exception {
    // First check: Check if the store already exists
    synchronized (LOCK) {
      if (connections.containsKey(category)) {
        return connections.get(category);
      }
    }
    // Synchronize the creation of a store if it doesn't exist
    synchronized (LOCK)

    {
      // Second check: Check if the store is still missing
      if (connections.containsKey(category)) {
        return connections.get(category);
      }

      // Only create a new store if the category exists in settings
      if (settings.containsKey(category)) {
        KeyValueStore2 connection = factory.createTokenStore(this.dataConnection, category, settings.get(category));
        connections.put(category, connection);
        return connection;
      } else {
        return null;
      }
    }

  }

  @Override
  public boolean containsKey(String key) throws Exception {
    return settings.containsKey(key);
  }

  @Override
  public String getValue(String key) throws Exception {
    KeyValueStore2 c = getConnection(key);
    if (c != null) {
      // The same key picks the store and is passed to it unchanged.
      return c.getValue(key);
    }
    return null;
  }

  @Override
  public void setValue(String key, String value) throws Exception {
    KeyValueStore2 c = getConnection(key);
    if (c != null) {
      c.setValue(key, value);
    }
    return;
  }

  @Override
  public void setInt(String key, int value) throws Exception {
    KeyValueStore2 c = getConnection(key);
    if (c != null) {
      c.setInt(key, value);
    }
    return;
  }

  @Override
  public void removeKey(String key) throws Exception {
    KeyValueStore2 c = getConnection(key);
    if (c != null) {
      c.removeKey(key);
    }
    return;
  }

}
