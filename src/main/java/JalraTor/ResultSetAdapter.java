/*
 * Adds no behaviour: passes the result set and connection to GenericStatementWrapper.
 */
package JalraTor;

import cdata.sql.IResultSet;

public class ResultSetAdapter extends GenericStatementWrapper
{

	public ResultSetAdapter(IResultSet rs, AbstractOdbcConnection connection)
	{
		super(rs, connection);
	}

}
