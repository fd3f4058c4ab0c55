package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.SqlResetStatement;

// Handler to process RESET statements.
// 'RESET SCHEMACACHE' will reset the current schema cache entry.
// 'RESET CONNSCHEMACACHE' will reset the entire cache of the current connection.
// 'RESET CREDENTIALS' will reset the stored OAuth credentials and cached schema for the current connection.

class ResetStatementHandler
    extends BaseStatement2 {

  @Override
  protected IResultSet executeQuery3() throws Exception {

    SqlResetStatement cmd = this.parser.getReset();
    AbstractCatalogReader dictionary = ( (ConnectionContext) provider).
        getMetadataCache();

    if (dictionary != null) {
      // A schema cache reset takes precedence; the connection cache reset applies only when the
      // schema reset is not requested.
      if (cmd.getResetSchemaCache()) {
        dictionary.onEnd();
      }
      else if (cmd.getResetConnSchemaCache()) {
        dictionary.onBegin();
      }
    }

    // ResetOAuth
    if (StringUtils3.equalsIgnoreCase(cmd.getResetOption(), "CREDENTIALS")) {
      for (IDataAccess auth = this.getDataAccess(); auth != null; auth = auth.getNext()) {
        if (auth instanceof AbstractDataAccess) {
          try {
            ( (AbstractDataAccess) auth).clearPersistedSettings();

            if (dictionary != null && dictionary instanceof MetadataCache2) {
              // reset it
              dictionary.onBegin();
            }

          }
          catch (Exception ex) {
            connection.log(2,
                               LogCategory.general,
                               MessageFormatter.format("Parameter: {0}",
                new Object[] {
                "ResetOAuth failed. Error:" + StringUtils3.describe(ex)}));
          }
        }
      }
    }

    // Always returns an empty result set, with rows limited to 0.
    return new ResultSetBuilder2(connection, null).limitRows(0).getResultSet();
  }
}
