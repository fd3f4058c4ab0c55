package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlNativeExecuteStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

/**
 * Runs native statements by handing them to a NativeQueryExecutor instead of the wrapped data
 * access.
 */
public class NativeExecuteDataAccess extends ProxyIDataAccess {

  public NativeExecuteDataAccess(IDataConnection connection,
    IDataAccess access){
    super(connection,access);
  }

  /** Executes the query and returns a result set for iteration. */
  @Override
  public IResultSet executeQuery(IDataStatement statement,
    QueryParameterCollection parameters, int timeoutSeconds)
    throws Exception {
    SqlStatement sqlStatement = statement.getQuery()
      .getQuery().getStatement();
    // Any other statement kind is rejected, because only a native execute statement carries raw
    // text to reparse.
    if (!(sqlStatement instanceof SqlNativeExecuteStatement)) throw new ConnectorException(
      "NativeExecuteDataContext", "Expect a SqlNativeExecuteStatement.");

    SqlParser statementParser
      = SqlParser.Parse(((SqlNativeExecuteStatement)sqlStatement).getNativeStatement());

    NativeQueryExecutor work = new NativeQueryExecutor();
    // This cast throws ClassCastException unless the connection is a ConnectionContext.
    work.setDataSource((ConnectionContext)connection);
    work.setParser(statementParser);
    work.setMode(1);
    work.execute();
    return work.getResultSet();
  }
}
