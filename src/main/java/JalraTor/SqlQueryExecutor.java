package JalraTor;

import cdata.sql.IResultSet;

/**
 * Handles COMMIT and ROLLBACK on a source without transactions: every statement has already taken
 * effect, so either is logged as ignored and gives an empty result.
 */
class SqlQueryExecutor extends BaseStatement2
{
  @Override
  protected IResultSet executeQuery3()
    throws Exception
  {
    this.provider.log(0, LogCategory.QUERY, "Query Ignored: \"{0}\". The data source does not support transactions.", this.parser.getOriginal());
    return new ResultSetBuilder2(this.connection, null).limitRows(0).getResultSet();
  }
}
