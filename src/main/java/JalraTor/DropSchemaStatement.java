/*
 * Runs a DROP SCHEMA statement through the connection's data access. When ResetSchemaCacheOnDDL is
 * on (it is off by default), the statement resets the schema cache afterwards.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;

class DropSchemaStatement extends BaseStatement2 {

    @Override
    protected IResultSet executeQuery3() throws Exception {
        statement = createStatement3(this.getDataAccess(), new SQLQuery(parser, this.resultSetType, null, null));
        IResultSet rs = this.getDataAccess().executeQuery(statement, this.parameters, this.executionMode);
        if (connection.getBooleanOption(DbOptions.ResetSchemaCacheOnDDL, false)) {
            try {
                resetSchemaCache();
            } catch (Exception exx) {
                connection.log(3, LogCategory.STATEMENT, "Resetting cache in DROP SCHEMA statement is failed. Error: " + StringUtils3.errorMessage(exx));
            }
        }

        return rs;
    }

    @Override
    protected void verifyPassthrough() throws Exception {
        super.verifyPassthrough();
        // With passthrough checking on, a connection that lacks capability 1 rejects DROP SCHEMA.
        if (this.checkPassthrough) {
            if (!this.connection.hasCapability(1)) {
                throw this.createOperationException("DropSchemaStatement", "DROP SCHEMA");
            }
        }

    }
}
