package JalraTor;

class ProviderSettings
{
  /**
   * Gets the correct set of settings for the given catalog.
   * @param catalog The name of the catalog being asked about. If null, it maps to the default.
   * @return A set of connection settings.
   */
  public ConfigKeys getSettings(String catalog)
  {
    // Only the name GLOBAL, in any case, selects the global settings; null and all other names use
    // the local settings.
    ConfigKeys ret;
    if (catalog != null && catalog.equalsIgnoreCase("GLOBAL"))
    {
      ret = this.globalSettings;
    }
    else
    {
      ret = this.localSettings;
    }
    return ret;
  }

  /**
   * Checks a login after the handshake, when a host program hands one in; without one the
   * password is checked against the principal's stored hash.
   */
  public Authorizer authorizer;
  /**
   * Capability flags the handshake offers beside the server's own.
   */
  public int authSettings;
  public DataProviderBase auth;
  public ConfigKeys localSettings;
  public ConfigKeys globalSettings;
  public NamedItemStore cache;
  public ConnectionLog log;
  public boolean verbose;
  public boolean enabled;
  public static byte[] buffer = null;

  interface Authorizer
  {
    void authorize(String connectionId, String passwordHash, byte[] authResponse) throws Exception;
  }
}
