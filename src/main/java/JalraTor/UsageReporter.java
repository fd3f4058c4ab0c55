/*
 * Counts query, update, exec and batch requests in atomic counters and, when a send rule allows,
 * snapshots them with fixed environment and configuration values into a report. The report is
 * serialized, encrypted, prefixed with a version byte, Base64-encoded and sent as the sid
 * parameter of an HTTP GET. recordUsage adds to a counter and then calls sendReport with
 * SEND_ON_USAGE. sendReport sends synchronously, on a background thread, or only once the send
 * interval has passed; usage sends also wait for enough queries plus updates. Each snapshot zeroes
 * the counters, so a counted request appears in at most one report. setConfig, recordUsage and
 * sendReport each check isSendAllowed first and swallow their own exceptions.
 */
package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Usage reporter that collects usage data and sends it to a remote endpoint.
 *
 * The fields of ReportData are serialized in declaration order, each tagged
 * with its 0-based index.
 */
class UsageReporter {
  
  /** Send types */
  public static final int
    SEND_NOW = 1,
    SEND_ASYNC = 2,
    SEND_THROTTLED = 3,
    SEND_ON_USAGE = 4;
  
  /**
   * Written as the first byte of the session key, ahead of the ciphertext.
   */
  private static final byte PROTOCOL_VERSION = 4;
  /**
   * Base of the GET request; post appends "/check?sid=" and the encoded session string.
   */
  private static final String VCHECK_URL = "https://usage.example";
  /**
   * Its UTF-8 bytes become the cipher key: the first 16 bytes are used, and shorter input is
   * zero-padded.
   */
  private static final String CIPHER_KEY = "<cipher-key>";
  /**
   * A non-empty value in this environment variable overrides the node id passed to the
   * constructor.
   */
  private static final String NODE_ID_ENV = "CDATA_NODE_ID";
  /**
   * A non-empty value in this environment variable replaces the detected JRE version in
   * assemblyInfo.
   */
  private static final String ASSEMBLY_INFO_ENV = "CDATA_ASSEMBLY_INFO";
  /**
   * A SEND_ON_USAGE report waits until queries plus updates reach this count; exec and batch
   * counts are not included.
   */
  private static final int MIN_REQUESTS = 10;
  /**
   * 5 * 60 * 1000 = 300000 ms. Throttled and usage sends are skipped while the last send is newer
   * than this.
   */
  private static final int SEND_INTERVAL_MS = 5 * 60 * 1000;

  /** Config types */
  public static final int CONFIG_OEM_KEY = 1, CONFIG_PROPERTY = 2, CONFIG_AWS_NODE_ID = 3;
  
  /** Usage types */
  public static final int STAT_QUERY = 1, STAT_UPDATE = 2, STAT_EXEC = 3, STAT_BATCH = 4;
  /**
   * Filled by recordUsage and drained by buildReportData with getAndSet(0), so increments that
   * land after a drain go into the next report.
   */
  private AtomicLong queryCount = new AtomicLong(0L);
  private AtomicLong updateCount = new AtomicLong(0L);
  private AtomicLong execCount = new AtomicLong(0L);
  private AtomicLong batchCount = new AtomicLong(0L);
  
  /** Locks */
  private static final Object configLock = new Object();
  /**
   * Both locks are static, so every reporter instance in the process serializes on the same
   * monitors.
   */
  private static final Object sendLock = new Object();
  
  /**
   * Template of per-process values set in the constructor and setConfig; each send copies it, so
   * its totals stay at zero.
   */
  private ReportData reportData;
  /**
   * When null, every warning is dropped silently.
   */
  private ILogger logger;
  /**
   * Checked first by isSendAllowed; false turns every reporting entry point into a no-op.
   */
  private boolean enabled = true;
  /**
   * -1 means nothing has been sent yet. Each send path sets it before building the report, so an
   * empty or failed send still restarts the interval.
   */
  private long lastSendTime = -1;

  /**
   * Creates new UsageReporter.
   * 
   * @param nodeId node id, used unless the environment provides one
   * @param productName
   * @param sslEnabled true if this connection utilizes SSL, otherwise false
   * @param threadCount number of connection threads
   * @param version product version
   * @param clientType client type
   */
  public UsageReporter(String nodeId, String productName, boolean sslEnabled, int threadCount, String version, String clientType) {
    // Environment lookups run once here, not on each send.
    reportData = new ReportData();
    // The environment value, when present, wins over the nodeId argument.
    reportData.nodeId = readNodeId(nodeId);
    reportData.productName = productName;
    reportData.version = version;
    // Stored as strings because serialization only handles string values.
    reportData.sslEnabled = sslEnabled ? "TRUE" : "FALSE";
    // For example, 4 becomes "4".
    reportData.threadCount = "" + threadCount;
    reportData.processorCount = countProcessors();
    reportData.assemblyInfo = readAssemblyInfo();
    reportData.clientInfo = clientType;
    // Depends on the call stack at construction time, so the result reflects whichever code
    // creates the reporter.
    reportData.packagePrefix = readPackagePrefix();
  }
  
  /**
   * Sets enabled status.
   * @param enable true for enabled
   */
  public void setEnabled(boolean enable) {
    enabled = enable;
  }
  
