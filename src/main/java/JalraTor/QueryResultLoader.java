/*
 * Runs a parsed query through native data access and returns its result set.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;

/**
 * Class loading the results from a query.
 */
class QueryResultLoader extends BaseStatement2
{
  @Override
  protected IResultSet executeQuery3() throws Exception
  {
    NativeExecuteDataAccess eda = new NativeExecuteDataAccess(connection, getDataAccess());
    // The created statement is stored in the inherited field before execution, so it stays
    // reachable after the call returns.
    statement = eda.createStatement(new SQLQuery(parser, getResultSetType(), null, null));
    // Binds the inherited parameters and runs in the statement's current execution mode.
    return eda.executeQuery(statement, parameters, getExecutionMode());
  }
}
