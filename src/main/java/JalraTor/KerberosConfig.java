/*
 * Gathers Kerberos client settings from connection properties, environment variables and a krb5
 * configuration file. fromConnection fills the fields in a fixed order: KDC and service KDC
 * addresses, login options, user and realm (either may be derived from the other), SPN, the
 * realm-to-KDC list, and finally the ticket cache and the retry and encryption options. Every krb5
 * reader locates the file through getConfigPath and parses it again on each call. getKdcAddress
 * and getServiceKdcAddress prefer an explicitly given host and otherwise fall back to the kdc
 * entries for the matching realm.
 */
package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.ILogger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

public class KerberosConfig
{
  private static final String REALMS = "realms";
  private static final String KDC = "kdc";
  private static final String MASTER_KDC = "master_kdc";
  private static final String LIBDEFAULTS = "libdefaults";
  private static final String DEFAULT_REALM = "default_realm";
  private static final String DEFAULT_TGS_ENCTYPES = "default_tgs_enctypes";
  private static final String DEFAULT_TKT_ENCTYPES = "default_tkt_enctypes";
  private static final String PERMITTED_ENCTYPES = "permitted_enctypes";

  private static final String WINDOWS_KRB5_PATH = "C:\\ProgramData\\MIT\\Kerberos5\\krb5.ini";
  private static final String UNIX_KRB5_PATH = "/etc/krb5.conf";
  private static final String KRB5_CONFIG_ENV = "KRB5_CONFIG";
  private static final String[] ENCTYPES = { "aes256-cts-hmac-sha1-96", "aes128-cts-hmac-sha1-96", "rc4-hmac", "des-cbc-md5" };

  private boolean useTcp;
  private boolean forwardable;

  private int verbosity;
  private int timeout;
  private int retryCount;

  private String user;
  private String password;
  /**
   * Set only from the KerberosKDC property; when present, getKdcAddress returns it with kdcPort
   * and never reads the config file.
   */
  private String kdcHost;
  private int kdcPort;
  private String realm;
  private String keytabFile;
  private String ticketCache;
  /**
   * Copied from kdcHost and kdcPort when no KerberosServiceKDC property is given but KerberosKDC
   * is.
   */
  private String serviceKdcHost;
  private int serviceKdcPort;
  private String serviceRealm;
  /**
   * Held with any realm suffix removed and _HOST replaced, because both fromConnection and setSpn
   * pass it through canonicalizePrincipal.
   */
  private String spn;
  /**
   * Property value with all whitespace removed.
   */
  private String encryptionTypes;

  /**
   * Host whose canonical DNS name replaces _HOST in the SPN.
   */
  private String server;

  private ILogger logger;

  /**
   * One entry per normalized realm name, drawn from the intermediate-realm properties and the
   * config file's realms section.
   */
  private ArrayList<IntermediateRealm> ticketList;