  /**
   * Sets logger.
   * 
   * @param l logger
   */
  public void setLogger(ILogger l) {
    logger = l;
  }

  /**
   * Sets configuration property.
   * 
   * @param config config type
   * @param value config value
   */
  public void setConfig(int config, Object value) {
    // A null connection is passed, so only the enabled flag decides here.
    if (!isSendAllowed(null))
      return;
    try {
      switch (config) {
        case CONFIG_OEM_KEY:
          synchronized (configLock) {
            // A value that is not a String throws ClassCastException, which the catch below logs.
            reportData.oemKey = (String) value;
          }
          break;
        case CONFIG_PROPERTY:
          synchronized (configLock) {
            // Values accumulate comma-separated: "a" then "b" gives "a,b". Duplicates are kept.
            if (StringUtils3.isNullOrEmpty(reportData.configList))
              reportData.configList = (String) value;
            else
              reportData.configList = new StringBuilder().append(reportData.configList).append(",").append((String) value).toString(); 
          }
          break;
        case CONFIG_AWS_NODE_ID:
          // The value must be a Boolean; null fails on unboxing and is logged by the catch. The
          // metadata lookup runs outside configLock, so the lock is not held during the HTTP call.
          if ((Boolean) value) {
            String awsNodeId = readAwsAccountId();
            if (awsNodeId != null) {
              synchronized (configLock) {
                reportData.nodeId = awsNodeId;
              }
            }
          }
          break;
        default:
          // Unknown config types are only logged, and only when a logger is set.
          if (logger != null)
            logger.log(5, LogCategory.GENERAL, "Warning: Perform CF fail, Unknown config field [" + config + "]");
      }
    } catch (Exception ex) {
      // Every failure is swallowed, so configuration never throws to the caller.
      if (logger != null)
        logger.log(5, LogCategory.GENERAL, "Warning: Perform CF fail, " + StringUtils3.getErrorMessage(ex));
    }
  }
  
  /**
   * Records an occurrence of specified usage type and sends report if appropriate.
   * 
   * @param connection connection starting the reporting
   * @param stat usage type
   * @param increment increment value
   */
  public void recordUsage(IDataConnection connection, int stat, int increment) {
    // Honors both the global switch and a per-connection opt-out.
    if (!isSendAllowed(connection))
      return;
    try {
      switch (stat) {
        case STAT_QUERY:
          // The increment is added as given; zero or negative values are not rejected.
          queryCount.addAndGet(increment);
          break;
        case STAT_UPDATE:
          updateCount.addAndGet(increment);
          break;
        case STAT_EXEC:
          execCount.addAndGet(increment);
          break;
        case STAT_BATCH:
          batchCount.addAndGet(increment);
          break;
        default:
          // An unknown type is logged, but the send check after the switch still runs.
          if (logger != null)
            logger.log(5, LogCategory.GENERAL, "Warning: Perform TK fail, Unknown type [" + stat + "]");
      }
      // Every recorded usage attempts a send; the threshold and interval checks make most calls
      // return without sending.
      sendReport(connection, SEND_ON_USAGE);
    } catch (Exception ex) {
      if (logger != null)
        logger.log(5, LogCategory.GENERAL, "Warning: Perform TK fail, " + StringUtils3.getErrorMessage(ex));
    }
  }
  
  /**
   * Sends report.
   * 
   * @param connection connection starting the send attempt
   * @param sendType type of send request
   */
  public void sendReport(IDataConnection connection, int sendType) {
    if (!isSendAllowed(connection))
      return;
    try {
      switch (sendType) {
        case SEND_NOW:
          // No throttle applies. The post runs on the calling thread, so the caller waits for the
          // HTTP request to finish or time out.
          lastSendTime = System.currentTimeMillis();
          ReportData connectData = buildReportData(connection);
          // Snapshots with zero queries and zero updates are not sent. The counters are already
          // zeroed, so exec and batch counts in such a snapshot are not carried forward.
          if (hasData(connectData)) {
            UsageReporter.ReportSender sender = new UsageReporter.ReportSender(connection, connectData);
            sender.setLogger(logger);
            sender.post(); // send synchronously
          }
          break;
        case SEND_ASYNC:
          // Same as SEND_NOW, but the post runs on a new low-priority thread.
          lastSendTime = System.currentTimeMillis();
          ReportData closeData = buildReportData(connection);
          if (hasData(closeData)) {
            UsageReporter.ReportSender sender = new UsageReporter.ReportSender(connection, closeData);
            sender.setLogger(logger);
            sender.postAsync(); 
          }
          break;
        case SEND_THROTTLED:
          // Cheap check without the lock. The recheck under sendLock lets only one of several
          // racing callers send per interval.
          if (wasSentRecently())
            break;
          synchronized (sendLock) {
            if (wasSentRecently()) 
              break;
            lastSendTime = System.currentTimeMillis();
            ReportData queryData = buildReportData(connection);
            if (hasData(queryData)) {
              UsageReporter.ReportSender sender = new UsageReporter.ReportSender(connection, queryData);
              sender.setLogger(logger);
              sender.postAsync(); 
            }
          }
          break;
        case SEND_ON_USAGE:
          // Both conditions must clear. For example, 9 queries and 0 updates is below 10 and is
          // skipped; 7 queries and 3 updates reach 10 and send if nothing went out in the last
          // 300000 ms.
          if (isBelowThreshold() || wasSentRecently())
            break;
          synchronized (sendLock) {
            if (isBelowThreshold() || wasSentRecently())
              break;
            lastSendTime = System.currentTimeMillis();
            ReportData usageData = buildReportData(connection);
            if (hasData(usageData)) {
              UsageReporter.ReportSender sender = new UsageReporter.ReportSender(connection, usageData);
              sender.setLogger(logger);
              sender.postAsync(); 
            }
          }
          break;
        default:
          // Unknown send modes are logged and nothing is sent.
          if (logger != null)
            logger.log(5, LogCategory.GENERAL, "Warning: Perform SD fail, Unknown send mode [" + sendType + "]");
      }
    } catch (Exception ex) {
      if (logger != null)
        logger.log(5, LogCategory.GENERAL, "Warning: Perform SD fail, " + StringUtils3.getErrorMessage(ex));
    }
  }
  
