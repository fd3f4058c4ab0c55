package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;

/**
 * Sends a DROP TABLE statement to the data source and, when ResetSchemaCacheOnDDL is set, clears
 * the cached schema so the dropped table is no longer described.
 */
class DropTableStatement extends BaseStatement2 {

    @Override
    protected IResultSet executeQuery3() throws Exception {
        statement = createStatement3(this.getDataAccess(), new SQLQuery(parser, this.resultSetType, null, null));
        IResultSet rs = this.getDataAccess().executeQuery(statement, this.parameters, this.executionMode);
        if (connection.getBooleanOption(DbOptions.ResetSchemaCacheOnDDL, false)) {
            try {
                resetSchemaCache();
            } catch (Exception ex) {
                connection.log(3, LogCategory.SCHEMA, "Resetting cache in DROP TABLE statement is failed. Error: " + StringUtils3.getErrorMessage(ex));
            }
        }
        return rs;
    }

    @Override
    protected void verifyPassthrough() throws Exception {
        super.verifyPassthrough();
        if (this.checkPassthrough && !this.connection.hasCapability(1)) {
            throw this.createOperationException("DropTableStatement", "DROP");
        }
    }
}
