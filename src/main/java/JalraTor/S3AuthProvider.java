package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.ILogger;

import java.util.Hashtable;

/**
 * Keeps small settings objects (OAuth tokens, scopes) in an S3 bucket and reads or writes them by
 * URI; also receives the HTTP client's callbacks, which are logged or ignored here.
 */
class S3AuthProvider implements KeyValueStore2, ResultHandler2 {
   /**
    * Shared by every instance and keyed by the full input URI, so two providers on the same URI
    * see each other's cached text.
    */
   private static final Hashtable<String, CachedValue> cache = new Hashtable<String, CachedValue>();

   /**
    * Error code that getValue and setValue treat as "object absent" rather than as a failure.
    */
   private static final int NOT_FOUND_CODE = 600;
   private static final String MISSING_ROLE_MESSAGE = "Unable to get Amazon EC2 credentials, Please make sure an IAM Role is configured.";
   protected GenericNode httpClient;
   protected IDataConnection connection;
   protected ContentProcessor transformer = ContentProcessors.DEFAULT;
   private final StorageUri storageUri;
   private ILogger logger;
   private String logFile;
   protected static final boolean DEBUG = false;

   protected boolean initialized = false;

   /**
    * The client is not built here; configureClient runs on the first getValue or setValue, so
    * building a provider does no network work.
    */
   protected S3AuthProvider(IDataConnection connection, String strURI, String[] prefixes) {
      this.connection = connection;
      // parse returns null when no prefix matches, and the first use of storageUri then fails.
      this.storageUri = StorageUri.parse(strURI, prefixes);
      this.transformer = SslHelper.createTrustManagerFromConnection(connection);
   }