  /** Check whether the auto report feature is enabled for this connection. */
  private boolean isSendAllowed(IDataConnection connection) {
    if (!enabled)
      return false;
      
    // Only ConnectionContext connections can opt out through NoUsageReport. A null connection or
    // another type is allowed, and a null property value counts as not opted out.
    if ((connection instanceof ConnectionContext)) {
      Boolean b = ((ConnectionContext) connection).getBooleanProperty("NoUsageReport", false);
      if (b != null && b)
        return false;
    }
    return true;
  }
  
  /** Check if the request count is below the threshold for the report to be sent. */
  private boolean isBelowThreshold() {
    // Returns false when reportData is null, which does not block a send. Only queries and updates
    // count toward MIN_REQUESTS.
    return reportData != null && queryCount.get() + updateCount.get() < MIN_REQUESTS;
  }
  
  /** Check if the report has been sent recently. */
  private boolean wasSentRecently() {
    // False before the first send. With a send at time t, a check at t+299999 is recent and one at
    // t+300000 is not.
    return lastSendTime > -1 && (System.currentTimeMillis() - lastSendTime < SEND_INTERVAL_MS);
  }

  /** Check if any query or update data exists. */
  private boolean hasData(ReportData rd) {
    // For example, queryTotal 0, updateTotal 0 and execTotal 5 returns false.
    return rd != null && !(rd.queryTotal + rd.updateTotal == 0);
  }

  /** Build report data. */
  private ReportData buildReportData(IDataConnection connection) {
    // Works on a copy, so the template keeps zero totals and no per-send rtk or session id.
    ReportData rd = reportData.copy();
    // Each counter is read and reset in one atomic step, but the four are taken one after another,
    // so an increment between two takes lands in the next report.
    rd.queryTotal = queryCount.getAndSet(0);
    rd.updateTotal = updateCount.getAndSet(0);
    rd.execTotal = execCount.getAndSet(0);
    rd.batchTotal = batchCount.getAndSet(0);
    
    // rtk stays "" when there is no connection or the lookup throws.
    String rtkey = "";
    String oemkey = rd.oemKey;
    if (connection != null) {
      // RTK
      try {
        rtkey = connection.getConnectionProperty("rtk");
      } catch (Exception ex) {}
      
      // OEM Key
      try {
        // A connection OEMKey is read only when setConfig supplied none; otherwise the configured
        // key is kept.
        if (StringUtils3.isNullOrEmpty(rd.oemKey))
          oemkey = connection.getConnectionProperty("OEMKey");
        // An empty key becomes null, so serializeFields omits that field entirely.
        if (StringUtils3.isNullOrEmpty(oemkey))
          oemkey = null;
      } catch (Exception ex) {}
    }
    // The ticks value divided by 10000000, written as a decimal string.
    rd.sessionId = DateTimeValue.now().getTicks() / 10000000 + "";
    rd.rtk = rtkey;
    rd.oemKey = oemkey;
    return rd;
  }
  
  /** Count available processors. */
  private int countProcessors() {
    // Stays -1 if the runtime query throws.
    int processors = -1;
    try {
      processors = Runtime.getRuntime().availableProcessors();
    } catch (Throwable t) {
    }
    return processors;
  }
  
  /** Read nodeId from the environment, falling back to the given value. */
  private String readNodeId(String initialValue) {
    try {
      // Any Throwable, or a missing or empty variable, falls back to initialValue.
      String nodeId = System.getenv(NODE_ID_ENV);
      if (!StringUtils3.isNullOrEmpty(nodeId))
        return nodeId;
    } catch (Throwable t) {}
    return initialValue;
  }
  
