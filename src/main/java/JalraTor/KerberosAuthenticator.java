/*
 * Obtains a Kerberos service ticket through a KerberosClientWrapper and returns its bytes as a
 * token, forwarding the wrapper's status, event and warning callbacks to the logger. Settings come
 * either from the constructor or, lazily, from the data connection. getToken runs resolveSettings,
 * buildConfig and authenticate in that order, because buildConfig reads the resolved settings and
 * authenticate applies the extra lines after the built configuration. authenticate walks the
 * configured KDC lists, and tryAuthentication points the wrapper at one user/service KDC pair and
 * requests a ticket, switching between TCP and UDP on transport errors. All of these methods
 * configure the single wrapper instance held in a field.
 */
package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.ILogger;

import java.util.ArrayList;
import java.util.List;

public class KerberosAuthenticator implements TokenProvider {
  private ILogger logger;
  
  private IDataConnection connection;
  
  /**
   * Null until set by a constructor, by setKerberosSettings or by resolveSettings loading it from
   * the connection.
   */
  private KerberosConfig kerberosSettings = null;
  
  /**
   * Created on the first addConfigLine call, so it stays null when no extra lines were added.
   */
  private ArrayList<String> extraConfigLines;
  
  /**
   * One wrapper per authenticator, written by buildConfig, tryAuthentication and the KDC helpers,
   * and read by getData and getConfigValue.
   */
  private KerberosClientWrapper krbConfig = new KerberosClientWrapper();
  
  private static final int TOO_BIG_CODE = 952;
  
  private static final int TIMEOUT_CODE = 201;
  
  private static final int SYSTEM_ERROR_CODE = 700;
  
  /**
   * The logger comes from the connection; the settings are loaded later, on first need, by
   * resolveSettings.
   */
  public KerberosAuthenticator(IDataConnection p_con) {
    this.connection = p_con;
    this.logger = this.connection.getLogger();
  }
  
  public KerberosAuthenticator(ILogger p_logger, KerberosConfig p_config) {
    this.logger = p_logger;
    this.kerberosSettings = p_config;
  }
  
  /**
   * The order is required: buildConfig dereferences the settings that resolveSettings loads.
   */
  public byte[] getToken() throws Exception {
    resolveSettings();
    buildConfig();
    return authenticate();
  }
  
  /**
   * Builds the same configuration as getToken but requests no ticket. It passes "RefreshToken" to
   * the wrapper and returns getData; any failure is logged at level 3 and rethrown.
   */
  public byte[] getRefreshToken() throws Exception {
    try {
      resolveSettings();
      buildConfig();
      this.krbConfig.config("RefreshToken");
      return this.krbConfig.getData();
    } catch (Exception ex) {
      logMessage(StringUtils3.getMessage(ex), 3);
      throw ex;
    } 
  }
  
  public void setKerberosSettings(KerberosConfig p_config) {
    this.kerberosSettings = p_config;
  }
  
  public KerberosConfig getKerberosSettings() throws Exception {
    resolveSettings();
    return this.kerberosSettings;
  }
  
  /**
   * Queued lines are passed to the wrapper at the start of authenticate, after all of
   * buildConfig's own settings.
   */
  public void addConfigLine(String p_c) {
    if (this.extraConfigLines == null)
      this.extraConfigLines = new ArrayList<>(); 
    this.extraConfigLines.add(p_c);
  }
  
  public String getConfigValue(String p_property) {
    return this.krbConfig.config(p_property);
  }
  
  /**
   * Every status is logged at level 0, whatever its code.
   */
  @Override
  public void onStatus(int p_code, String p_msg) {
    if (this.logger != null)
      this.logger.log(0, LogCategory.KERBEROS, "Error code: " + p_code + "Error message: " + p_msg); 
  }
  
  @Override
  public void onEvent(int p_level, String p_eventType, String p_eventMsg) {
    if (this.logger != null)
      this.logger.log(p_level, LogCategory.KERBEROS, p_eventMsg); 
  }
  
