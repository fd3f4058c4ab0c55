/*
 * Runs an ALTER TABLE statement through the connection's data access layer and returns its result
 * set. verifyPassthrough adds one capability check to the base checks. executeQuery3 builds the
 * query from the parsed statement and executes it with the statement's parameters and mode. When
 * the connection option asks for it, the schema cache is then cleared so later metadata lookups
 * see the altered table.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;

class AlterTableExecutor extends BaseStatement2 {
    @Override
    protected void verifyPassthrough() throws Exception {
        // The base checks run first, so their errors come before the ALTER capability error below.
        super.verifyPassthrough();
        if (this.checkPassthrough && !this.connection.hasCapability(1)) {
            throw createOperationException("AlterTableStatement", "ALTER");
        }
    }

    @Override
    protected IResultSet executeQuery3() throws Exception {
        SQLQuery sQLQuery = new SQLQuery(this.parser, this.resultSetType, null, null);
        IDataAccess dataAccess = getDataAccess();
        this.statement = createStatement3(dataAccess, sQLQuery);
        IResultSet executeQuery = dataAccess.executeQuery(this.statement, this.parameters, this.executionMode);
        // The cache is cleared only after the statement has run. The option defaults to false, so
        // without it the cache may still describe the table as it was before the ALTER.
        if (this.connection.getBooleanOption(DbOptions.ResetSchemaCacheOnDDL, false)) {
            try {
                resetSchemaCache();
            } catch (Exception e) {
                // A failed cache reset is only logged: the ALTER has already been executed, so its
                // result set is still returned.
                this.connection.log(3, LogCategory.SCHEMA_CACHE, "Resetting cache in ALTER TABLE statement is failed. Error: " + StringUtils3.errorMessage(e));
            }
        }
        return executeQuery;
    }
}
