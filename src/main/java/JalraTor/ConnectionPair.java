package JalraTor;

/**
 * A session's current database and the connection of its signed-in user.
 */
class ConnectionPair implements CatalogContext {
  public ServerDatabase currentDatabase;
  public SecondaryConnection currentUser;

  public String getDefaultCatalog() {
    return currentDatabase != null ? currentDatabase.getName() : null;
  }

  public boolean hasDefaultCatalog() {
    return currentDatabase != null;
  }
}