  /** Read aws account (nodeId) */
  private String readAwsAccountId() {
    String accountId;
    try {
      // rsp gathers the response body through its WireWriter callbacks and records the first error
      // reported to it.
      ResponseCollector rsp = new ResponseCollector();
      HttpEngine http = new HttpEngine();
      http.setListener(rsp);
      // Security mode 1 is set unless the engine's UseManagedSecurityAPI config reads true.
      if (!StringUtils3.toBoolean(http.config("UseManagedSecurityAPI"), false))
        http.setSecurityMode(1);
      // A plain-HTTP request to the cloud instance metadata service, which only answers from
      // inside an instance; elsewhere the error or exception path returns null.
      http.get("http://169.254.169.254/latest/dynamic/instance-identity/document");
      if (rsp.error != null)
        return null;
      String rspText = StringUtils3.bytesToString(rsp.body);
      // The JSON document is parsed into HeaderCollector, which stores names in lower case.
      HeaderCollector c = new HeaderCollector();
      JsonReader parser = new JsonReader();
      parser.setHandler(c);
      parser.setInput(rspText);
      parser.parse();
      if (c.error != null)
        return null;
      // Lower-cased to match how HeaderCollector stores names.
      accountId = c.headers.get("accountId".toLowerCase());
      if (StringUtils3.isNullOrEmpty(accountId))
        return null;
      // Quotes are stripped: "\"123\"" becomes "123".
      return StringUtils3.replace(accountId, "\"", "");
    } catch (Exception ex) {}
    return null;
  }
  
  /** Read assembly info. */
  private String readAssemblyInfo() {
    // "unknown" is replaced by the getenv result before parsing. If the version parse then throws,
    // the method returns whatever getenv gave, which may be null.
    String assemblyInfo = "unknown";
    try {
      assemblyInfo = System.getenv(ASSEMBLY_INFO_ENV);
      if (!StringUtils3.isNullOrEmpty(assemblyInfo))
        return assemblyInfo;
      // Extract the first integer after the beginning or "1."
      String version = StringUtils3.getSystemProperty("java.version", "");
      // "1.8.0_292" gives "8", so "JRE 8". "17.0.2" gives "17". A value with no dot, such as "21",
      // is parsed whole. A value such as "17-ea" makes parseInt throw.
      if (version.startsWith("1."))
        version = version.substring(2, 3);
      else if (version.indexOf(".") > -1)
        version = version.substring(0, version.indexOf("."));
      assemblyInfo = "JRE " + Integer.parseInt(version);
    } catch (Exception ex) {}
    return assemblyInfo;
  }
  
  /** Reads package prefix. */
  private String readPackagePrefix() {
    String packageName = "";
    // Frames are walked from the top, and the first class name starting with "com." is used.
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    for (StackTraceElement e : stack) {
      if (e.getClassName().startsWith("com.")) {
        packageName = e.getClassName();
        // Keeps at most three dot-separated segments. "com.a.b.C" has dots at 3, 5 and 7 and gives
        // "com.a.b". "com.x.Y" has no third dot and is returned whole.
        int max = 3, pos = -1;
        for (int seg = 1; seg <= max; ++seg) {
          pos = packageName.indexOf(".", pos + 1);
          if (pos == -1 || seg == max)
            return packageName.substring(0, pos == -1 ? packageName.length() : pos);
        }
        return packageName;
      }
    }
    // "" when no frame matches.
    return packageName;
  }

  /**
   *  Task to post details.
   */
  class ReportSender {
  
    /**
     * May be null when a report is built without a connection. readProxyConfig then fails each
     * lookup inside its own try and keeps the defaults.
     */
    private IDataConnection connection;
    /**
     * A per-send snapshot owned by this sender alone.
     */
    private ReportData report;
    /**
     * Set separately from the reporter's logger; null silences send failures.
     */
    private ILogger logger;
    
    /**
     * Creates new ReportSender.
     * 
     * @param conn connection
     * @param rd report data
     */
    public ReportSender(IDataConnection conn, ReportData rd) {
      connection = conn;
      report = rd;
    }
    
    /**
     * Sets logger.
     * 
     * @param l logger
     */
    public void setLogger(ILogger l) {
      logger = l;
    }
    
