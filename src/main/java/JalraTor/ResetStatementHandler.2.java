package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.SqlResetStatement;

// Handler to process RESET statements.
// 'RESET SCHEMACACHE' will reset the current schema cache entry.
// 'RESET CONNSCHEMACACHE' will reset the entire cache of the current connection.
// 'RESET CREDENTIALS' will reset the stored OAuth credentials and cached schema for the current connection.

class ResetStatementHandler extends BaseStatement2 {

    @Override
    protected IResultSet executeQuery3() throws Exception
    {
        SqlResetStatement reset = statementParser.getReset();
        // This cast requires the provider to be a ConnectionContext. A null cache skips the
        // schema-cache options.
        SchemaCache cache = ((ConnectionContext) provider).getSchemaCache();

        if (cache != null) {
            // The two cache options exclude each other. If both flags are set, only the
            // schema-cache reset is applied.
            if (reset.getResetSchemaCache()) {
                cache.onEnd();
            }
            else if (reset.getResetConnSchemaCache())
            {
                cache.onBegin();
            }
        }
        
        // Credentials are cleared on every data access in the getNext chain, not only on the first
        // one.
        if (StringUtils3.equalsIgnoreCase(reset.getResetOption(), "CREDENTIALS"))
        {
            IDataAccess access = getDataAccess();

            while (access != null) {

                if (access instanceof AbstractDataAccess)
                {
                    try
                    {
                        ((AbstractDataAccess)access).clearPersistedSettings();
                        // The schema cache is reset again after the credentials are cleared, but
                        // only for a MetadataCache2.
                        if (cache != null && cache instanceof MetadataCache2) {
                            cache.onBegin(); // Reset schema
                        }
                    }
                    catch (Exception ex)
                    {
                        connection.log(2, LogCategory.GENERAL, MessageFormatter.format("Parameter: {0}", "ResetOAuth failed. Error:" + StringUtils3.errorText(ex)));
                    }
                }
                access = access.getNext();
            }
       }
        
       // A RESET statement returns an empty result set.
       ResultSetBuilder builder = new ResultSetBuilder(connection, null).limitRows(0);            
       return builder.getResultSet();
    }
}