  /**
   * Reads settings in dependency order. server is read before the SPN is canonicalized, because
   * _HOST resolution uses it. The realm is derived before serviceRealm defaults to it. Both are
   * set before collectKdcEntries and the ticket cache search use them.
   */
  public static KerberosConfig fromConnection(IDataConnection connection) throws ConnectorException
  {
    KerberosConfig config = new KerberosConfig();

    config.logger = connection.getLogger();

    String kdcHost = connection.getConnectionProperty("KerberosKDC");
    if (!StringUtils3.isNullOrEmpty(kdcHost))
    {
      // A value such as "kdc1:750" becomes host kdc1 with port 750, parsed with 88 as the default.
      // A value that does not split into exactly two parts is kept whole, and its port comes from
      // KerberosKDCPort, also defaulting to 88.
      String[] hostParts = StringUtils3.split(kdcHost, true, ":");
      if (hostParts.length == 2)
      {
        config.kdcHost = hostParts[0];
        config.kdcPort = StringUtils3.toInt(hostParts[1], 88);
      }
      else
      {
        config.kdcHost = kdcHost;
        config.kdcPort = StringUtils3.toInt(connection.getConnectionProperty("KerberosKDCPort"), 88);
      }
    }

    String serviceKdcHost = connection.getConnectionProperty("KerberosServiceKDC");
    if (!StringUtils3.isNullOrEmpty(serviceKdcHost))
    {
      String[] serviceKdcParts = StringUtils3.split(serviceKdcHost, true, ":");
      if (serviceKdcParts.length == 2)
      {
        config.serviceKdcHost = serviceKdcParts[0];
        config.serviceKdcPort = StringUtils3.toInt(serviceKdcParts[1], 88);
      }
      else
      {
        config.serviceKdcHost = serviceKdcHost;
        config.serviceKdcPort = StringUtils3.toInt(connection.getConnectionProperty("KerberosServiceKDCPort"), 88);
      }
    }
    else if (!StringUtils3.isNullOrEmpty(kdcHost))
    {
      config.serviceKdcHost = config.kdcHost;
      config.serviceKdcPort = config.kdcPort;
    }

    config.server = connection.getConnectionProperty("server");
    // Defaults passed to the converters for absent properties: verbosity 3, timeout 30, and both
    // TCP and forwardable set to true.
    config.verbosity = StringUtils3.toInt(connection.getConnectionProperty("Verbosity"), 3);
    config.timeout = StringUtils3.toInt(connection.getConnectionProperty("Timeout"), 30);
    config.useTcp = StringUtils3.toBoolean(connection.getConnectionProperty("KerberosUseTCP"), true);
    config.forwardable = StringUtils3.toBoolean(connection.getConnectionProperty("KerberosForwardable"), true);

    String kerberosUser = connection.getConnectionProperty("kerberosuser");
    // kerberosuser takes precedence, and the generic user property is the fallback.
    config.user = !StringUtils3.isNullOrEmpty(kerberosUser) ? kerberosUser : connection.getConnectionProperty("user");

    config.password = connection.getConnectionProperty("password");
    config.realm = connection.getConnectionProperty("KerberosRealm");
    config.keytabFile = connection.getConnectionProperty("kerberoskeytabfile");

    config.ticketCache = connection.getConnectionProperty("KerberosTicketCache");
    if (StringUtils3.isNullOrEmpty(config.ticketCache))
    {
      // The KRB5CCNAME environment variable is used only when the property is empty.
      config.ticketCache = System.getenv("KRB5CCNAME");
    }

    // With realm R and user "svc", the user becomes "svc@R". With no realm and user "svc@R", the
    // realm becomes R. Because the test is indexOf > 0, a leading '@' yields no realm.
    if ((!StringUtils3.isNullOrEmpty(config.realm)) && (!StringUtils3.isNullOrEmpty(config.user)) && (config.user.indexOf('@') < 0))
    {
      config.user = (config.user + "@" + config.realm);
    }
    else if ((StringUtils3.isNullOrEmpty(config.realm)) && (!StringUtils3.isNullOrEmpty(config.user)) && (config.user.indexOf('@') > 0))
    {
      config.realm = config.user.substring(config.user.indexOf('@') + 1);
    }

    config.spn = connection.getConnectionProperty("kerberosspn");
    // Defaults to the user realm, which is why it must follow the derivation above.
    config.serviceRealm = connection.getConnectionProperty("KerberosServiceRealm");
    if (StringUtils3.isNullOrEmpty(config.serviceRealm))
    {
      config.serviceRealm = config.realm;
    }

    if (!StringUtils3.isNullOrEmpty(config.spn))
    {
      config.spn = config.canonicalizePrincipal(config.spn);
    }

    // getKdcList throws for any realm in the config file that has no kdc entries, so such a file
    // makes fromConnection fail here.
    config.ticketList = collectKdcEntries(connection, config);

    if (!StringUtils3.isNullOrEmpty(config.ticketCache))
    {
      // A directory cache is searched for a credential that matches the service realm.
      String realmCache = null;
      // A value that is not an existing directory and has neither DIR: nor DIR:: prefix is used
      // as-is, and no search is run.
      if ((!StringUtils3.directoryExists(config.ticketCache)) && (!StringUtils3.startsWith(config.ticketCache, "DIR::", true)) && (!StringUtils3.startsWith(config.ticketCache, "DIR:", true)))
      {
        realmCache = config.ticketCache;
      }

      if (realmCache == null)
      {
        try
        {
          realmCache = TicketCacheFinder.find(config.ticketCache, config.serviceRealm, config.user);
        }
        catch (Exception e)
        {
          ILogger logger = connection.getLogger();
          if (logger != null)
          {
            logger.log(3, LogCategory.KERBEROS, "Search Ticket cache falied. Error: {0}", StringUtils3.getMessage(e));

            throw new ConnectorException("CoreException", StringUtils3.getMessage(e), e);
          }
        }

        if (StringUtils3.isNullOrEmpty(realmCache))
        {
          if (config.logger != null)
          {
            config.logger.log(2, LogCategory.KERBEROS, "Search ticket cache from '{0}' failed, no matching credential found for realm '{1}'.", config.ticketCache, config.serviceRealm);
          }

          config.ticketCache = null;

          throw new ConnectorException("CoreException", "No Matching credential found.");
        }

        config.ticketCache = realmCache;
      }
    }

    config.retryCount = StringUtils3.toInt(connection.getConnectionProperty("KerberosRetryCount"), 3);
    // For example, "aes256-cts-hmac-sha1-96, rc4-hmac" is stored as
    // "aes256-cts-hmac-sha1-96,rc4-hmac".
    config.encryptionTypes = StringUtils3.replaceAll(connection.getConnectionProperty("KerberosEncryptionTypes"), "\\s", "");

    return config;
  }

