/*
 * Runs a parser-supplied in-memory query as a SELECT through the connection's data access, passing
 * the bound parameters.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.StatementType;

class MemoryQueryStatement extends BaseStatement2 {

    @Override
    protected void verifyPassthrough() throws Exception {
        super.verifyPassthrough();
        // Allowed when passthrough checking is off or the connection reports capability 128;
        // otherwise an operation error is thrown.
        if (!checkPassthrough || connection.supports(128))
            return;
        throw createOperationException("MemoryQueryStatement", "MEMORYQUERY");
    }

    @Override
    protected IResultSet executeQuery3() throws Exception {
        IDataAccess access = (connection.getDataAccess(false));
        SqlParser sqlParser = new SqlParser(parser.getMemoryQuery().getQuery(), null, StatementType.SELECT);
        statement = access.createStatement(new SQLQuery(sqlParser, 1));
        return access.executeQuery(statement, parameters, 0);
    }
}