  @Override
  public void onWarning(int p_code, String p_msg) {
    if (this.logger != null)
      this.logger.log(3, LogCategory.KERBEROS, p_msg); 
  }
  
  /**
   * Loads only when no settings are held and a connection exists. With the logger constructor and
   * a null config the field stays null, and buildConfig then throws a NullPointerException on its
   * first access.
   */
  private KerberosConfig resolveSettings() throws Exception {
    if (this.kerberosSettings == null && 
      this.connection != null)
      this.kerberosSettings = 
        KerberosConfig.fromConnection(this.connection); 
    return this.kerberosSettings;
  }
  
  private void buildConfig() throws Exception {
    this.krbConfig.setListener(this);
    // Verbosity 3 or higher also turns on the wrapper's own logging and its packet logging.
    if (this.kerberosSettings.getVerbosity() >= 3) {
      this.krbConfig.config("LogLevel=3");
      this.krbConfig.config("LogKerberosPackets=true");
    } 
    StringBuilder l_logMsg = new StringBuilder();
    l_logMsg.append("KerberosUser: ").append(this.kerberosSettings.getUser()).append(", ").append("Kerberos AuthType: ");
    String kTab = this.kerberosSettings.getKeytabFile();
    String ticket = this.kerberosSettings.getTicketCache();
    // Credentials are chosen in order: an existing ticket-cache file, then an existing keytab
    // file, else the password.
    if (!StringUtils3.isNullOrEmpty(ticket) && StringUtils3.fileExists(ticket)) {
      this.krbConfig.config("CredentialsCacheFile=" + ticket);
      l_logMsg.append("Credentials Cache File [").append(ticket).append("], ");
    } else if (!StringUtils3.isNullOrEmpty(kTab) && StringUtils3.fileExists(kTab)) {
      this.krbConfig.config("KerberosKeytabFile=" + kTab);
      l_logMsg.append("Keytab File [").append(kTab).append("], ");
    } else {
      this.krbConfig.setPassword(this.kerberosSettings.getPassword());
      l_logMsg.append("Password").append(", ");
    } 
    String userRealm = this.kerberosSettings.getRealm();
    String svcRealm = this.kerberosSettings.getServiceRealm();
    String svcPrincName = this.kerberosSettings.getSpn();
    // append a realm when the SPN has none
    if (svcPrincName.indexOf('@') < 0)
      if (!StringUtils3.isNullOrEmpty(svcRealm)) {
        svcPrincName = svcPrincName + "@" + svcRealm;
        this.krbConfig.config("TGSRealm=" + svcRealm);
      } else {
        svcPrincName = svcPrincName + "@" + userRealm;
      }  
    l_logMsg.append("KerberosServiceSPN: ").append(svcPrincName).append(", ");
    if (svcPrincName.indexOf('@') > 0)
      svcPrincName = svcPrincName.substring(0, svcPrincName.indexOf('@')); 
    this.krbConfig.setSpn(svcPrincName);
    this.krbConfig.setUser(this.kerberosSettings.getUser());
    this.krbConfig.setTimeout(this.kerberosSettings.getTimeout());
    // The retry count reaches the wrapper only when positive; zero or less leaves the wrapper's
    // own setting.
    if (this.kerberosSettings.getRetryCount() > 0)
      this.krbConfig.config("MaxAuthRetryCount=" + this.kerberosSettings.getRetryCount()); 
    if (this.kerberosSettings.isUseTcp()) {
      this.krbConfig.config("USETCP=True");
    } else {
      this.krbConfig.config("USETCP=False");
    } 
    if (this.kerberosSettings.isForwardable())
      this.krbConfig.config("KDCOptions=0x40000000"); 
    // Empty encryption types fall back to getEnctypes, and the result is written back into the
    // settings object, so later calls see it already filled.
    if (StringUtils3.isNullOrEmpty(
        this.kerberosSettings.getEncryptionTypes()))
      this.kerberosSettings
        .setEncryptionTypes(this.kerberosSettings.getEnctypes()); 
    this.krbConfig.config("KerberosEncryptionTypes=" + this.kerberosSettings
        .getEncryptionTypes());
    l_logMsg.append(
        "Kerberos encryption types: " + this.kerberosSettings
        .getEncryptionTypes());
    if (this.logger != null)
      this.logger.log(2, LogCategory.KERBEROS, l_logMsg.toString()); 
    // The count is written first, then one indexed entry per realm. Each element is cast to
    // IntermediateRealm, so any other element type throws a ClassCastException.
    ArrayList<?> l_intRealms = this.kerberosSettings.getTicketList();
    if (l_intRealms != null && l_intRealms.size() > 0) {
      this.krbConfig.config("IntermediateTGSCount=" + l_intRealms.size());
      for (int i = 0; i < l_intRealms.size(); i++) {
        IntermediateRealm ir = (IntermediateRealm)l_intRealms.get(i);
        this.krbConfig.config("IntermediateTGSRealms[" + i + "]=" + ir.realm);
        this.krbConfig.config("IntermediateTGSKDCHosts[" + i + "]=" + ir.kdcHost);
        this.krbConfig.config("IntermediateTGSKDCPorts[" + i + "]=" + ir.kdcPort);
        if (this.logger != null)
          this.logger.log(3, LogCategory.KERBEROS, "Config intermediate realm {0}, Host: {1}:{2}.", new Object[] { ir.realm, ir.kdcHost, StringUtils3.toText(ir.kdcPort) }); 
      } 
    } 
  }
  
