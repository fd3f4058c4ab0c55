package JalraTor;

import cdata.sql.IDataConnection;

/**
 * Opens the store that keeps the tokens of one category: a cloud object (S3 or Google Cloud
 * Storage) when the location is a cloud URI, else the settings cache of that location.
 */
class TokenStoreFactory {
  public KeyValueStore2 createTokenStore(IDataConnection connection, String category, String location)
      throws Exception {
    if (S3AuthProvider.isCloudUri(location)) {
      return S3AuthProvider.create(connection, location);
    }
    return SettingsCache.getInstance(location);
  }
}
