/*
 * Wraps another data access so that most calls first authenticate and get one retry on a transient
 * failure. Most metadata, transaction and query methods call authenticate with a call type and
 * then forward to the delegate. On a ConnectorException whose cause chain holds a
 * TransientException, and only while the OAuth initiate mode is non-zero, they invalidate the
 * token, authenticate again and call the delegate once more. Result sets from executeQuery
 * register this object as a next-page watcher, so onNextPage can re-authenticate before later
 * pages. A null delegate yields fixed fallbacks instead of calls. The static helpers find this
 * wrapper in a connection's chain and turn stored credentials text into settings.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.INextPageWatcher;
import cdata.sql.IRelationalDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PageInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

import java.util.Hashtable;

/**
 * Wraps another data access, authenticating before each call and repeating the call
 * after the token is invalidated when a transient failure occurs.
 */
public final class RetryingDataAccess extends AbstractDataAccess implements IDataAccess, INextPageWatcher, IRelationalDataAccess {
   /**
    * Next data access in the chain, returned by getNext. When it is null, every method that uses
    * it falls back to a fixed result or does nothing.
    */
   private IDataAccess delegate;

   public RetryingDataAccess(IDataConnection connection, IDataAccess access) {
      super(connection);
      this.delegate = access;
   }

   public static RetryingDataAccess findInChain(ConnectionContext context) throws Exception {
      // Walks the getNext links starting from the context's data access and returns the first
      // RetryingDataAccess; returns null when the chain ends without one.
      for(IDataAccess access = context.getDataAccess(); access != null; access = access.getNext()) {
         if (access instanceof RetryingDataAccess) {
            return (RetryingDataAccess)access;
         }
      }

      return null;
   }

   /**
    * The cipher that a stored credentials text names: AES256PKNEW takes a base64 key, AES256PK and
    * AES256 the key text itself, PASSWORD hands on to CryptoHelper.
    */
   static CipherScheme createCipher(String scheme, String key) throws Exception {
      // A null key becomes empty text, so each scheme factory receives a non-null string.
      if (key == null) {
         key = "";
      }
      // Scheme names match case-insensitively. A null scheme matches none of them and ends in the
      // exception below.
      if (AesKeyEncryptor.ALGORITHM_PK_NEW.equalsIgnoreCase(scheme)) {
         return AesKeyEncryptor.fromEncodedKey(key);
      } else if (AesKeyEncryptor.ALGORITHM_PK.equalsIgnoreCase(scheme)) {
         return AesKeyEncryptor.create(key);
      } else if (Aes256Scheme.ALGORITHM.equalsIgnoreCase(scheme)) {
         return Aes256Scheme.fromKeyMaterial(key);
      } else if (PasswordCodec.NAME.equalsIgnoreCase(scheme)) {
         return PasswordCodec.create(key);
      }
      // Reached for any scheme text not matched above, including an empty one; the error carries
      // the name CredentialFileException.
      throw new ConnectorException("CredentialFileException", "Unknown encryption scheme: " + scheme);
   }

   /**
    * The key=value lines of a stored credentials text. A text of the form
    * "encrypted:<scheme>:<cipher text>" is decrypted first, and its scheme is handed back in
    * scheme[0]; a plain text leaves scheme[0] null.
    */
   static Hashtable<String, String> decryptSettings(String data, String key, String[] scheme) throws Exception {
      String text = data;
      // scheme[0] is reset first, so a plain text reports null even when the array held an earlier
      // scheme.
      scheme[0] = null;
      if (data.startsWith("encrypted:")) {
         // "encrypted:" is 10 characters long. For "encrypted:S:abc", end is 11, scheme[0] is "S"
         // and "abc" is decrypted.
         int end = data.indexOf(':', "encrypted:".length());
         if (end < 0) {
            throw new ConnectorException("CredentialFileException", "The stored credentials name no encryption scheme.");
         }
         scheme[0] = data.substring("encrypted:".length(), end);
         CipherScheme cipher = createCipher(scheme[0], key);
         try {
            // Everything after the second colon is cipher text, so the cipher text may itself
            // contain colons.
            text = cipher.decrypt(data.substring(end + 1));
         } finally {
            // The finally block makes clearKey run whether decrypt returns or throws.
            cipher.clearKey();
         }
      }
      Hashtable<String, String> settings = new Hashtable<String, String>();
      // Splits on LF or CRLF. An empty text yields one empty line and therefore no entries.
      for (String line : text.split("\r?\n")) {
         int eq = line.indexOf('=');
         // eq > 0 skips lines with no '=' and lines that start with one. Splitting at the first
         // '=' keeps any later '=' in the value, and a repeated key keeps its last value.
         if (eq > 0) {
            settings.put(line.substring(0, eq), line.substring(eq + 1));
         }
      }
      return settings;
   }