  private void logMessage(String p_msg, int p_level) {
    if (this.logger != null)
      this.logger.log(p_level, LogCategory.KERBEROS, p_msg); 
  }
  
  private byte[] authenticate() throws Exception {
    if (this.extraConfigLines != null && this.extraConfigLines.size() > 0)
      for (String s : this.extraConfigLines)
        this.krbConfig.config(s);  
    List<String> l_uKdcs = this.kerberosSettings.getKdcAddress();
    List<String> l_sKdcs = this.kerberosSettings.getServiceKdcAddress();
    if (this.logger != null) {
      this.logger.log(3, LogCategory.KERBEROS, "User's KDC List: {0}.", StringUtils3.join(";", l_uKdcs));
      this.logger.log(3, LogCategory.KERBEROS, "Service's KDC List: {0}.", StringUtils3.join(";", l_sKdcs));
    } 
    Exception l_ex = null;
    // When the user and service realms match, each user KDC serves both roles. The KDCs are tried
    // in list order until one succeeds.
    if (StringUtils3.areEqual(this.kerberosSettings
        .getRealm(), this.kerberosSettings.getServiceRealm())) {
      for (String l_auth : l_uKdcs) {
        l_ex = tryAuthentication(l_auth, l_auth);
        if (l_ex == null)
          break; 
      } 
    } else {
      // try every user KDC against every service KDC until one succeeds
      for (String l_uK : l_uKdcs) {
        // Stops the outer loop as soon as any user/service pair has succeeded.
        boolean l_foundValid = false;
        for (String l_sK : l_sKdcs) {
          l_ex = tryAuthentication(l_uK, l_sK);
          if (l_ex == null) {
            l_foundValid = true;
            break;
          } 
        } 
        if (l_foundValid)
          break; 
      } 
    } 
    // l_ex holds only the last pair's failure. When the KDC list is empty, no ticket is requested,
    // l_ex stays null and getData is returned directly.
    if (l_ex != null)
      throw new ConnectorException("CoreException", "Kerberos authentication failed.", l_ex); 
    return this.krbConfig.getData();
  }
  