  /**
   * Entries are keyed by normalized realm name. Property entries are added first, so a config-file
   * realm with the same name replaces them. The result follows Hashtable enumeration order, not
   * the input order.
   */
  private static ArrayList<IntermediateRealm> collectKdcEntries(IDataConnection connection, KerberosConfig kdc)
    throws ConnectorException
  {
    ArrayList results = new ArrayList();
    Hashtable map = new Hashtable();

    String realm = connection.getConnectionProperty("KerberosIntermediateRealms");
    String host = connection.getConnectionProperty("KerberosIntermediateKDCHosts");
    String port = connection.getConnectionProperty("KerberosIntermediateKDCPorts");

    if (!StringUtils3.isNullOrEmpty(realm))
    {
      String[] realms = StringUtils3.split(realm, true, ",");
      String[] hosts = StringUtils3.split(host, true, ",");
      String[] ports = StringUtils3.split(port, true, ",");

      // The realm and host counts must match, but the ports list may be shorter. Realms "A,B" with
      // hosts "h1,h2" and ports "750" give A at h1:750 and B at h2:88.
      if (realms.length != hosts.length)
      {
        throw new ConnectorException("CoreException", "The intermediate host/realm were not matched for Kerberos");
      }

      for (int i = 0; i < realms.length; i++)
      {
        String name = realms[i];

        String h = hosts[i];

        int p = 88;
        if ((ports != null) && (i < ports.length) && (ports[i] != null))
        {
          p = StringUtils3.toInt(ports[i], 88);
        }

        map.put(StringUtils3.normalizeKey(name), new IntermediateRealm(name, h, p));
      }
    }

    ArrayList<String> realms = kdc.getRealms();
    for (String name : realms)
    {
      ArrayList hosts = kdc.getKdcList(name);

      if (hosts.size() == 0)
      {
        continue;
      }
      // Only the first address of each realm is kept. "kdc1:750" is split into host and port, and
      // a bare host gets port 88.
      String[] ts = StringUtils3.split((String)hosts.get(0), true, ":");
      if (ts.length == 2)
      {
        map.put(StringUtils3.normalizeKey(name), new IntermediateRealm(name, ts[0], StringUtils3.toInt(ts[1], 88)));
      }
      else
      {
        map.put(StringUtils3.normalizeKey(name), new IntermediateRealm(name, ts[0], 88));
      }

    }

    Enumeration keys = map.keys();
    while (keys.hasMoreElements())
    {
      results.add(map.get((String)keys.nextElement()));
    }

    return results;
  }

