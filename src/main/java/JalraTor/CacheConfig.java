package JalraTor;

import java.util.Hashtable;

/**
 * The options of a CACHE statement, and of the cache a connection keeps. Each option is named by
 * its field, lower-cased; a value the statement gives wins over the defaults handed in, and an
 * option that neither names keeps the value below.
 */
public class CacheConfig {
  public String tempTableName = null;
  public String lineNumberOption = null;
  public String countOption = null;
  public boolean alterSchema = true;
  public boolean dropExisting = false;
  public boolean truncate = false;
  public boolean flagBit2 = false;
  public boolean flagBit4 = false;
  public boolean flagBit8 = false;
  public boolean retryOnce = false;
  public boolean retryTwice = false;
  public int batchSize = 1;
  public int transactionSize = -1;
  public int timeout = 300;
  public boolean quiet = true;
  public int maxRows = -1;
  public boolean noBatch = false;
  public int limit = -1;
  public int offsetLimit = -1;
  public int fetchSize = 1;
  public boolean secure = false;
  public String userName = null;
  public String password = null;
  public boolean debug = false;
  public String url = null;
  public boolean transactional = true;
  public boolean logged = false;
  public String tempDir = null;
  public String homeDir = null;
  public int maxAliasLength = -1;
  public boolean keepAliasVowels = true;

  /**
   * The cache's own connection string is the default url; options and then defaults are read
   * over it. Either map may be null.
   */
  public static CacheConfig fromSettings(CacheManager settings, Hashtable<String, String> options,
      Hashtable<String, String> defaults) throws Exception {
    CacheConfig config = new CacheConfig();
    if (settings != null) {
      config.url = settings.getCacheConnection();
    }
    Hashtable<String, String> values = new Hashtable<String, String>();
    if (defaults != null) {
      values.putAll(defaults);
    }
    if (options != null) {
      values.putAll(options);
    }
    config.apply(values);
    return config;
  }

  private void apply(Hashtable<String, String> values) throws Exception {
    this.tempTableName = text(values, "temptablename", this.tempTableName);
    this.lineNumberOption = text(values, "linenumber", this.lineNumberOption);
    this.countOption = text(values, "count", this.countOption);
    this.alterSchema = flag(values, "alterschema", this.alterSchema);
    this.dropExisting = flag(values, "dropexisting", this.dropExisting);
    this.truncate = flag(values, "truncate", this.truncate);
    this.flagBit2 = flag(values, "flagbit2", this.flagBit2);
    this.flagBit4 = flag(values, "flagbit4", this.flagBit4);
    this.flagBit8 = flag(values, "flagbit8", this.flagBit8);
    this.retryOnce = flag(values, "retryonce", this.retryOnce);
    this.retryTwice = flag(values, "retrytwice", this.retryTwice);
    this.batchSize = number(values, "batchsize", this.batchSize);
    this.transactionSize = number(values, "transactionsize", this.transactionSize);
    this.timeout = number(values, "timeout", this.timeout);
    this.quiet = flag(values, "quiet", this.quiet);
    this.maxRows = number(values, "maxrows", this.maxRows);
    this.noBatch = flag(values, "nobatch", this.noBatch);
    this.limit = number(values, "limit", this.limit);
    this.offsetLimit = number(values, "offsetlimit", this.offsetLimit);
    this.fetchSize = number(values, "fetchsize", this.fetchSize);
    this.secure = flag(values, "secure", this.secure);
    this.userName = text(values, "username", this.userName);
    this.password = text(values, "password", this.password);
    this.debug = flag(values, "debug", this.debug);
    this.url = text(values, "url", this.url);
    this.transactional = flag(values, "transactional", this.transactional);
    this.logged = flag(values, "logged", this.logged);
    this.tempDir = text(values, "tempdir", this.tempDir);
    this.homeDir = text(values, "homedir", this.homeDir);
    this.maxAliasLength = number(values, "maxaliaslength", this.maxAliasLength);
    this.keepAliasVowels = flag(values, "keepaliasvowels", this.keepAliasVowels);
  }

  private static String text(Hashtable<String, String> values, String name, String defaultValue) {
    String value = values.get(name);
    return value == null ? defaultValue : value;
  }

  private static boolean flag(Hashtable<String, String> values, String name, boolean defaultValue)
      throws Exception {
    String value = values.get(name);
    if (StringUtils3.isNullOrEmpty(value)) {
      return defaultValue;
    }
    try {
      return StringUtils3.parseBoolean(value, defaultValue);
    } catch (Exception e) {
      throw ErrorFactory4.create("InvalidCacheOption", "The cache option {0} requires true or false, not [{1}].", name, value);
    }
  }

  private static int number(Hashtable<String, String> values, String name, int defaultValue)
      throws Exception {
    String value = values.get(name);
    if (StringUtils3.isNullOrEmpty(value)) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw ErrorFactory4.create("InvalidCacheOption", "The cache option {0} requires a number, not [{1}].", name, value);
    }
  }
}