  private Exception tryAuthentication(String p_uKdc, String p_sKdc) throws Exception {
    configureUserKdc(p_uKdc);
    configureServiceKdc(p_sKdc);
    // Two attempts in all. Every exception uses up one attempt; a ChannelException also changes
    // the transport before the retry.
    int l_retryAttempts = 2;
    Exception l_ex = null;
    boolean l_switchedToUdp = false;
    // on transport errors switch between TCP and UDP and retry
    while (l_retryAttempts > 0) {
      try {
        l_retryAttempts--;
        this.krbConfig.requestTicket();
        l_ex = null;
        break;
      } catch (Exception l_caughtEx) {
        l_ex = l_caughtEx;
        if (this.logger != null)
          this.logger.log(3, LogCategory.KERBEROS, "Received Exception: " + StringUtils3.getMessage(l_caughtEx)); 
        if (l_caughtEx instanceof ChannelException) {
          String l_exMsg = StringUtils3.getMessage(l_caughtEx);
          int l_exCode = ((ChannelException)l_caughtEx).getCode();
          // With TCP configured, any code other than 952 switches the retry to UDP; code 952
          // retries on TCP.
          if (this.kerberosSettings.isUseTcp()) {
            if (l_exCode != 952) {
              this.krbConfig.config("USETCP=False");
              l_switchedToUdp = true;
              continue;
            } 
            continue;
          } 
          // On UDP, a too-big reply moves the retry to TCP; the match ignores case.
          if (StringUtils3.contains(l_exMsg, "KRB_ERR_REP_TOO_BIG", true) || StringUtils3.contains(l_exMsg, "KRB_ERR_RESPONSE_TOO_BIG", true)) {
            this.krbConfig.config("USETCP=True");
            continue;
          } 
          boolean kdcMismatch = (!this.kerberosSettings.isUseTcp() && l_exCode == 201 && l_exMsg.startsWith("Timeout"));
          boolean passwordMismatch = (this.kerberosSettings.isUseTcp() && l_exCode == 700 && l_exMsg.startsWith("System error") && l_exMsg.endsWith(this.krbConfig.getKdcHost()));
          continue;
        } 
      } 
    } 
    // After a switch to UDP, TCP is set again, so the next KDC pair starts on TCP.
    if (l_switchedToUdp)
      this.krbConfig.config("USETCP=True"); 
    return l_ex;
  }
  
  private void configureUserKdc(String p_addr) throws Exception {
    String l_host = p_addr;
    int l_port = 0;
    // Example: "kdc1:750" gives host kdc1 and port 750. "kdc1" gives port 88. A zero or negative
    // port also becomes 88, and 88 is passed as the fallback when the port text does not parse.
    String[] tokens = StringUtils3.split(p_addr, true, ":");
    if (tokens.length == 2) {
      l_host = tokens[0].trim();
      l_port = StringUtils3.parseInt(tokens[1].trim(), 88);
    } 
    if (l_port <= 0)
      l_port = 88; 
    this.krbConfig.setKdcHost(l_host);
    this.krbConfig.setKdcPort(l_port);
    logMessage("Using KDC for User Realm " + this.kerberosSettings
        .getRealm() + ": " + 
        l_host, 2);
  }
  
  private void configureServiceKdc(String p_addr) throws Exception {
    String l_host = p_addr;
    int l_port = 0;
    String[] tokens = StringUtils3.split(p_addr, true, ":");
    if (tokens.length == 2) {
      l_host = tokens[0].trim();
      l_port = StringUtils3.parseInt(tokens[1].trim(), 88);
    } 
    if (l_port <= 0)
      l_port = 88; 
    // The service KDC goes through the TGSKDCHost and TGSKDCPort keys, while the user KDC uses
    // setKdcHost, so the two can differ.
    this.krbConfig.config("TGSKDCHost=" + l_host);
    this.krbConfig.config("TGSKDCPort=" + l_port);
    logMessage("Using KDC for Service Realm " + this.kerberosSettings
        .getServiceRealm() + ": " + 
        l_host, 2);
  }
  
  /**
   * Forward-only cursor over a list; index counts the values already returned.
   */
  class StringIterator {
    private ArrayList<String> values;
    
    private int index = 0;
    
    public StringIterator(ArrayList<String> v) {
      this.values = v;
    }
    
    public boolean hasNext() {
      return (this.index < this.values.size());
    }
    
    /**
     * Does not check hasNext, so calling it past the end throws IndexOutOfBoundsException from
     * ArrayList.get.
     */
    public String next() {
      String val = this.values.get(this.index);
      this.index++;
      return val;
    }
  }
}