    /**
     * Sends the report.
     */
    public void post() {
      // Configures an HttpEngine from readProxyConfig and issues the GET with the encoded session
      // string. Every exception is logged, not thrown, so both send modes behave the same on
      // failure.
      try {
        HttpEngine http = new HttpEngine();
        ConnectionSettings h = readProxyConfig();
        http.setTimeout(h.timeout);
        http.setProtocol(h.protocol);
        
        // Manual proxy settings apply only when ProxyAutoDetect is not "true" and a server is
        // given.
        if (!StringUtils3.equalsIgnoreCase(h.proxyAutoDetect, "true") && !StringUtils3.isNullOrEmpty(h.proxyServer)) {
          // Use manual proxy configuration
          http.setProxy(h.proxyServer, h.proxyPort);
          if (!StringUtils3.isNullOrEmpty(h.proxyAuthScheme)) {
            // Scheme names map case-insensitively to engine codes 0 to 5; an unrecognized name
            // leaves the engine's setting unchanged.
            if (StringUtils3.equalsIgnoreCase(h.proxyAuthScheme, "basic"))
              http.setProxyAuthScheme(0);
            else if (StringUtils3.equalsIgnoreCase(h.proxyAuthScheme, "digest"))
              http.setProxyAuthScheme(1);
            else if (StringUtils3.equalsIgnoreCase(h.proxyAuthScheme, "proprietary"))
              http.setProxyAuthScheme(2);
            else if (StringUtils3.equalsIgnoreCase(h.proxyAuthScheme, "none"))
              http.setProxyAuthScheme(3);
            else if (StringUtils3.equalsIgnoreCase(h.proxyAuthScheme, "ntlm"))
              http.setProxyAuthScheme(4);
            else if (StringUtils3.equalsIgnoreCase(h.proxyAuthScheme, "negotiate"))
              http.setProxyAuthScheme(5);
          }
          if (!StringUtils3.isNullOrEmpty(h.proxyUser))
            http.setProxyUser(h.proxyUser);
          if (!StringUtils3.isNullOrEmpty(h.proxyPassword))
            http.setProxyPassword(h.proxyPassword);
          if (!StringUtils3.isNullOrEmpty(h.proxySslType)) {
            // SSL type names map to codes 0 to 3; other names leave the setting unchanged.
            if (StringUtils3.equalsIgnoreCase(h.proxySslType, "auto"))
              http.setProxySsl(0);
            else if (StringUtils3.equalsIgnoreCase(h.proxySslType, "always"))
              http.setProxySsl(1);
            else if (StringUtils3.equalsIgnoreCase(h.proxySslType, "never"))
              http.setProxySsl(2);
            else if (StringUtils3.equalsIgnoreCase(h.proxySslType, "tunnel"))
              http.setProxySsl(3);
          }
          // Passed as a config string rather than through a setter.
          if (!StringUtils3.isNullOrEmpty(h.proxyExceptions))
            http.config("ProxyExceptionsList=" + h.proxyExceptions);
        }

        // Firewall settings are applied independently of the proxy branch, whenever a firewall
        // server is given.
        if (!StringUtils3.isNullOrEmpty(h.firewallServer)) {
          // Use manual firewall configuration
          http.resetFirewall();
          http.setFirewallHost(h.firewallServer);
          http.setFirewallPort(h.firewallPort);
          if (!StringUtils3.isNullOrEmpty(h.firewallUser))
            http.setFirewallUser(h.firewallUser);
          if (!StringUtils3.isNullOrEmpty(h.firewallPassword))
            http.setFirewallPassword(h.firewallPassword);
          if (StringUtils3.equalsIgnoreCase(h.firewallType, "none"))
            http.setFirewallType(0);
          else if (StringUtils3.equalsIgnoreCase(h.firewallType, "tunnel"))
            http.setFirewallType(1);
          else if (StringUtils3.equalsIgnoreCase(h.firewallType, "socks4"))
            http.setFirewallType(2);
          else if (StringUtils3.equalsIgnoreCase(h.firewallType, "socks5"))
            http.setFirewallType(3);
        }
        
        // Send request
        http.get(h.url + "/check?sid=" + buildSessionId());
      } catch (Exception ex) {
        if (logger != null)
          logger.log(5, LogCategory.GENERAL, "Warning: Perform SD fail, " + StringUtils3.getErrorMessage(ex));
      }
    }
    
    /**
     * Sends the report on a background thread.
     */
    public void postAsync() {
      // A new thread inherits the creator's daemon status. Errors inside it are handled by post
      // itself.
      try {
        Thread t = new Thread(new Runnable() {
            public void run() {
              post();
            }
          });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
      } catch (Exception ex) {
        if (logger != null)
          logger.log(5, LogCategory.GENERAL, "Warning: Perform SA fail, " + StringUtils3.getErrorMessage(ex));
      }
    }
    
    /**
     * Reads proxy data.
     */
    private ConnectionSettings readProxyConfig() {
      // Fixed URL, timeout 30 and "https" come first; the connection supplies only the proxy and
      // firewall values.
      ConnectionSettings ch = new ConnectionSettings();
      ch.url = VCHECK_URL;
      ch.timeout = 30;
      ch.protocol = "https";
      // Each property is read in its own try, so a failure leaves just that field unset: null for
      // strings and 0 for ints.
      try {ch.proxyAutoDetect = connection.getConnectionProperty("ProxyAutoDetect");} catch (Exception ex) {}
      try {ch.proxyServer = connection.getConnectionProperty("ProxyServer");} catch (Exception ex) {}
      try {ch.proxyPort = StringUtils3.parseInt(connection.getConnectionProperty("ProxyPort"), -1);} catch (Exception ex) {}
      try {ch.proxyAuthScheme = connection.getConnectionProperty("ProxyAuthScheme");} catch (Exception ex) {}
      try {ch.proxyUser = connection.getConnectionProperty("ProxyUser");} catch (Exception ex) {}
      try {ch.proxyPassword = connection.getConnectionProperty("ProxyPassword");} catch (Exception ex) {}
      try {ch.proxySslType = connection.getConnectionProperty("ProxySSLType");} catch (Exception ex) {}
      try {ch.proxyExceptions = connection.getConnectionProperty("ProxyExceptions");} catch (Exception ex) {}
      try {ch.firewallServer = connection.getConnectionProperty("FirewallServer");} catch (Exception ex) {}
      try {ch.firewallPort = StringUtils3.parseInt(connection.getConnectionProperty("FirewallPort"), -1);} catch (Exception ex) {}
      try {ch.firewallUser = connection.getConnectionProperty("FirewallUser");} catch (Exception ex) {}
      try {ch.firewallPassword = connection.getConnectionProperty("FirewallPassword");} catch (Exception ex) {}
      try {ch.firewallType = connection.getConnectionProperty("FirewallType");} catch (Exception ex) {}
      return ch;
    }
    
