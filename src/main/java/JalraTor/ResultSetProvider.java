/*
 * Base for classes that build an IResultSet for a given mode from a connection. The query and
 * parameters come in through setters and are kept in protected fields for subclasses to read in
 * createResultSet.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;

abstract class ResultSetProvider
{
  protected ConnectionContext connection;
  protected QueryParameterCollection parameters;
  protected SQLQuery query;

  public ResultSetProvider(ConnectionContext connection)
  {
    this.connection = connection;
  }

  public abstract IResultSet createResultSet(int mode)
    throws Exception;

  public void setParameters(QueryParameterCollection parameters)
  {
    this.parameters = parameters;
  }

  public void setQuery(SQLQuery query)
  {
    this.query = query;
  }
}
