package JalraTor;

import cdata.sql.IDataConnection;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the data access layers that keep the connection's OAuth token current: before a call
 * the token is checked, and a missing or expiring one is fetched anew through the MapInvoker
 * that the connection offers as a service. The InitiateOAuth setting turns this on.
 */
public abstract class AbstractDataAccess {
   public static final String ACCESS_TOKEN_PROP = "oauthaccesstoken";
   public static final String REFRESH_TOKEN_PROP = "oauthrefreshtoken";
   public static final String EXPIRES_IN_PROP = "oauthexpiresin";
   public static final String TIMESTAMP_PROP = "oauthtokentimestamp";
   public static final String PERSIST_PREFIX = "_persist_";

   /**
    * A token is refreshed once less than this many milliseconds of its lifetime remain.
    */
   private static final long EXPIRY_MARGIN_MS = 10000L;

   protected IDataConnection connection;

   protected AbstractDataAccess(IDataConnection connection) {
      this.connection = connection;
   }

   /**
    * The connection setting, or null when it is not set.
    */
   protected String getSetting(String name) {
      return this.connection == null ? null : this.connection.getConnectionProperty(name);
   }

   /**
    * 0 when InitiateOAuth is OFF or not set, 1 for GETANDREFRESH, 2 for REFRESH.
    */
   protected int getInitiateOAuthMode() throws ConnectorException {
      String mode = this.getSetting("InitiateOAuth");
      if (StringUtils3.isNullOrEmpty(mode) || StringUtils3.equalsIgnoreCase(mode, "OFF")) {
         return 0;
      } else if (StringUtils3.equalsIgnoreCase(mode, "GETANDREFRESH")) {
         return 1;
      } else if (StringUtils3.equalsIgnoreCase(mode, "REFRESH")) {
         return 2;
      } else {
         throw ErrorFactory4.create("InvalidInitiateOAuth", "Invalid InitiateOAuth value [{0}]: expected OFF, GETANDREFRESH or REFRESH.", mode);
      }
   }

   protected void authenticate(CallType callType) throws Exception {
      if (callType == CallType.CALL_DISCONNECT || this.getInitiateOAuthMode() == 0) {
         return;
      }

      if (!this.isTokenValid()) {
         this.fetchToken();
      }
   }

   protected void ensureAuthenticated() throws Exception {
      this.authenticate(CallType.CALL_CONNECT);
   }

   protected void authenticateForTableData() throws Exception {
      this.authenticate(CallType.CALL_TABLE_DATA);
   }

   /**
    * Marks the token as expiring, so that the next authenticate fetches a new one.
    */
   protected void invalidateToken() throws Exception {
      this.connection.setConnectionProperty(EXPIRES_IN_PROP, "1");
   }

   /**
    * Drops the token that calls of this kind use; a disconnect keeps it.
    */
   public void clearCache(CallType callType) throws Exception {
      if (callType != CallType.CALL_DISCONNECT) {
         this.invalidateToken();
      }
   }

   /**
    * Authenticates anew for the kind of call that is about to be repeated.
    */
   public void setCallType(CallType callType) throws Exception {
      this.clearCache(callType);
      this.authenticate(callType);
   }

   /**
    * Forgets the token and every persisted setting, so that the next call starts the OAuth flow
    * from the beginning.
    */
   public void clearPersistedSettings() throws Exception {
      List<String> names = new ArrayList<String>(this.connection.listConnectionPropertyNames());
      for (String name : names) {
         if (name.toLowerCase(Locale.ROOT).startsWith(PERSIST_PREFIX)) {
            this.connection.setConnectionProperty(name, null);
         }
      }

      this.connection.setConnectionProperty(ACCESS_TOKEN_PROP, null);
      this.connection.setConnectionProperty(EXPIRES_IN_PROP, null);
      this.connection.setConnectionProperty(TIMESTAMP_PROP, null);
   }

   /**
    * A token is valid while it is set and more than the margin of its lifetime remains. A token
    * without a known lifetime, or with a lifetime of -1, does not expire.
    */
   protected boolean isTokenValid() {
      if (StringUtils3.isNullOrEmpty(this.getSetting(ACCESS_TOKEN_PROP))) {
         return false;
      }

      String expiresIn = this.getSetting(EXPIRES_IN_PROP);
      String timestamp = this.getSetting(TIMESTAMP_PROP);
      if (StringUtils3.isNullOrEmpty(expiresIn) || StringUtils3.isNullOrEmpty(timestamp)) {
         return true;
      }

      long seconds = Long.parseLong(expiresIn.trim());
      if (seconds == -1L) {
         return true;
      }

      long elapsed = System.currentTimeMillis() - Long.parseLong(timestamp.trim());
      return seconds * 1000L - elapsed >= EXPIRY_MARGIN_MS;
   }

   /**
    * Hands the connection's OAuth settings to the token source and applies what it returns. In
    * REFRESH mode a refresh token must already be set, since no new grant may be started.
    */
   protected void fetchToken() throws Exception {
      MapInvoker source = this.getTokenSource();
      if (source == null) {
         throw ErrorFactory4.create("OAuthUnavailable", "The OAuth token is missing or expired and the connection has no token source to fetch a new one.");
      }

      if (this.getInitiateOAuthMode() == 2 && StringUtils3.isNullOrEmpty(this.getSetting(REFRESH_TOKEN_PROP))) {
         throw ErrorFactory4.create("OAuthRefreshTokenMissing", "InitiateOAuth is REFRESH but no OAuthRefreshToken is set.");
      }

      Hashtable<String, String> params = new Hashtable<String, String>();
      for (String name : this.connection.listConnectionPropertyNames()) {
         String lower = name.toLowerCase(Locale.ROOT);
         String value = this.connection.getConnectionProperty(name);
         if (lower.startsWith("oauth") && value != null) {
            params.put(lower, value);
         }
      }

      long requested = System.currentTimeMillis();
      PropertySource result = source.invoke(params);
      if (result == null || StringUtils3.isNullOrEmpty(result.getProperty(ACCESS_TOKEN_PROP))) {
         throw ErrorFactory4.create("OAuthNoToken", "The OAuth token source returned no access token.");
      }

      for (String name : result.getPropertyNames()) {
         this.connection.setConnectionProperty(name, result.getProperty(name));
      }
      this.connection.setConnectionProperty(TIMESTAMP_PROP, Long.toString(requested));
   }

   private MapInvoker getTokenSource() {
      if (this.connection instanceof ExtendedDataConnection) {
         return (MapInvoker)((ExtendedDataConnection)this.connection).getByClass(MapInvoker.class);
      }
      return null;
   }

   /**
    * Named settings that a token source hands back.
    */
   public interface PropertySource {
      String getProperty(String name);

      List<String> getPropertyNames();
   }

   /**
    * A property source over a map; names are looked up lower-cased, as connection properties are.
    */
   public static class MapPropertySource implements PropertySource {
      private final Hashtable<String, String> values = new Hashtable<String, String>();

      public MapPropertySource(Map map) {
         if (map != null) {
            for (Object key : map.keySet()) {
               Object value = map.get(key);
               if (key != null && value != null) {
                  this.values.put(key.toString().toLowerCase(Locale.ROOT), value.toString());
               }
            }
         }
      }

      @Override
      public String getProperty(String name) {
         return name == null ? null : this.values.get(name.toLowerCase(Locale.ROOT));
      }

      @Override
      public List<String> getPropertyNames() {
         return new ArrayList<String>(this.values.keySet());
      }
   }
}