    /** Build usage session id, encrypt. */
    private String buildSessionId() {
      // List order fixes the field indices written by serializeFields: sessionId is 0 and
      // batchTotal is 16. Reordering or inserting entries changes the wire format.
      List<String> s = new ArrayList();
      s.add(report.sessionId);
      s.add(report.nodeId);
      s.add(report.productName);
      s.add(report.rtk);
      s.add(report.oemKey);
      s.add(report.version);
      s.add(report.sslEnabled);
      s.add(report.threadCount);
      s.add(report.assemblyInfo);
      s.add(report.clientInfo);
      s.add(report.packagePrefix);
      s.add(report.configList);
      // Numbers become strings and are never null, so they are always serialized; an unknown
      // processor count is sent as "-1".
      s.add(report.processorCount + "");
      s.add(report.queryTotal + "");
      s.add(report.updateTotal + "");
      s.add(report.execTotal + "");
      s.add(report.batchTotal + "");
      
      // Each stage is guarded, and a failure at any stage makes the method return "".
      byte[] dataBytes = null;
      try {
        dataBytes = serializeFields(s);
      } catch (Exception ex) {}
      
      byte[] encryptedBytes = null;
      if (dataBytes != null)
        try {
          // A new cipher is built from the constant key on each call.
          encryptedBytes = new XteaCipher(CIPHER_KEY).encrypt(dataBytes);
        } catch (Exception ex) {}
      
      byte[] sessionKey = null;
      if (encryptedBytes != null)
        try {
          // The output is one byte longer than the ciphertext: 20 ciphertext bytes give 21.
          sessionKey = new byte[encryptedBytes.length + 1];
          sessionKey[0] = PROTOCOL_VERSION;
          System.arraycopy(encryptedBytes, 0, sessionKey, 1, encryptedBytes.length);
        } catch (Exception ex) {}

      String sessionString = "";
      if (sessionKey != null)
        try {
          // Base64 makes the bytes printable for use as the sid query value.
          sessionString = StringUtils3.encodeBase64(sessionKey);
        } catch (Exception ex) {}
      return sessionString;
    }
    
    /** Serializes each non-null field as its index byte, encoded length and UTF-8 bytes. */
    public byte[] serializeFields(List<String> s) throws Exception {
      // Null values are skipped, so the receiver identifies fields by their index byte. For
      // example, index 2 with "abc" writes 02 03 61 62 63. The index is cast to a byte, which fits
      // lists under 256 entries.
      ByteQueue serialStream = new ByteQueue();
      for (int i = 0, len = s.size(); i < len; ++i) {
        String value = s.get(i);
        if (value != null) {
          // The length counts UTF-8 bytes, not characters: "é" has length 2.
          byte[] strData = StringUtils3.getBytes(value, "utf-8");
          serialStream.writeByte((byte) i);
          serialStream.writeBytes(encodeLength(strData.length));
          serialStream.writeBytes(strData);
        }
      }
      return serialStream.toByteArray();
    }
    
    /** Encodes length using LengthEncodedInteger. */
    public byte[] encodeLength(long v) {
      byte[] data;
      // Below 251 the length is a single byte. The strict < comparisons send 0xFFFF itself to the
      // four-byte form.
      if (v < 251) {
        data = new byte[1];
        data[0] = (byte) (v & 0xFF);
      } else if (v < 0xFFFF) {
        // 0xFC plus two little-endian bytes: 300 (0x012C) gives FC 2C 01.
        data = new byte[3];
        data[0] = (byte) 0xFC;
        data[1] = (byte) (v & 0xFF);
        data[2] = (byte) ((v >>> 8) & 0xFF);
      } else if (v < 0xFFFFFF) {
        // 0xFD plus three little-endian bytes: 70000 (0x011170) gives FD 70 11 01.
        data = new byte[4];
        data[0] = (byte) 0xFD;
        data[1] = (byte) (v & 0xFF);
        data[2] = (byte) ((v >>> 8) & 0xFF);
        data[3] = (byte) ((v >>> 16) & 0xFF);
      } else {
        // 0xFE plus eight little-endian bytes covers every remaining value.
        data = new byte[9];
        data[0] = (byte) 0xFE;
        data[1] = (byte) (v & 0xFF);
        data[2] = (byte) ((v >>> 8) & 0xFF);
        data[3] = (byte) ((v >>> 16) & 0xFF);
        data[4] = (byte) ((v >>> 24) & 0xFF);
        data[5] = (byte) ((v >>> 32) & 0xFF);
        data[6] = (byte) ((v >>> 40) & 0xFF);
        data[7] = (byte) ((v >>> 48) & 0xFF);
        data[8] = (byte) ((v >>> 56) & 0xFF);
      }
      return data;
    }
    
  } // ReportSender
  
  /**
   * Connection settings.
   */
  class ConnectionSettings {
    
    /** Report URL */
    public String url;
    
    /** HTTP protocol type */
    public String protocol;
    
