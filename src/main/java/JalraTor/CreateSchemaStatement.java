package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;

class CreateSchemaStatement extends BaseStatement2 {
    @Override // JalraTor.BaseStatement2
    protected IResultSet executeQuery3() throws Exception {
        this.statement = createStatement3(getDataAccess(), new SQLQuery(parser, resultSetType, null, null));
        IResultSet result = getDataAccess().executeQuery(this.statement, this.parameters, executionMode);
        if (connection.getBooleanOption(DbOptions.ResetSchemaCacheOnDDL, false)) {
            try {
                resetSchemaCache();
            } catch (Exception ex) {
                connection.log(3, LogCategory.STATEMENT, "Resetting cache in CREATE SCHEMA statement is failed. Error: " + StringUtils3.getErrorMessage(ex));
            }
        }
        return result;
    }

    @Override // JalraTor.BaseStatement2
    protected void verifyPassthrough() throws Exception {
        super.verifyPassthrough();
        if (checkPassthrough && !connection.supports(1)) {
            throw createOperationException("CreateSchemaStatement", "CREATE SCHEMA");
        }
    }
}