  public int getVerbosity()
  {
    return this.verbosity;
  }

  public int getTimeout()
  {
    return this.timeout;
  }

  public String getUser()
  {
    return this.user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getPassword()
  {
    return this.password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getSpn()
  {
    return this.spn;
  }

  public void setSpn(String spn)
  {
    this.spn = canonicalizePrincipal(spn);
  }

  public String getTicketCache()
  {
    return this.ticketCache;
  }

  public void setTicketCache(String ticketCache)
  {
    this.ticketCache = ticketCache;
  }

  public String getKeytabFile()
  {
    return this.keytabFile;
  }

  public void setKeytabFile(String keytabFile)
  {
    this.keytabFile = keytabFile;
  }

  public String getServiceRealm()
  {
    return this.serviceRealm;
  }

  public void setServiceRealm(String serviceRealm)
  {
    this.serviceRealm = serviceRealm;
  }

  public String getRealm()
  {
    return this.realm;
  }

  public void setRealm(String realm)
  {
    this.realm = realm;
  }

  public boolean isUseTcp()
  {
    return this.useTcp;
  }

  public boolean isForwardable()
  {
    return this.forwardable;
  }

  public int getRetryCount()
  {
    return this.retryCount;
  }

  public String getEncryptionTypes()
  {
    return this.encryptionTypes;
  }

  public void setEncryptionTypes(String encryptionTypes)
  {
    this.encryptionTypes = encryptionTypes;
  }

  /**
   * Returns the field itself, so callers see and can alter the stored list.
   */
  public ArrayList<IntermediateRealm> getTicketList()
  {
    return this.ticketList;
  }

  /**
   * Returns null when the file is missing or libdefaults has no default_realm. The first name
   * match, compared case-insensitively, wins. Parse errors are logged and rethrown as
   * ConnectorException.
   */
  public String getDefaultRealm() throws ConnectorException
  {
    String defRealm = null;
    String krbConfigFile = getConfigPath();
    if (!StringUtils3.fileExists(krbConfigFile))
    {
      return defRealm;
    }
    try
    {
      NodeTreeBuilder root = new NodeTreeBuilder();
      Krb5ConfigParser krbParser = new Krb5ConfigParser(root);
      krbParser.parse(krbConfigFile);

      ConfigNode2 foundDefaults = root.findRoot("libdefaults");
      if (foundDefaults != null)
      {
        for (ConfigValue value : foundDefaults.getValues())
        {
          if (StringUtils3.equalsIgnoreCase(value.getName(), "default_realm"))
          {
            defRealm = value.getValue();
            break;
          }
        }

      }

    }
    catch (Exception e)
    {
      if (this.logger != null)
      {
        this.logger.log(3, LogCategory.KERBEROS, "Parse krb5conf({0}) failed. Exception: {1}", krbConfigFile, StringUtils3.getMessage(e));
      }

      throw new ConnectorException("CoreException", StringUtils3.getMessage(e), e);
    }
    return defRealm;
  }

  /**
   * Returns the names of the subsections under realms, in the parser's order, or an empty list
   * when the file is missing.
   */
  public ArrayList<String> getRealms()
    throws ConnectorException
  {
    ArrayList retRealms = new ArrayList();

    String krbConfigFile = getConfigPath();
    if (!StringUtils3.fileExists(krbConfigFile))
    {
      return retRealms;
    }

    try
    {
      NodeTreeBuilder root = new NodeTreeBuilder();
      Krb5ConfigParser krbParser = new Krb5ConfigParser(root);
      krbParser.parse(krbConfigFile);

      ConfigNode2 foundRealms = root.findRoot("realms");
      if ((foundRealms != null) && (foundRealms.hasChildren()))
      {
        ArrayList realms = foundRealms.getChildren();

        for (int i = 0; i < realms.size(); i++)
        {
          retRealms.add(((ConfigNode2)realms.get(i)).getName());
        }
      }
    }
    catch (Exception e)
    {
      if (this.logger != null)
      {
        this.logger.log(3, LogCategory.KERBEROS, "Parse krb5conf({0}) failed. Exception: {1}", krbConfigFile, StringUtils3.getMessage(e));
      }

      throw new ConnectorException("CoreException", StringUtils3.getMessage(e), e);
    }

    return retRealms;
  }

  /**
   * Starts from all four supported types joined by commas. If libdefaults lists any of them under
   * the three enctype keys, only those are returned, with duplicates merged and in HashSet order.
   * Parse errors are logged but swallowed, so the full default list is returned instead.
   */
  public String getEnctypes()
  {
    String specifyEnctypes = StringUtils3.join(",", ENCTYPES);

    String krbConfigFile = getConfigPath();
    if (!StringUtils3.fileExists(krbConfigFile))
    {
      return specifyEnctypes;
    }
    try
    {
      HashSet enctypes = new HashSet();

      NodeTreeBuilder root = new NodeTreeBuilder();
      Krb5ConfigParser krbParser = new Krb5ConfigParser(root);
      krbParser.parse(krbConfigFile);

      ConfigNode2 foundDefaults = root.findRoot("libdefaults");
      if (foundDefaults != null) {
        for (ConfigValue value : foundDefaults.getValues())
        {
          if (!StringUtils3.equalsIgnoreCase(value.getName(), "default_tgs_enctypes")
              && !StringUtils3.equalsIgnoreCase(value.getName(), "default_tkt_enctypes")
              && !StringUtils3.equalsIgnoreCase(value.getName(), "permitted_enctypes")) {
            continue;
          }

          // "aes256-cts-hmac-sha1-96 des3-cbc-sha1" keeps only the first name, because the second
          // is not in ENCTYPES.
          String[] tempEnctypes = StringUtils3.split(value.getValue(), false, " ");

          // Only encryption types the driver supports are kept.
          for (int i = 0; i < tempEnctypes.length; i++)
          {
            if (StringUtils3.contains(ENCTYPES, tempEnctypes[i]))
            {
              enctypes.add(tempEnctypes[i]);
            }
          }
        }
      }

      if (enctypes.size() != 0)
      {
        specifyEnctypes = String.join(",", enctypes);
      }
    }
    catch (Exception e) {
      if (this.logger != null)
      {
        this.logger.log(3, LogCategory.KERBEROS, "Parse krb5conf({0}) failed. Exception: {1}", krbConfigFile, StringUtils3.getMessage(e));
      }

    }

    return specifyEnctypes;
  }

  /**
   * Collects the named realm's kdc and master_kdc values. A missing file or an empty result raises
   * ConnectorException carrying the "Cannot find a valid KDC host" message, because
   * kdcNotFoundError throws and the catch wraps it.
   */
  public ArrayList<String> getKdcList(String defRealm)
    throws ConnectorException
  {
    ArrayList kdcAddress = new ArrayList();

    String krbConfigFile = getConfigPath();
    try
    {
      if (StringUtils3.fileExists(krbConfigFile))
      {
        kdcAddress = readKdcsFromConfig(defRealm, krbConfigFile);
      }

      if (kdcAddress.size() == 0)
      {
        throw kdcNotFoundError(defRealm);
      }
    }
    catch (Exception e)
    {
      if (this.logger != null)
      {
        this.logger.log(3, LogCategory.KERBEROS, "Parse krb5conf({0}) failed. Exception: {1}", krbConfigFile, StringUtils3.getMessage(e));
      }

      throw new ConnectorException("CoreException", StringUtils3.getMessage(e), e);
    }

    return kdcAddress;
  }

  public ArrayList<String> getKdcAddress()
    throws Exception
  {
    ArrayList kdcAddress = new ArrayList();
    if (!StringUtils3.isNullOrEmpty(this.kdcHost))
    {
      // kdcHost "kdc1" with port 88 yields the single entry "kdc1:88".
      kdcAddress.add(StringUtils3.format("{0}:{1}", new String[] { this.kdcHost, this.kdcPort + "" }));
      return kdcAddress;
    }
    return getKdcList(this.realm);
  }

  public ArrayList<String> getServiceKdcAddress()
    throws Exception
  {
    ArrayList kdcAddress = new ArrayList();
    if (!StringUtils3.isNullOrEmpty(this.serviceKdcHost))
    {
      kdcAddress.add(StringUtils3.format("{0}:{1}", new String[] { this.serviceKdcHost, this.serviceKdcPort + "" }));
      return kdcAddress;
    }
    // Same rule as getKdcAddress, using the service host, port and realm.
    return getKdcList(this.serviceRealm);
  }

  /**
   * KRB5_CONFIG wins only when it names an existing file; otherwise a fixed path is chosen by OS
   * name prefix. For any other OS name the environment value is returned unchanged, and callers
   * check fileExists before parsing it.
   */
  protected String getConfigPath()
  {
    String krbConfigFile = System.getenv("KRB5_CONFIG");

    if ((StringUtils3.isNullOrEmpty(krbConfigFile)) || (!StringUtils3.fileExists(krbConfigFile)))
    {
      String os = StringUtils3.getOsName();

      if (os.startsWith("Windows"))
      {
        krbConfigFile = "C:\\ProgramData\\MIT\\Kerberos5\\krb5.ini";
      }
      else if (os.startsWith("Unix"))
      {
        krbConfigFile = "/etc/krb5.conf";
      }

    }

    return krbConfigFile;
  }

  // Drops the realm part and replaces a _HOST instance with the server's canonical host name.
  private String canonicalizePrincipal(String spn)
  {
    String result = spn;
    try
    {
      String lowerCaseSPN = null;
      // The test is indexOf > 0, so an '@' at position 0 is not treated as a realm separator.
      if (result.indexOf('@') > 0)
      {
        lowerCaseSPN = result.substring(0, result.indexOf('@'));
      }
      else
      {
        lowerCaseSPN = result;
      }

      StringBuilder stringBuilder = new StringBuilder();
      int pos = lowerCaseSPN.indexOf('/');
      // Only a name with a non-empty service part before '/' can have its host replaced.
      // "HTTP/_HOST@R" becomes "HTTP/" followed by the canonical name of server.
      if (pos > 0)
      {
        String service = lowerCaseSPN.substring(0, pos);

        String fqdn = lowerCaseSPN.substring(pos + 1);

        if (fqdn.equals("_HOST"))
        {
          fqdn = resolveLocalHost();
        }
        stringBuilder.append(service).append("/").append(fqdn);
      }
      else
      {
        stringBuilder.append(lowerCaseSPN);
      }

      result = stringBuilder.toString();
    }
    catch (Exception e)
    {
    }

    return result;
  }

  /**
   * Resolves server to its canonical host name, and on any lookup failure returns the server
   * string itself.
   */
  private String resolveLocalHost() throws Exception
  {
    try
    {
      return InetAddress.getByName(this.server).getCanonicalHostName();
    }
    catch (Exception e)
    {
    }

    return this.server;
  }

  private ArrayList<String> readKdcsFromConfig(String realm, String krbConfigFile)
    throws Exception
  {
    NodeTreeBuilder root = new NodeTreeBuilder();
    Krb5ConfigParser krbParser = new Krb5ConfigParser(root);
    krbParser.parse(krbConfigFile);

    ConfigNode2 foundRealms = root.findRoot("realms");
    ArrayList kdcList = new ArrayList();
    if (foundRealms != null)
    {
      // Both calls fill the same list: kdc values first, then master_kdc.
      foundRealms.collectValues(realm, "kdc", kdcList);
      foundRealms.collectValues(realm, "master_kdc", kdcList);
    }

    return kdcList;
  }

  /**
   * Throws the built exception itself instead of returning it. getKdcList's catch turns it into a
   * ConnectorException that carries this message.
   */
  private static Exception kdcNotFoundError(String realm) throws Exception
  {
    StringBuilder result = new StringBuilder();
    result.append("Kerberos Error: ").append("Cannot find a valid KDC host for Kerberos Realm ").append(realm).append(" from specified properties or krb5.conf/krb5.ini");

    throw new Exception(result.toString());
  }
}