    /** Timeout */
    public int timeout;
    
    // Proxy settings
    public String proxyAutoDetect, proxyServer, proxyAuthScheme, proxyUser, proxyPassword, proxySslType, proxyExceptions;
    public int proxyPort;
    
    // Firewall settings
    public String firewallServer, firewallUser, firewallPassword, firewallType;
    public int firewallPort;
    
  }

  /**
   * Usage report data.
   */
  class ReportData {
    // AssemblyInfo
    public String sessionId, nodeId, productName, rtk, oemKey, version, sslEnabled, threadCount, assemblyInfo, clientInfo, packagePrefix, configList;
    /**
     * -1 when the processor count could not be read.
     */
    public int processorCount;
    // Request data
    public long queryTotal, updateTotal, execTotal, batchTotal;
    
    /**
     * Creates a field-by-field copy of this object.
     */
    public ReportData copy() {
      // A shallow copy; the strings are immutable, so sharing them between copies is harmless.
      ReportData dc = new ReportData();
      dc.sessionId = this.sessionId;
      dc.nodeId = this.nodeId;
      dc.productName = this.productName;
      dc.rtk = this.rtk;
      dc.oemKey = this.oemKey;
      dc.version = this.version;
      dc.sslEnabled = this.sslEnabled;
      dc.threadCount = this.threadCount;
      dc.assemblyInfo = this.assemblyInfo;
      dc.clientInfo = this.clientInfo;
      dc.packagePrefix = this.packagePrefix;
      dc.configList = this.configList;
      dc.processorCount = this.processorCount;
      dc.queryTotal = this.queryTotal;
      dc.updateTotal = this.updateTotal;
      dc.execTotal = this.execTotal;
      dc.batchTotal = this.batchTotal;
      return dc;
    }
    
    /**
     * Returns a copy as clone.
     */
    public Object clone() throws CloneNotSupportedException {
      // Delegates to copy instead of Object.clone.
      return this.copy();
    }
    
  }

  /**
   * Block cipher with a 128-bit key.
   */
  class XteaCipher {
  
    /**
     * Four 32-bit words derived once in the constructor and reused for every block.
     */
    private int[] key;
    
    /**
     * Creates new XteaCipher.
     * 
     * @param keyString key string
     */
    public XteaCipher(String keyString) {
      // Key bytes are the UTF-8 form of keyString, truncated to 16 bytes or zero-padded to 16.
      byte[] keyBytes = new byte[16];
      try {
        byte[] ks = StringUtils3.getBytes(keyString, "utf-8");
        System.arraycopy(ks, 0, keyBytes, 0, ks.length < 16 ? ks.length : 16);
      } catch (Exception ex) {}
      
      key = new int[4];
      // Each group of four bytes forms a little-endian word: b0 | b1<<8 | b2<<16 | b3<<24.
      for (int i = 0, k = 0; i < 4; ++i)
        key[i] = (keyBytes[k++] & 0xFF) | ((keyBytes[k++] & 0xFF) << 8) | ((keyBytes[k++] & 0xFF) << 16) | ((keyBytes[k++] & 0xFF) << 24);
    }
    
    /**
     * Encrypts byte data.
     * 
     * @param data byte data
     * @return encrypted data
     */
    public byte[] encrypt(byte[] data) throws Exception {
      // Null or empty input gives an empty array.
      if (data == null || data.length < 1)
        return new byte[0];
    
      // Rounds up to whole 8-byte blocks, counted in ints. For 13 bytes: 13/8 = 1 plus a remainder
      // block gives 2 blocks, so 4 ints. d then has 5 ints and the output has 20 bytes.
      int block_len = (((data.length / 8) + (data.length % 8 == 0 ? 0 : 1)) * 2);
      int[] d = new int[block_len + 1];
      // The plaintext length sits in d[0], outside the encrypted range, and appears unencrypted as
      // the first four output bytes.
      d[0] = data.length;
      byte[] edata = new byte[(block_len + 1) * 4];
      
      // Packing starts at index 1. Padding bytes past the data stay zero because new int arrays
      // are zero-filled.
      packBytes(data, 0, d, 1);
      
      // Starts at 1; d has block_len + 1 ints with block_len even, so the pairs (1,2), (3,4) and
      // so on fill it exactly.
      xteaBlocks(d, 1, key);
      
      // Unpacking starts at 0, so the length word is included in the output.
      unpackBytes(d, 0, edata, 0);
      
      return edata;
    }
    
    /** Encrypts blocks. */
    private void xteaBlocks(int[] block, int offset, int[] key) {
      final int delta = 0x9e3779b9; // -1640531527
      int v0, v1, sum, i;
      // Each pair of ints is transformed independently, with sum restarted at 0 for each pair.
      for (int blockOffset = offset, len = block.length; blockOffset < len; blockOffset += 2) {
        v0 = block[blockOffset];
        v1 = block[blockOffset + 1];
        sum = 0;
        // Runs 32 rounds, with i going from 31 down to 0.
        for (i = 32; i-- > 0; ) {
          sum += delta;
          // Additions wrap modulo 2^32 as Java int arithmetic, and >>> shifts without sign
          // extension.
          v0 += (((v1 << 4) + key[0]) ^ v1) + (sum ^ (v1 >>> 5)) + key[1];
          v1 += (((v0 << 4) + key[2]) ^ v0) + (sum ^ (v0 >>> 5)) + key[3];
        }
        block[blockOffset] = v0;
        block[blockOffset + 1] = v1;
      }
    }

