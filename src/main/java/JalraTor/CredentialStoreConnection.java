/*
 * Sits in front of a next data-access layer and keeps a token held in the connection's properties
 * current before passing transaction, metadata, query and connect calls on to that layer. Before
 * most calls, refreshBeforeCall asks the TokenPolicy whether a refresh is needed. If it is,
 * syncCredentials reads any shared credential store, rates the token with getTokenState, fetches
 * or refreshes a token through fetchRows, and writes the persisted values back. Most forwarding
 * methods also catch a ConnectorException caused by an AuthException, cut the token lifetime to
 * one second and call themselves again, so the next pass refreshes. The connection's properties
 * are the state shared by all these steps, and a static lock lets only one sync run at a time
 * across every instance.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PageInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class CredentialStoreConnection extends ConnectionFactory implements INextPageWatcher
{
   /**
    * Monitor handed to StringUtils3.sleep in the lease wait loop of syncCredentials, so that
    * waiting does not hold any other object's monitor.
    */
   private static final Object SLEEP_LOCK = new Object();

   /**
    * The store key that holds the serialized credentials; whether a store contains this key also
    * decides whether it is read, written or waited on at all.
    */
   public static final String CREDENTIALS_PROP = "credentials";
   public static final String TOKEN_PROP = "credentialstoken";
   public static final String EXPIRES_IN_PROP = "credentialsexpiresin";
   public static final String LOCATION_PROP = "credentialslocation";
   public static final String PERSIST_PREFIX = "_persist_";
   /**
    * Persisted token key, "_persist_credentialstoken"; its value is a ';'-separated list of
    * key=value pairs that syncCredentials and applyTokenRow copy into connection properties.
    */
   public static final String PERSIST_TOKEN_PROP = "_persist_" + TOKEN_PROP;
   /**
    * Evaluates to "_persist_expiresin", which is not built from EXPIRES_IN_PROP, so the persisted
    * and live lifetime keys differ by more than the prefix.
    */
   public static final String PERSIST_EXPIRES_IN_PROP = "_persist_" + "expiresin";
   /**
    * Holds the epoch-millisecond time at which the last token request started; getTokenState
    * measures the token's age from it.
    */
   public static final String PERSIST_TIMESTAMP_PROP = "_persist_credentials_timestamp";
   public static final Hashtable<String, String> ALIASES;

   /**
    * Connection setting giving, in milliseconds, how long syncCredentials waits after re-reading
    * an Expiring or Unknown token; zero or a negative value skips the wait.
    */
   public static final String LEASE_TIME_PROP = "CredentialFileLeaseTime";

   private static final int DEFAULT_LEASE_TIME_MS = 2000;



   static 
   { 
      ALIASES = new Hashtable<String, String>(); 
   }


   /**
    * Static, so it serializes syncCredentials across every instance in the JVM, not only calls on
    * this connection.
    */
   private static final Object TOKEN_LOCK = new Object();

   /**
    * Set to true here and not changed in this class; while true, store read and write failures are
    * rethrown as CredentialFileException instead of being ignored.
    */
   private boolean failOnIoError = true;
   /**
    * When true (the EncryptOAuthSettings default), writeCredentials encrypts the stored data even
    * if no OAuthEncryptKey is configured.
    */
   private boolean encryptSettings = true;
   private TokenPolicy tokenPolicy = null;
   /**
    * Maps each persisted property key to the name of the result-row attribute that supplies its
    * value; the same keys decide what serializePersistedTokens writes to the store.
    */
   protected Hashtable<String,String> persistKeys;

   public CredentialStoreConnection(IDataConnection connection, IDataAccess nextAccess, TokenPolicy tokenPolicy)
   {
      // The cast throws ClassCastException if the supplied connection is not an
      // ExtendedDataConnection.
      super((ExtendedDataConnection)connection, nextAccess);

      this.tokenPolicy = tokenPolicy;
      this.encryptSettings = this.connection.getBooleanProperty("EncryptOAuthSettings", true);
      this.persistKeys = new Hashtable<String, String>();
      // The token and lifetime come from the row attributes "credentialstoken" and
      // "credentialsexpiresin"; the timestamp maps to itself, because fetchToken sets it locally
      // rather than reading it from the row.
      this.persistKeys.put(PERSIST_TOKEN_PROP, "credentialstoken");
      this.persistKeys.put(PERSIST_EXPIRES_IN_PROP, "credentialsexpiresin");
      this.persistKeys.put(PERSIST_TIMESTAMP_PROP, PERSIST_TIMESTAMP_PROP);
   }

   @Override
   public boolean getAutoCommit ()
      throws Exception
   {
      // Refreshes before forwarding; with no next layer, auto-commit is reported as on.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess == null)
            return true;
         return nextAccess.getAutoCommit();         
      }
      catch (ConnectorException ex)
      {
         // Retries only when the failure has an AuthException somewhere in its cause chain and the
         // policy still wants a refresh. Setting the lifetime to "1" makes getTokenState see a
         // one-second token: 1000 - elapsed is always under 10000, so the state becomes Expiring
         // (elapsed under 3000 ms) or Expired. The recursive call's refreshBeforeCall then fetches
         // a new token.
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            return this.getAutoCommit();
         }
            
         throw ex;
      }
   }

   @Override
   public void setAutoCommit (boolean value)
      throws Exception
   {
      // Same refresh-then-retry pattern as getAutoCommit; with no next layer the value is silently
      // dropped.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            nextAccess.setAutoCommit(value);      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            this.setAutoCommit(value);
         }
         else
            throw ex;
      }
   }

   @Override
   public void beginTransaction ()
      throws Exception
   {
      // Refreshes before starting the transaction and retries the whole call after an auth
      // failure, as in getAutoCommit.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            nextAccess.beginTransaction();      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            this.beginTransaction();
         }
         else
            throw ex;
      }
   }

   @Override
   public void commitTransaction ()
      throws Exception
   {
      // Refreshes before commit; an auth failure forces expiry and the commit is attempted again
      // from the start.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            nextAccess.commitTransaction();      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            this.commitTransaction();
         }
         else
            throw ex;
      }
   }

   @Override
   public void rollbackTransaction ()
      throws Exception
   {
      // Refreshes before rollback, with the same forced-expiry retry on an auth failure.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            nextAccess.rollbackTransaction();      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            this.rollbackTransaction();
         }
         else
            throw ex;
      }
   }

   @Override
   public int getIsolationLevel ()
      throws Exception
   {
      // Refreshes first; returns -1 when there is no next layer to ask.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            return nextAccess.getIsolationLevel();     
         
         return -1;
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            return this.getIsolationLevel();
         }
         else
            throw ex;
      }
   }

   @Override
   public void setIsolationLevel (int value)
      throws Exception
   {
      // Refreshes first; the level is forwarded only when a next layer exists, and the call is
      // retried after an auth failure.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            nextAccess.setIsolationLevel(value);
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            this.setIsolationLevel(value);
         }
         else
            throw ex;
      }
   }

   /**
    * Does nothing; no state of this class is cleared.
    */
   @Override
   public void reset ()
      throws Exception
   {
   }

   @Override
   public CatalogInfo[] getCatalogs ()
      throws Exception
   {
      // Refreshes but, unlike most calls here, does not catch auth failures for a retry; returns
      // an empty array when there is no next layer.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      if (nextAccess != null) 
         return nextAccess.getCatalogs();      
      return new CatalogInfo[0];
   }

   @Override
   public SchemaInfo[] getSchemas (String catalog)
      throws Exception
   {
      // Refreshes without the auth retry, as getCatalogs does; returns an empty array when there
      // is no next layer.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      if (nextAccess != null)
         return nextAccess.getSchemas(catalog);      
      return new SchemaInfo[0];
   }

   @Override
   public TableInfo[] getTables (String catalog, String schema, String table, String[] types)
      throws Exception
   {
      // Refreshes, forwards, and after an auth failure forces expiry and repeats the lookup with
      // the same filters.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            return nextAccess.getTables(catalog, schema, table, types);      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            return this.getTables(catalog, schema, table, types);
         }
         else
            throw ex;
      }
      // Reached only when there is no next layer.
      return new TableInfo[0];
   }

   @Override
   public ColumnInfo[] getColumns (String catalog, String schema, String table, String column)
      throws Exception
   {
      // Same refresh and retry pattern as getTables; returns an empty array when there is no next
      // layer.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            return nextAccess.getColumns(catalog, schema, table, column);      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            return this.getColumns(catalog, schema, table, column);
         }
         else
            throw ex;
      }
      return new ColumnInfo[0];
   }

   @Override
   public PrimaryKeyInfo[] getPrimaryKeys (String catalog, String schema, String table)
      throws Exception
   {
      // Neither refreshes credentials nor retries, and returns null rather than an empty array
      // when there is no next layer.
      if (nextAccess != null)
         return nextAccess.getPrimaryKeys(catalog, schema, table);
      return null;
   }

   @Override
   public ForeignKeyInfo[] getForeignKeys (String catalog, String schema, String table, int direction)
      throws Exception
   {
      // Like getPrimaryKeys: no refresh, no retry, and null when there is no next layer.
      if (nextAccess != null)
         return nextAccess.getForeignKeys(catalog, schema, table, direction);      
      return null;
   }

   @Override
   public IndexInfo[] getIndexes (String catalog, String schema, String table)
      throws Exception
   {
      // Refreshes and retries on auth failure; returns an empty array when there is no next layer.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            return nextAccess.getIndexes(catalog, schema, table);      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            return this.getIndexes(catalog, schema, table);
         }
         else
            throw ex;
      }
      return new IndexInfo[0];
   }

   @Override
   public SpInfo[] getProcedures (String catalog, String schema, String procedureName)
      throws Exception
   {
      // Refreshes and retries on auth failure; returns an empty array when there is no next layer.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            return nextAccess.getProcedures(catalog, schema, procedureName);      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            return this.getProcedures(catalog, schema, procedureName);
         }
         else
            throw ex;
      }
      return new SpInfo[0];
   }

   @Override
   public SpParameterInfo[] getProcedureParameters (String catalog, String schema, String procedureName)
      throws Exception
   {
      // Same pattern for procedure parameters.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            return nextAccess.getProcedureParameters(catalog, schema, procedureName);      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            return this.getProcedureParameters(catalog, schema, procedureName);
         }
         else
            throw ex;
      }
      return new SpParameterInfo[0];
   }

   @Override
   public SpInfo[] getFunctions (String catalog, String schema, String functionName)
      throws Exception
   {
      // Same pattern for functions, which reuse SpInfo.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            return nextAccess.getFunctions(catalog, schema, functionName);      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            return this.getFunctions(catalog, schema, functionName);
         }
         else
            throw ex;
      }
      return new SpInfo[0];
   }

   @Override
   public SpParameterInfo[] getFunctionParameters (String catalog, String schema, String functionName)
      throws Exception
   {
      // Same pattern for function parameters.
      refreshBeforeCall(CallType.CALL_TABLE_META);

      try
      {
         if (nextAccess != null)
            return nextAccess.getFunctionParameters(catalog, schema, functionName);      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            return this.getFunctionParameters(catalog, schema, functionName);
         }
         else
            throw ex;
      }
      return new SpParameterInfo[0];
   }

   @Override
   public IResultSet executeQuery (IDataStatement stmt, QueryParameterCollection queryParams, int rowLimit)
      throws Exception
   {
      // CALL_TABLE_DATA and the CALL_TABLE_META used elsewhere take the same path in
      // refreshBeforeCall, which only treats CALL_DISCONNECT differently.
      refreshBeforeCall(CallType.CALL_TABLE_DATA);

      try
      {
         if (nextAccess == null)
            return null;

         IResultSet result = nextAccess.executeQuery(stmt, queryParams, rowLimit);
         // Registers this object as the page watcher, so onNextPage can refresh the token between
         // pages of a long result.
         result.addNextPageWatcher(this);
         return result;
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            return this.executeQuery(stmt, queryParams, rowLimit);
         }
         else
            throw ex;
      }
   }

   @Override
   public void testConnection ()
      throws Exception
   {
      // Refreshes before the test, so testing an expired connection first obtains a new token.
      refreshBeforeCall(CallType.CALL_TABLE_DATA);

      try
      {
         if (nextAccess != null)
            nextAccess.testConnection();      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            this.testConnection();
         }
         else
            throw ex;
      }
   }

   @Override
   public void connect ()
      throws Exception
   {
      // Goes through onBegin instead of refreshBeforeCall; both sync only when shouldRefresh
      // reports that a refresh is needed.
      this.onBegin();

      try
      {
         if (nextAccess != null)
            nextAccess.connect();      
      }
      catch (ConnectorException ex)
      {
         if (StringUtils3.hasCause(ex, AuthException.class) && tokenPolicy.requiresRefresh(connection))
         {
            connection.putProperty(EXPIRES_IN_PROP, "1");
            this.connect();
         }
         else
            throw ex;
      }
   }

   @Override
   public void disconnect ()
      throws Exception
   {
      // No refresh is done before disconnecting, and failures are not retried.
      if (nextAccess != null)
         nextAccess.disconnect();   
   }


   /**
    * Entry hook used by connect; syncs only when the token policy asks for it.
    */
   public void onBegin ()
      throws Exception
   {
      if (shouldRefresh())
         this.syncCredentials();
   }

   @Override
   public /* override */ void onNextPage (Object args)
      throws Exception
   {
      // Runs the base page handling first and then, if the policy requires it, syncs before the
      // next page is fetched.
      super.onNextPage(args);
      if (tokenPolicy.requiresRefresh(connection))
         this.syncCredentials();
   }

   @Override
   public void onPageEnd (PageInfo pageInfo)
      throws Exception
   {
   }


   /**
    * Every call type except CALL_DISCONNECT can trigger a sync; for those types the decision rests
    * entirely on shouldRefresh.
    */
   public void refreshBeforeCall (CallType callType)
      throws Exception
   {
      if (callType != CallType.CALL_DISCONNECT)
      {
         if (this.shouldRefresh())
            this.syncCredentials();
      }
   }
   
   /**
    * Extension point for subclasses; the default delegates to the token policy.
    */
   protected boolean shouldRefresh ()
      throws Exception
   {
      return this.tokenPolicy.requiresRefresh(this.connection);
   }

   /**
    * Loads the stored settings into connection properties, overwriting any live values with the
    * same keys.
    */
   private void readCredentials (KeyValueStore2 store)
      throws Exception
   {
      String data = null;
      
      // Does nothing when there is no store or the store holds no credentials entry.
      if (store == null || !store.containsKey(CREDENTIALS_PROP))
         return;
      
      try
      {
         long t1 = System.currentTimeMillis();
         data = store.getValue(CREDENTIALS_PROP);
         long t2 = System.currentTimeMillis();
         connection.log(4, LogCategory.AUTH, "readToken operation took {0} ms", new Object[] { t2 - t1 });
      }
      catch (Exception ioex)
      {
         // With failOnIoError false, the error is ignored, data stays null and no properties are
         // changed.
         if (failOnIoError)
            throw ErrorFactory4.create("CredentialFileException", "An error was encountered when reading the credentials file: [{0}]", ioex, new Object[] { StringUtils3.getErrorMessage(ioex) });
      }

      if (!StringUtils3.isNullOrEmpty(data))
      {
         // The stored text is decrypted with OAuthEncryptKey; every key it yields is copied into
         // the connection, including the persisted token, lifetime and timestamp.
         Hashtable<String, String> settings = RetryingDataAccess.decryptSettings(data, this.getConnectionSetting("OAuthEncryptKey"), new String[1]);
         Enumeration<String> settingEnum = settings.keys();
         while (settingEnum.hasMoreElements())
         {
            String key = settingEnum.nextElement();
            connection.putProperty(key, settings.get(key));
         }
      }
   }

   /**
    * Saves the persisted token values to the store, only when the store already has a credentials
    * entry.
    */
   private void writeCredentials (KeyValueStore2 store)
      throws Exception
   {
      if (store == null || !store.containsKey(CREDENTIALS_PROP))
         return;

      String oAuthKey = this.getConnectionSetting("OAuthEncryptKey");
      CipherScheme cipher = null;

      // The cipher is built when encryption is enabled or an explicit key is set, so turning off
      // EncryptOAuthSettings still encrypts if OAuthEncryptKey is present.
      if (encryptSettings || !StringUtils3.isNullOrEmpty(oAuthKey))
         cipher = RetryingDataAccess.createCipher("AES256PKNEW", oAuthKey);
      
      String data = this.serializePersistedTokens();
      String encrypted = data;

      if (cipher != null)
      {
         try
         {
            // Stored form is "encrypted:<scheme>:<ciphertext>", a prefix that readCredentials'
            // decryptSettings receives back.
            encrypted = "encrypted:" + cipher.getScheme() + ":" + cipher.encrypt(data);
         }
         finally
         {
            // clearKey runs even when encrypt throws.
            cipher.clearKey();
         }
      }

      try
      {
         // Without a cipher, empty data means nothing is written; with a cipher the prefix makes
         // the text non-empty, so it is always written.
         if (encrypted.length() > 0)
         {
            long t1 = System.currentTimeMillis();
            store.setValue(CREDENTIALS_PROP, encrypted);
            long t2 = System.currentTimeMillis();
            connection.log(4, LogCategory.AUTH, "writeToken operation took {0} ms", new Object[] { t2 - t1 });
         }
      }
      catch (Exception ioex)
      {
         if (failOnIoError)
            throw ErrorFactory4.create("CredentialFileException", "An error was encountered when writing the credentials file to disk: [{0}]", ioex, new Object[] { StringUtils3.getErrorMessage(ioex) });
      }
   }

   /**
    * Builds key=value lines from the persistKeys entries whose connection values are non-empty,
    * one per line, using the platform line separator or "\r\n" as a default. Line order follows
    * Hashtable enumeration, so it is not fixed.
    */
   private String serializePersistedTokens()
   {
      StringBuilder sb = new StringBuilder();

      String lineSep = StringUtils3.getSystemProperty("line.separator", "\r\n");
      Enumeration<String> persistKeyEnum = persistKeys.keys();
      while (persistKeyEnum.hasMoreElements())
      {
         String key = persistKeyEnum.nextElement();
         if (!StringUtils3.isNullOrEmpty(this.getConnectionSetting(key)))
            sb.append(key).append("=").append(this.getConnectionSetting(key)).append(lineSep);
      }

      return sb.toString();
   }

   /**
    * Brings connection properties, the store and the token into line under TOKEN_LOCK: read, rate,
    * and when the token is not valid, either act at once (no store) or mark the store entry,
    * re-read, optionally wait, act, and clear the entry.
    */
   public void syncCredentials ()
      throws Exception
   {
      KeyValueStore2 store;

      synchronized (TOKEN_LOCK)
      {
         store = connection.getCredentialStore();
         // Read the stored credentials
         readCredentials(store);

         // Check if we need a new token or refresh
         TokenState state = this.getTokenState();

         // A Valid token skips all fetching and goes straight to unpacking the persisted token
         // pairs.
         if (state != TokenState.Valid)
         {
            // if there is no credentials store just start the OAuth process
            if (store == null || !store.containsKey(CREDENTIALS_PROP))
            {
               // Without a store entry there is nothing to coordinate with, so the state is acted
               // on at once; handleTokenState's write then returns early for the same reason.
               handleTokenState(state, store);
               return;
            }

            //Get the duration
            int leaseDuration = connection.getTimeout() * 1000;

            // Try to get a lock on the file for leaseDuration
            int leaseTime = StringUtils3.parseInt(this.getConnectionSetting(LEASE_TIME_PROP), DEFAULT_LEASE_TIME_MS);

            long t1 = System.currentTimeMillis();
            // The log labels treat this setInt and the removeKey in the finally block as taking
            // and releasing a lock on the store entry; the value stored is the connection timeout
            // times 1000, e.g. 30 → 30000.
            store.setInt(CREDENTIALS_PROP, leaseDuration);
            long t2 = System.currentTimeMillis();
            connection.log(4, LogCategory.AUTH, "acquireLock operation took {0} ms", new Object[] { t2 - t1 });
            try
            {
               // Read again
               readCredentials(store);

               // Check again
               TokenState currentState = getTokenState();

               // Re-reading after the mark picks up a token another holder may have stored. For
               // Expiring or Unknown, it then waits in 50 ms sleeps until leaseTime passes, about
               // 40 sleeps at the 2000 ms default. The state acted on afterwards is the one
               // computed before the wait.
               if ((currentState == TokenState.Expiring || currentState == TokenState.Unknown) && leaseTime > 0)
               {
                  long t1_2 = System.currentTimeMillis();

                  while ((System.currentTimeMillis() - t1_2) < leaseTime)
                     StringUtils3.sleep(SLEEP_LOCK, 50, true);
               }

               // Refresh if necessary 
               if (currentState != TokenState.Valid)
                  handleTokenState(currentState, store);
            }
            finally
            {
               long t1_2 = System.currentTimeMillis();
               // Runs even when fetching fails, so the mark set by setInt is always removed.
               store.removeKey(CREDENTIALS_PROP);
               long t2_2 = System.currentTimeMillis();

               connection.log(4, LogCategory.AUTH, "releaseLock operation took {0} ms", new Object[] { t2_2 - t1_2 });
            }
         }

         // Unpacks the persisted token, e.g. "k1=v1;k2=v2", into connection properties k1 and k2.
         // A piece without '=' makes indexOf return -1 and substring throw
         // StringIndexOutOfBoundsException.
         String tokenKey = this.getConnectionSetting("_persist_" + TOKEN_PROP);

         if (tokenKey.length() > 0)
         {
            String[] keyValues = StringUtils3.split(tokenKey, true, ';');

            for (String kv : keyValues)
            {
               String key = kv.substring(0, kv.indexOf('='));
               String value = kv.substring(kv.indexOf('=') + 1);
               connection.putProperty(key, value);
            }
         }

      }
   }

   /**
    * Chooses between a new token and a refresh, then writes the result to the store when one is
    * given.
    */
   private void handleTokenState (TokenState state, KeyValueStore2 store)
      throws Exception
   {
      // If token can't be found, get a new token
      if (state == TokenState.NotFound) 
      {
         // With no persisted token there is nothing to refresh, so a full token request is made.
         requestNewToken();
      }
      else
      {
         switch (state)
         {
            // if expired
            case Expired:
            // Expired and Expiring are handled the same way: refresh when the policy supplies a
            // refresh transformer, otherwise request a new token.
            case Expiring:  

               // If the token policy has no refresh method, get a new token
               if (this.tokenPolicy.getRefreshTransformer() != null)
               {
                  refreshAccessToken();
                  break;
               }
               // Otherwise, fall through and get a new token
               requestNewToken();   
               break;
            // Unknown returns before the store write, so nothing is persisted for it. Valid
            // matches no case and falls through to the write unchanged.
            case Unknown: 
               // Nothing is done or written when the state is unknown
               return;
         }
      }

      if (store != null)
         this.writeCredentials(store);
   }


   /**
    * Refreshes the access token, requesting a new one if the refresh fails
    * @throws Exception Exception refreshing the token
    */
   private void refreshAccessToken()
      throws Exception
   {
      try
      {
         this.refreshToken();
      }
      catch (Exception ex)
      {
         // The full exception is logged before falling back, so the refresh failure stays visible
         // even when the new-token request succeeds; a failure there propagates.
         this.connection.getLogger().log(1, LogCategory.AUTH, ex);

         this.connection.log(1, LogCategory.AUTH, "Failed refreshing access token, attempting to get a new token.");
         
         this.requestNewToken();
      }   
   }

   private String getCredentialsLocation()
   {
      return this.getConnectionSetting("CredentialsLocation");
   }

   private String getPersistedToken()
   {
      return this.getConnectionSetting(PERSIST_TOKEN_PROP);
   }

   /**
    * Prefers the live lifetime and, when it is empty, falls back to the persisted one and copies
    * it into the live key. A forced "1" set by the retry paths therefore takes precedence over the
    * persisted value.
    */
   private String getExpiresIn()
   {
      String expiresIn = this.getConnectionSetting(EXPIRES_IN_PROP);

      if (expiresIn.length() <= 0)
      {
         expiresIn = this.getConnectionSetting(PERSIST_EXPIRES_IN_PROP);
         this.connection.putProperty(EXPIRES_IN_PROP, expiresIn);
      }

      return expiresIn;
   }

   /**
    * Maps a missing property to "", so callers can test length() instead of null.
    */
   private String getConnectionSetting (String key)
   {
      String value = this.connection.getConnectionProperty(key);
      return value == null ? "" : value;
   }

   /**
    * Gets a new token from the service
    * @throws Exception Exception running the get token commands
    */
   private void requestNewToken()
      throws Exception
   {
      this.fetchToken(this.tokenPolicy.getTokenTransformer());
   }

   /**
    * Refreshes an existing access token
    * @throws Exception Exception running the refresh token commands
    */
   private void refreshToken()
      throws Exception
   {
      this.fetchToken(this.tokenPolicy.getRefreshTransformer());
   }

   /**
    * Executes the given token request and applies the first returned row
    * @param transformer The token request to run
    * @throws Exception Exception executing the request or applying the returned values
    */
   private void fetchToken (Transformer transformer)
      throws Exception
   {
      ResultRow resultRow = null;
      // The timestamp is taken before the request runs, so the token's age is counted from the
      // start of the request rather than from when the response arrives.
      this.connection.setConnectionProperty(PERSIST_TIMESTAMP_PROP, System.currentTimeMillis() + "");
      
      // Runs the transformer as a data call with no table, filters or row limit; only the first
      // returned row is used.
      List<ResultRow> rows = this.fetchRows(null, null, null, 0, transformer, new Hashtable(), 0, CallType.CALL_TABLE_DATA);
      
      // An empty result leaves every property unchanged except the new timestamp.
      if (rows.size() > 0)
         applyTokenRow(rows.get(0));
   }

   /**
    * Applies the persisted values from the returned row
    * @param resultRow The result row
    * @throws ConnectorException
    */
   private void applyTokenRow(ResultRow resultRow)
      throws ConnectorException
   {
      // For each persisted key, reads the mapped row attribute and, if it is non-empty, stores it
      // under the persisted key.
      Enumeration<String> persistKeyEnum = persistKeys.keys();
      while (persistKeyEnum.hasMoreElements())
      {
         String key = persistKeyEnum.nextElement();
         String value = persistKeys.get(key);
         String newValue = resultRow.getAttribute(value);

         if (!StringUtils3.isNullOrEmpty(newValue))
         {
            connection.putProperty(key, newValue);
            
            // Non-token values are also copied to the live key; for example,
            // credentialsexpiresin=3600 sets both _persist_expiresin and credentialsexpiresin to
            // "3600". The token is instead unpacked into its key=value pairs, and a pair without
            // '=' throws StringIndexOutOfBoundsException.
            if (!TOKEN_PROP.equals(value))
            {
               connection.putProperty(value, newValue);
            }
            else
            {
               String[] parts = StringUtils3.split(newValue, true, ';');
               for (String part : parts)
               {
                  String keyPart = part.substring(0, part.indexOf('='));
                  String valuePart = part.substring(part.indexOf('=') + 1);
                  connection.putProperty(keyPart, valuePart);
               }
            }
         }
      }
   }

   /**
    * Rates the token from the persisted token, its lifetime in seconds and the epoch-ms time it
    * was fetched: no token gives NotFound, a missing lifetime or timestamp gives Unknown, and -1
    * gives Valid. A non-numeric lifetime or timestamp throws NumberFormatException.
    */
   protected TokenState getTokenState()
   {
      String token = this.getPersistedToken();

      if (token.length() <= 0)
         return TokenState.NotFound;

      String expiresIn = this.getExpiresIn();
      String persistTime = this.getConnectionSetting(PERSIST_TIMESTAMP_PROP);

      if ((expiresIn.length() <= 0) || (persistTime.length() <= 0))
         return TokenState.Unknown;

      long seconds = Long.parseLong(expiresIn);

      // The token never expires
      if (seconds == -1L)
         return TokenState.Valid;

      long timestamp = Long.parseLong(persistTime);
      long timeDiffMS = System.currentTimeMillis() - timestamp;

      // Example: lifetime 3600 s (3,600,000 ms), so 90% is 3,240,000 ms. An age of 3,300,000 ms is
      // Expiring because it is under 3,602,000, and 3,605,000 is Expired. For a 20 s token, the
      // under-10000-ms-left test marks it Expiring once its age passes 10,000 ms, before the
      // 18,000 ms 90% mark.
      if ((timeDiffMS > seconds * 1000L * 0.90000000000000002220446049250313080847263336181640625D) 
            || ((seconds * 1000L - timeDiffMS) < 10000L))
      {
         // Past 90% of its lifetime or less than 10000 ms left; expired once 2000 ms past its lifetime
         if (timeDiffMS < (seconds * 1000L + 2000L))
            return TokenState.Expiring;
         else
            return TokenState.Expired;
      }

      // The token is still valid
      return TokenState.Valid;
   }

   /**
    * Expiring and Unknown trigger the lease wait in syncCredentials, and only Unknown is left
    * without any fetch or store write.
    */
   public enum TokenState
   {
      Valid,
      Expired,
      Expiring,
      Unknown,
      NotFound
   }

}