   @Override
   public boolean getAutoCommit() throws Exception {
      // Metadata and transaction calls authenticate with CALL_TABLE_META before reaching the
      // delegate.
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         // With no delegate, auto-commit reports true.
         return this.delegate == null ? true : this.delegate.getAutoCommit();
      } catch (ConnectorException e) {
         // The call is retried only when a TransientException is somewhere in the cause chain and
         // the OAuth initiate mode is non-zero. It is retried once, and a second failure goes to
         // the caller.
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            // The token must be invalidated before the retry, so that authenticate fetches a
            // fresh token instead of reusing the rejected one.
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            return this.delegate.getAutoCommit();
         } else {
            throw e;
         }
      }
   }

   @Override
   public void setAutoCommit(boolean autoCommit) throws Exception {
      // Without a delegate, this method and the transaction methods below do nothing after
      // authenticating.
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         if (this.delegate != null) {
            this.delegate.setAutoCommit(autoCommit);
         }
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            this.delegate.setAutoCommit(autoCommit);
         } else {
            throw e;
         }
      }
   }

   @Override
   public void beginTransaction() throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         if (this.delegate != null) {
            this.delegate.beginTransaction();
         }
      } catch (ConnectorException e) {
         // The retried call sits outside the try, so a failure in the retry is not caught again
         // and goes to the caller.
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            this.delegate.beginTransaction();
         } else {
            throw e;
         }
      }
   }

   @Override
   public void commitTransaction() throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         if (this.delegate != null) {
            this.delegate.commitTransaction();
         }
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            this.delegate.commitTransaction();
         } else {
            throw e;
         }
      }
   }

   @Override
   public void rollbackTransaction() throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         if (this.delegate != null) {
            this.delegate.rollbackTransaction();
         }
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            this.delegate.rollbackTransaction();
         } else {
            throw e;
         }
      }
   }

   @Override
   public IDataAccess getNext() throws Exception {
      // Exposes the delegate so that findInChain can walk past this wrapper.
      return this.delegate;
   }

   @Override
   public int getIsolationLevel() throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         if (this.delegate != null) {
            return this.delegate.getIsolationLevel();
         }

         // Without a delegate, the level reported is -1.
         return -1;
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            return this.delegate.getIsolationLevel();
         } else {
            throw e;
         }
      }
   }

   @Override
   public void setIsolationLevel(int level) throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         if (this.delegate != null) {
            this.delegate.setIsolationLevel(level);
         }
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            this.delegate.setIsolationLevel(level);
         } else {
            throw e;
         }
      }
   }

   @Override
   public void cancelQuery(IDataStatement statement) throws Exception {
      // Cancel is forwarded without authenticating and without a retry.
      if (this.delegate != null) {
         this.delegate.cancelQuery(statement);
      }
   }

   /**
    * reset does nothing and is not forwarded to the delegate.
    */
   @Override
   public void reset() throws Exception {
   }

   @Override
   public CatalogInfo[] getCatalogs() throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         // A missing delegate yields an empty array, not null. The schema, table, column, index,
         // procedure and function lookups below do the same.
         return this.delegate != null ? this.delegate.getCatalogs() : new CatalogInfo[0];
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            return this.delegate.getCatalogs();
         } else {
            throw e;
         }
      }
   }

   @Override
   public SchemaInfo[] getSchemas(String catalog) throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         return this.delegate != null ? this.delegate.getSchemas(catalog) : new SchemaInfo[0];
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            return this.delegate.getSchemas(catalog);
         } else {
            throw e;
         }
      }
   }

   @Override
   public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         return this.delegate != null ? this.delegate.getTables(catalog, schema, table, types) : new TableInfo[0];
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            return this.delegate.getTables(catalog, schema, table, types);
         } else {
            throw e;
         }
      }
   }

   @Override
   public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         return this.delegate != null ? this.delegate.getColumns(catalog, schema, table, column) : new ColumnInfo[0];
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            return this.delegate.getColumns(catalog, schema, table, column);
         } else {
            throw e;
         }
      }
   }

   /**
    * Primary and foreign key lookups skip authentication and retry, and return null rather than an
    * empty array when there is no delegate.
    */
   @Override
   public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
      return this.delegate != null ? this.delegate.getPrimaryKeys(catalog, schema, table) : null;
   }

   @Override
   public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int kind) throws Exception {
      return this.delegate != null ? this.delegate.getForeignKeys(catalog, schema, table, kind) : null;
   }

   @Override
   public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         return this.delegate != null ? this.delegate.getIndexes(catalog, schema, table) : new IndexInfo[0];
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            return this.delegate.getIndexes(catalog, schema, table);
         } else {
            throw e;
         }
      }
   }

   @Override
   public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         return this.delegate != null ? this.delegate.getProcedures(catalog, schema, procedure) : new SpInfo[0];
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            return this.delegate.getProcedures(catalog, schema, procedure);
         } else {
            throw e;
         }
      }
   }

   @Override
   public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         return this.delegate != null ? this.delegate.getProcedureParameters(catalog, schema, procedure) : new SpParameterInfo[0];
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            return this.delegate.getProcedureParameters(catalog, schema, procedure);
         } else {
            throw e;
         }
      }
   }

   @Override
   public SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         return this.delegate != null ? this.delegate.getFunctions(catalog, schema, function) : new SpInfo[0];
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            return this.delegate.getFunctions(catalog, schema, function);
         } else {
            throw e;
         }
      }
   }

   @Override
   public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String function) throws Exception {
      this.authenticate(CallType.CALL_TABLE_META);

      try {
         return this.delegate != null ? this.delegate.getFunctionParameters(catalog, schema, function) : new SpParameterInfo[0];
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_META);
            return this.delegate.getFunctionParameters(catalog, schema, function);
         } else {
            throw e;
         }
      }
   }

   /**
    * Statement creation and preparation are forwarded without authenticating or retrying; with no
    * delegate they return null.
    */
   @Override
   public IDataStatement createStatement(SQLQuery query) throws Exception {
      return this.delegate != null ? this.delegate.createStatement(query) : null;
   }

   @Override
   public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
      return this.delegate != null ? this.delegate.prepareQuery(statement) : null;
   }

   @Override
   public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int mode) throws Exception {
      // Query execution authenticates with CALL_TABLE_DATA instead of CALL_TABLE_META, and the
      // retry below does the same.
      this.authenticate(CallType.CALL_TABLE_DATA);

      try {
         if (this.delegate == null) {
            return null;
         } else {
            IResultSet resultSet = this.delegate.executeQuery(statement, parameters, mode);
            if (resultSet != null) {
               // Registering as a watcher lets onNextPage re-authenticate before each later page
               // is fetched.
               resultSet.addNextPageWatcher(this);
            }

            return resultSet;
         }
      } catch (ConnectorException e) {
         // Only ConnectorException is examined; any other exception type passes straight to the
         // caller with no retry.
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_DATA);
            IResultSet resultSet = this.delegate.executeQuery(statement, parameters, mode);
            // The retried result set is registered too, because the failed first call produced
            // none.
            if (resultSet != null) {
               resultSet.addNextPageWatcher(this);
            }

            return resultSet;
         } else {
            throw e;
         }
      }
   }

   @Override
   public void testConnection() throws Exception {
      // testConnection authenticates with CALL_TABLE_DATA, like executeQuery.
      this.authenticate(CallType.CALL_TABLE_DATA);

      try {
         if (this.delegate != null) {
            this.delegate.testConnection();
         }
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.authenticate(CallType.CALL_TABLE_DATA);
            this.delegate.testConnection();
         } else {
            throw e;
         }
      }
   }

   @Override
   public void connect() throws Exception {
      // connect uses ensureAuthenticated rather than authenticate with a call type, both before
      // the first call and before the retry.
      this.ensureAuthenticated();

      try {
         if (this.delegate != null) {
            this.delegate.connect();
         }
      } catch (ConnectorException e) {
         if (StringUtils3.hasCause(e, TransientException.class) && this.getInitiateOAuthMode() != 0) {
            this.invalidateToken();
            this.ensureAuthenticated();
            this.delegate.connect();
         } else {
            throw e;
         }
      }
   }

   @Override
   public void disconnect() throws Exception {
      // Disconnect is forwarded without authenticating.
      if (this.delegate != null) {
         this.delegate.disconnect();
      }
   }

   @Override
   public void onNextPage(Object page) throws Exception {
      // Runs authenticateForTableData on each new page unless the _nextpage_ensureoauth setting
      // turns it off; toBoolean is given true as its fallback.
      if (StringUtils3.toBoolean(this.getSetting("_nextpage_ensureoauth"), true)) {
         this.authenticateForTableData();
      }
   }

   /**
    * Nothing is needed at the end of a page.
    */
   @Override
   public void onPageEnd(PageInfo info) throws Exception {
   }

   @Override
   public IResultSet getRelationalCatalogs(String catalog) throws Exception {
      // The relational calls authenticate but have no transient retry. A delegate that is not an
      // IRelationalDataAccess gives null.
      this.authenticate(CallType.CALL_TABLE_DATA);
      return this.delegate instanceof IRelationalDataAccess ? ((IRelationalDataAccess)this.delegate).getRelationalCatalogs(catalog) : null;
   }

   @Override
   public IResultSet getRelationalUsers(String catalog) throws Exception {
      this.authenticate(CallType.CALL_TABLE_DATA);
      return this.delegate instanceof IRelationalDataAccess ? ((IRelationalDataAccess)this.delegate).getRelationalUsers(catalog) : null;
   }

   @Override
   public void changeCatalog(String catalog) throws Exception {
      this.authenticate(CallType.CALL_TABLE_DATA);
      // changeCatalog is skipped without error when the delegate lacks relational support.
      if (this.delegate instanceof IRelationalDataAccess) {
         ((IRelationalDataAccess)this.delegate).changeCatalog(catalog);
      }
   }
}