   /**
    * Copies firewall, proxy and timeout properties onto a fresh client; empty or missing
    * properties are skipped, so the client keeps its own defaults.
    */
   private void configureClient() throws java.lang.Exception {
      logger = connection.getLogger();
      httpClient = new GenericNode(this);

      //Set the bucket name
      httpClient.setBucket(storageUri.bucket);

      //Default Properties
      httpClient.setDefaultsEnabled(true);

      String firewallServer = connection.getConnectionProperty("FirewallServer");
      if (firewallServer != null && firewallServer.length() > 0) {
         httpClient.setFirewallHost(firewallServer);
      }
      String firewallType = connection.getConnectionProperty("FirewallType");
      // "NONE" is treated like an unset value, so no firewall type is passed on.
      if (firewallType != null && firewallType.length() > 0 && !firewallType.equals("NONE")) {
         httpClient.setFirewallType(firewallType);
      }
      String firewallUser = connection.getConnectionProperty("FirewallUser");
      if (firewallUser != null && firewallUser.length() > 0) {
         httpClient.setFirewallUser(firewallUser);
      }
      String firewallPassword = connection.getConnectionProperty("FirewallPassword");
      if (firewallPassword != null && firewallPassword.length() > 0) {
         httpClient.setFirewallPassword(firewallPassword);
      }
      String firewallPort = connection.getConnectionProperty("FirewallPort");
      if (firewallPort != null && firewallPort.length() > 0) {
         try {
            // A port that cannot be parsed is logged and skipped, so connecting goes on without it
            // instead of failing.
            httpClient.setFirewallPort(StringUtils3.toInt(firewallPort, 0));
         } catch (ConnectorException e) {
            if (logger != null) {
               logger.log(0, LogCategory.STORAGE, e);
            }
         }
      }
      String proxyAutoDetect = connection.getConnectionProperty("ProxyAutoDetect");
      if (proxyAutoDetect != null && proxyAutoDetect.length() > 0) {
         try {
            httpClient.setProxyAutoDetect(StringUtils3.toBoolean(proxyAutoDetect, false));
         } catch (ConnectorException e) {
            if (logger != null) {
               logger.log(0, LogCategory.STORAGE, e);
            }
         }
      }
      String proxyAuthScheme = connection.getConnectionProperty("ProxyAuthScheme");
      if (proxyAuthScheme != null && proxyAuthScheme.length() > 0) {
         httpClient.setProxyAuthScheme(proxyAuthScheme);
      }
      String proxySslType = connection.getConnectionProperty("ProxySSLType");
      if (proxySslType != null && proxySslType.length() > 0) {
         // "AUTO" from the connection string maps to the client's "AUTOMATIC".
         if (proxySslType.equals("AUTO")) {
            httpClient.setProxySSLType("AUTOMATIC");
         } else {
            httpClient.setProxySSLType(proxySslType);
         }
      }
      String proxyServer = connection.getConnectionProperty("ProxyServer");
      if (proxyServer != null && proxyServer.length() > 0) {
         httpClient.setProxyServer(proxyServer);
      }
      String proxyUser = connection.getConnectionProperty("ProxyUser");
      if (proxyUser != null && proxyUser.length() > 0) {
         httpClient.setProxyUser(proxyUser);
      }
      String proxyPassword = connection.getConnectionProperty("ProxyPassword");
      if (proxyPassword != null && proxyPassword.length() > 0) {
         httpClient.setProxyPassword(proxyPassword);
      }
      String proxyPort = connection.getConnectionProperty("ProxyPort");
      if (proxyPort != null && proxyPort.length() > 0) {
         try {
            httpClient.setProxyPort(StringUtils3.toInt(proxyPort, 0));
         } catch (ConnectorException e) {
            if (logger != null) {
               logger.log(0, LogCategory.STORAGE, e);
            }
         }
      }
      String timeout = connection.getConnectionProperty("Timeout");
      if (timeout != null && timeout.length() > 0) {
         try {
            // The Timeout property is in seconds and the client takes milliseconds, so 30 becomes
            // 30000.
            httpClient.setTimeout(StringUtils3.toInt(timeout, 0) * 1000);
         } catch (ConnectorException e) {
            if (logger != null) {
               logger.log(0, LogCategory.STORAGE, e);
            }
         }
      }
      logFile = connection.getConnectionProperty("Logfile");

      // Must run before the region lookup so that UseEC2RoleCreds is already set on the client.
      configureS3Defaults();

      //INSTANCE METADATA:
      String region;
      try {
         // The instance region is always fetched, even when AWSRegion overrides it below; if the
         // retry also fails, the exception propagates and the provider stays uninitialized.
         region = httpClient.fetchInstanceRegion();
      } catch (java.lang.Exception ex) {
         // on failure, query again with IMDSVersion=1
         httpClient.config("IMDSVersion=1");
         region = httpClient.fetchInstanceRegion();
      }

      String defaultRegion = connection.getConnectionProperty("AWSRegion");
      if (defaultRegion == null || defaultRegion.length() == 0) {
         httpClient.setRegion(region);
      } else {
         httpClient.setRegion(defaultRegion);
      }
      httpClient.config("SSLIncludeCertChain=true");
      // The default SSL provider is replaced unless UseManagedSecurityAPI is set to true.
      if (!StringUtils3.toBoolean(httpClient.config("UseManagedSecurityAPI"), false)) {
         httpClient.setSslProvider(1);
      }
   }

   /**
    * Subclasses override this to point the same client at a different service.
    */
   protected void configureS3Defaults() throws java.lang.Exception {
      //Service provider properties
      httpClient.setServiceProvider("AMAZON_S3");

      httpClient.config("UseEC2RoleCreds=true");
   }

   @Override
   public boolean containsKey(String pathName) throws java.lang.Exception {
      // Every key is reported as present; a missing object shows up later as empty text from
      // getValue.
      return true;
   }

   /**
    * Returns cached text when there is any; otherwise fetches the object, and a not-found becomes
    * empty text that is also cached.
    */
   @Override
   public String getValue(String pathName) throws java.lang.Exception {
      String key = storageUri.getUri(pathName);
      CachedValue existing = cache.get(key);
      // Empty cached entries do not count as a hit, so an object found missing is looked up again
      // on the next call.
      if (existing != null && existing.hasText()) {
         return existing.text;
      }
      if (!initialized) {
         configureClient();
         initialized = true;
      }
      try {
         String cloudObject = storageUri.getSettingsPath(pathName);
         httpClient.getObject(cloudObject);
         existing = CachedValue.of(httpClient.getObjectData());
      } catch (ChannelException e) {
         if (e.getCode() == NOT_FOUND_CODE) {
            existing = CachedValue.EMPTY;
         } else {
            throw e;
         }
      } finally {
         // cache the value even when the download failed
         if (existing != null) {
            // Other errors are rethrown; existing is still whatever the cache held before, and
            // putting it back changes nothing.
            cache.put(key, existing);
         }
      }
      return existing.text;
   }