    /** Packs bytes into block. */
    private void packBytes(byte[] data, int offset, int[] block, int blockOffset) {
      // Packs bytes big-endian: 01 02 03 04 becomes 0x01020304. After four bytes it moves to the
      // next int; the bound check avoids writing past the end when the data fills the last int
      // exactly.
      int shift = 24;
      block[blockOffset] = 0;
      for (int i = blockOffset, j = offset; j < data.length; ++j) {
        block[i] |= ((data[j] & 0xFF) << shift);
        if (shift == 0) {
          shift = 24;
          ++i;
          if (i < block.length)
            block[i] = 0;
        } else {
          shift -= 8;
        }
      }
    }
    
    /** Unpacks the ints of block from index offset as big-endian bytes
     * into the array edata starting at index edataOffset.
     */
    private void unpackBytes(int[] block, int offset, byte[] edata, int edataOffset) {
      int shift = 0;
      for (int blockOffset = offset, j = edataOffset, len = edata.length; j < len; ++j) {
        // The arithmetic shift may copy the sign bit, but the 0xFF mask keeps only the wanted
        // byte.
        edata[j] = (byte) ((block[blockOffset] >> (24 - (8 * shift))) & 0xFF);
        if (++shift == 4) {
          shift = 0;
          ++blockOffset;
        }
      }
    }
  
  } // end XteaCipher
  
  /**
   * Result Collector.
   */
  class ResponseCollector implements WireWriter {
  
    /**
     * Created by writeCode, appended to by writeLongBlock and turned into body by writeLength;
     * blocks that arrive while it is null are dropped.
     */
    private ByteArrayOutputStream buffer;
    /**
     * Only the first error is kept; readAwsAccountId treats any error as failure.
     */
    public Exception error;
    public byte[] body;
    
    /** Data read start */
    public void writeCode(int error) {
      buffer = new ByteArrayOutputStream();
    }
    
    /** Data read */
    public void writeLongBlock(int error, long index, int val, byte[] block) {
      if (buffer == null)
        return;
      try {
        buffer.write(block);
      } catch (IOException ex) {
        if (this.error == null)
          this.error = ex;
      }
    }
    
    /** Data read end */
    public void writeLength(int error) {
      // Assumes writeCode ran first; otherwise buffer is null here.
      body = buffer.toByteArray();
      try {
        buffer.close();
      } catch (IOException ex) {}
      // Cleared so that later blocks are ignored until the next writeCode.
      buffer = null;
    }
    
    /** Error */
    public void writeStatusText(int error, String msg) {
      // Status text is treated as a failure, and only the first message is kept.
      if (this.error == null)
        this.error = new Exception(msg);
    }
    
    /**
     * The remaining callbacks carry nothing this collector needs and are ignored.
     */
    public void writeCodeText(int error, String msg) {}
    public void writeIndexedText(int error, String msg) {}
    public void writeNamedIndex(String str, int error, String msg) {}
    public void writeNamedCount(String str, int error, String msg) {}
    public void writePair(String str, String msg) {}
    public void writeLabel(String s) {}
    public void writeTriple(int error, String str, String msg) {}
    public void writeFlagged(String str, boolean[] bv) {}
    public void writeRecord(String ts, String s0, String s1, String s2, String s3, boolean b) {}
    public void writeBlob(byte[] md5, String s0, String s1, String s2, boolean[] bv) {}
    
  } // end ResponseCollector
  
  /**
   * HeaderCollector collects the name/value pairs reported by the parser
   * and stores them in a Hashtable keyed by lower-case name.
   */
  class HeaderCollector implements MessageSink2 {
  
    /** Collected values by lower-case name. */
    public Hashtable<String, String> headers;
    
    /** Exception thrown due to a processing error. */
    public Exception error;
    
    /**
     * Name set by writeDebug and used by appendText; appendLine clears it so that text cannot
     * attach to a finished entry.
     */
    private String currentHeader;
  
    /**
     * Until reset runs, headers is null, so writeDebug and appendText record nothing.
     */
    public void reset() {
      headers = new Hashtable();
    }
    
    public void writeDebug(String data) {
      if (headers != null)
        currentHeader = data.toLowerCase(); // names are stored lower-case
    }
    
    public void appendText(String data) {
      // A repeated name overwrites the earlier value in the table.
      if (headers != null && currentHeader != null)
        headers.put(currentHeader, data);
    }
    
    public void appendLine(String data) {
      currentHeader = null;
    }
    
    public void setLevelText(int level, String data) {
      // Only the first reported error is kept; readAwsAccountId returns null when it is set.
      if (error == null)
        error = new Exception(data);
    }
    
    // Unused methods
    public void writeWarning(String data) {}
    /**
     * Warnings, errors and flush are ignored; only setLevelText records a failure.
     */
    public void writeError(String data) {}
    public void flush() {}
    
  } // end HeaderCollector

}
