package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlTable;

/**
 * The class sends queries directly to the data source. 
 * 
 * 
 */
public class PassthroughDataAccess2 extends ProxyIDataAccess {
	/**
	 * The ExecSp name of a stored procedure or function
	 */
	public static final String EXEC_SP_FUNCTION = "ExecSp";
	
	/**
	 * The NativeQuery name of a native query to execute.
	 */
	public static final String NATIVE_QUERY_FUNCTION = "NativeQuery";
	/**
	 * The functions that the Passthrough handles.
	 */
	public static final String[] PASSTHROUGH_FUNCTIONS = { "ExecSp", "NativeQuery" };
	
	/**
	 * Constructs a new instance.
	 * 
	 * @param baseConnection The base connection.
	 * @param baseDataAccess The base data access.
	 */
	public PassthroughDataAccess2(IDataConnection baseConnection, IDataAccess baseDataAccess) {
		super(baseConnection, baseDataAccess);
	}
	
	@Override
	public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int parentRowId) throws Exception {
		
		// When QueryPassthrough is true, the base data access handles every query unchanged.
		if (StringUtils3.toBoolean(connection.getConnectionProperty("QueryPassthrough"), false)) {
			return super.executeQuery(statement, parameters, parentRowId);
		}
		
		SQLQuery query = statement.getQuery();
		// Handle the Passthrough queries
		SqlTable table = null;
		if(query.getQuery().getSelect() != null) table = query.getQuery().getSelect().getTable();
		if(table != null && table.isFunctionValueTable())
		{
			String tableName = table.getName();
			if (StringUtils3.equalsIgnoreCase(tableName, EXEC_SP_FUNCTION)) {
				// ExecSp runs as a stored procedure and builds its own result set.
				ResultSetProvider r = new ExecSpQuery((ConnectionContext)connection);
				r.setQuery(query);
				r.setParameters(parameters);
				return r.createResultSet(parentRowId);
			}
			else if (StringUtils3.equalsIgnoreCase(tableName, NATIVE_QUERY_FUNCTION)) {
				return super.executeQuery(statement, parameters, parentRowId);
			}
		}
		// All other queries, including ordinary tables, go through PassThroughQuery in mode 1.
		PassThroughQuery r = new PassThroughQuery();
		r.setConnection((ConnectionContext)connection);
		r.setParser(query.getQuery());
		r.setExecutionMode(1);
		return r.execute(parameters);
	}
	
	/**
	 * Determine if the passed table is a Passthrough table
	 * @param table The table to check
	 * 
	 * @return boolean that the table is passthrough.
	 */
	public static boolean isPassthroughTable(SqlTable table) {
		
		if(table == null || !table.isFunctionValueTable()) return false;
		
		String tableName = table.getName();
		// The name must be one of PASSTHROUGH_FUNCTIONS; whether case matters is up to
		// StringUtils3.contains.
		return StringUtils3.contains(PASSTHROUGH_FUNCTIONS, tableName);
	}

}