   /**
    * Allows a write only when the stored object is empty or matches the cached copy by MD5; value
    * is not used in the decision.
    */
   private boolean canUpdate(Hashtable<String, CachedValue> cache, String cacheKey, CachedValue value, CachedValue existing) {
      CachedValue oldValue = CachedValue.EMPTY;
      if (cache.containsKey(cacheKey)) {
         oldValue = cache.get(cacheKey);
      }

      boolean shouldUpdate = true;
      // md5 is null only for empty values, and this branch is reached only when both have text, so
      // equals never sees a null.
      if (existing.hasText() && !oldValue.hasText()) {
         // the stored object has content that was never cached
         shouldUpdate = false;
      } else if (existing.hasText() && oldValue.hasText() && !existing.md5.equals(oldValue.md5)) {
         // the stored object differs from the cached one
         shouldUpdate = false;
      }
      if (shouldUpdate) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public void setValue(String pathName, String value) throws java.lang.Exception {
      if (!initialized) {
         configureClient();
         initialized = true;
      }
      String key = storageUri.getUri(pathName);
      String gcsObject = storageUri.getSettingsPath(pathName);
      Object oldValue = null;
      CachedValue existing;
      try {
         httpClient.getObject(gcsObject);
         existing = CachedValue.of(httpClient.getObjectData());
      } catch (ChannelException e) {
         if (e.getCode() == NOT_FOUND_CODE) {
            existing = CachedValue.EMPTY;
         } else {
            throw e;
         }
      }
      CachedValue newValue = CachedValue.of(StringUtils3.getBytes(value, "utf-8"));
      
      // write only while the stored object still matches the cache; otherwise keep the stored value
      boolean shouldUpdate = canUpdate(cache, key, newValue, existing);
      if (shouldUpdate) {
         httpClient.setObjectData(StringUtils3.getBytes(value, "utf-8"));
         httpClient.putObject(gcsObject);
         cache.put(key, newValue);
      } else {
         // When the write is refused, the cache takes the stored value so the next getValue
         // returns what is really in the bucket.
         cache.put(key, existing);
      }
   }

   @Override
   public void setInt(String pathName, int value) throws java.lang.Exception {
   }

   @Override
   public void removeKey(String pathName) throws java.lang.Exception {
   }

   public static boolean isCloudUri(String uri) {
      return StorageUri.isS3(uri) || StorageUri.isGcs(uri);
   }

   @Override
   public void addResult(String name, String value, String type, String description) {
   }

   @Override
   public void setStatus(int status) {
   }

   @Override
   public void addMessage(int eventId, String message) {
      if (logger != null) {
         logger.log(0, LogCategory.STORAGE, message);
      }
   }

   @Override
   public void setFlags(int index, int flags, boolean[] result) {
   }

   @Override
   public void addParameter(String name, String value) {
   }

   @Override
   public void addColumnInfo(int level, String message, String detail) {
      if (logger != null) {
         logger.log(5, LogCategory.STORAGE, message);
      }
   }

   @Override
   public void setOption(String name, String value) {
   }

   @Override
   public void addTable(String name, String path, String type, long size, String created, String modified, String owner, String tag, String storageClass, boolean isDirectory, boolean isLatest) {
   }

   public void onRecordSummary(String name, String type, long size, String created, String modified, String owner, String tag, String storageClass, boolean isDirectory, boolean isLatest) {
   }

   @Override
   public void addIndex(int index, String name, String path, long size, String created, String modified, String owner) {
   }

   @Override
   public void addProperty(String name, String value) {
   }

   public void onSkip(String name) {
   }

   @Override
   public void setRange(int index, long start, long end, int count) {
   }

   @Override
   public void addBinary(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
      if (!transformer.isEnabled()) {
         CertificateUtil.logServerCert(logger, "*", certEncoded, accept[0]);
      } else {
         transformer.validateCertificate(logger, certEncoded, httpClient, accept);
      }
   }

   @Override
   public void addWarning(String message) {
      if (logger != null) {
         logger.log(5, LogCategory.STORAGE, message);
      }
   }

   @Override
   public void setRowCount(int count) {
   }

   @Override
   public void addBlob(int index, long offset, int length, byte[] data) {
   }

   static class StorageUri {
      public static final String[] S3_PREFIXES = {"s3://"};
      public static final String[] GCS_PREFIXES = {"gs://"};

      private final String uri;
      public final String bucket;
      private final String path;

      /**
       * The key passed to getUri and getSettingsPath is ignored; everything comes from the URI
       * given here.
       */
      private StorageUri(String inputUri, String host, String path) {
         // the original URI passed to this provider, unaltered;
         // this must be intact to uniquely identify an authorization;
         // if it were replaced by the bucket name no two authorizations could use the same bucket;
         this.uri = inputUri;
         this.bucket = host;
         this.path = path;
      }

      public static StorageUri parse(String uri, String[] prefixes) {
         String lcUri = StringUtils3.toLower(uri);
         int startIndex = -1;
         for (int i = 0; i < prefixes.length; i++) {
            int iStartIndex = lcUri.indexOf(StringUtils3.toLower(prefixes[i]));
            if (iStartIndex != -1) {
               startIndex = iStartIndex + prefixes[i].length();
               break;
            }
         }
         if (startIndex == -1) {
            return null;
         }
         String rest = uri.substring(startIndex);
         int firstPathSeparator = rest.indexOf('/');
         if (firstPathSeparator == -1) {
            // we have just bucket name, without path
            return new StorageUri(uri, rest, "");
         } else {
            String host = rest.substring(0, firstPathSeparator);
            String path = rest.substring(firstPathSeparator + 1);
            return new StorageUri(uri, host, path);
         }
      }

      public static boolean isS3(String uri) {
         if (uri == null) {
            return false;
         }
         return startsWithAny(uri, S3_PREFIXES);
      }

      public static boolean isGcs(String uri) {
         if (uri == null) {
            return false;
         }
         return startsWithAny(uri, GCS_PREFIXES);
      }

      private static boolean startsWithAny(String haystack, String[] prefixes) {
         for (int i = 0; i < prefixes.length; i++) {
            String lcHaystack = StringUtils3.toLower(haystack);
            String lcPrefix = StringUtils3.toLower(prefixes[i]);
            if (lcHaystack.startsWith(lcPrefix) && (lcHaystack.length() > lcPrefix.length())) {
               return true;
            }
         }
         return false;
      }

      public String getUri(String key) {
         return uri;
      }

      /**
       * Returns the object path to store OAuth settings (tokens, scopes, etc.) in.
       */
      public String getSettingsPath(String key) {
         String path;
         String keyName;
         String keyDir = "";
         if (this.path == null || this.path.length() == 0) {
            // default name for OAuthSettings.txt if a path is not specified
            keyName = "OAuthSettings.txt";
         } else {
            int indexOfSlash = this.path.lastIndexOf('/');
            if (indexOfSlash == -1) {
               keyName = this.path;
            } else {
               keyDir = this.path.substring(0, indexOfSlash);
               keyName = this.path.substring(indexOfSlash + 1);
            }
         }
         if (keyDir.length() > 0) {
            path = keyDir + "/" + keyName;
         } else {
            path = keyName;
         }
         return path;
      }

      /**
       * Computes the path of the lock file that belongs to the settings path.
       */
      public String getLockPath(String key) {
         String path = getSettingsPath(key);
         int indexOfPeriod = path.lastIndexOf('.');
         if (indexOfPeriod == -1) {
            return path + ".lock";
         } else {
            return path.substring(0, indexOfPeriod) + ".lock";
         }
      }
   }
   class InstanceCredentials {
      private final IDataConnection connection;

      public InstanceCredentials(IDataConnection connection) {
         this.connection = connection;
      }

      private static final String METADATA_URL = "http://169.254.169.254/latest/meta-data/";
      private String accessKeyId;
      private String secretKey;
      private String sessionToken;

      public String getAccessKeyId() {return accessKeyId;}
      public String getSecretKey() {return secretKey;}
      public String getSessionToken() {return sessionToken;}

      /**
       * Finds the role by listing security credentials first, then from the instance profile ARN;
       * throws when neither yields a role name.
       */
      public void loadFromInstanceMetadata() throws java.lang.Exception {
         HttpMessage message = ConnectionStringParser.createMessage((ConnectionContext) connection);
         HttpRequest request = new HttpRequest(message);

         String body = "";
         String role = null;

         message.setUrl(METADATA_URL + "iam/security-credentials");
         ConnectionConfig config = new ConnectionConfig();
         config.setOption("StringProcessingOptions=1");

         try {
            // read the role name from the credentials listing
            VisitableNode fswitcher = new VisitableNode();
            role = fswitcher.fetchText(request, "GET");
         } catch (ConnectorException ex) {
            // ignore the exception and fall back to the instance profile below
         } 

         if (role == null || role.length() == 0) {
            // fall back to the instance profile
            message.setUrl(METADATA_URL + "iam/info");
            try {
               VisitableNode fswitcher = new VisitableNode();
               body = fswitcher.fetchText(request, "GET");
            } catch (ConnectorException ex) {
               // ignore the exception.
            }

            if (body != null && body.length() > 0) {
               // Format: "arn:aws:iam::<accountid>:instance-profile/roleName"
               config.setInput(body);
               config.parse();
               config.setPath("/json/InstanceProfileArn");
               String profileArn = StringUtils3.unescape(
                  config.getText(), true);
               // Keeps the text after the last slash of the ARN, e.g.
               // "...:instance-profile/reader" gives "reader".
               role = profileArn.substring(profileArn.lastIndexOf('/') + 1);
            }
         }

         if ((role == null) || (role.length() == 0)) {
            throw new java.lang.Exception(MISSING_ROLE_MESSAGE);
         }

         message.setUrl(
            METADATA_URL + "iam/security-credentials/" + role);

         VisitableNode fswitcher = new VisitableNode();
         // Unlike the role lookups, a failure here is not caught and reaches the caller.
         String data = fswitcher.fetchText(request, "GET");
         config.setInput(data);
         config.parse();
         config.setPath("/json/AccessKeyId");
         accessKeyId = config.getText();
         config.setPath("/json/SecretAccessKey");
         secretKey = config.getText();
         config.setPath("/json/Token");
         sessionToken = config.getText();
      }
   }

   public static KeyValueStore2 create(IDataConnection connection, String uri) throws java.lang.Exception {
      // GS URIs get their own provider; every other URI is handled as S3, including ones that
      // match no prefix.
      if (StorageUri.isGcs(uri)) {
         return new GcsAuthProvider(connection, uri);
      } else {
         return new S3AuthProvider(connection, uri, StorageUri.S3_PREFIXES);
      }
   }

   /**
    * Stores decoded text with its MD5 hex so concurrent writes can be detected; empty input always
    * gives EMPTY, whose md5 is null.
    */
   static class CachedValue {
      public final String text;
      public final String md5;

      private CachedValue(byte[] bytes) {
         if (bytes.length == 0) {
            this.text = "";
            this.md5 = null;
         } else {
            try {
               this.text = StringUtils3.decode(bytes, "utf-8");
               this.md5 = StringUtils3.toHex(CryptoHelper.md5(bytes));
            } catch (DataFormatException ex) {
               // A decoding failure is rethrown unchecked, since the constructor declares no
               // checked exceptions.
               throw new RuntimeException(StringUtils3.getMessage(ex), ex);
            }
         }
      }

      public static CachedValue of(byte[] bytes) {
         if (bytes == null || bytes.length == 0) {
            return EMPTY;
         }
         return new CachedValue(bytes);
      }

      public static CachedValue EMPTY = new CachedValue(new byte[0]);

      public boolean hasText() {
         if (this.text != null && this.text.length() > 0) {
            return true;
         }
         return false;
      }
   }
}
