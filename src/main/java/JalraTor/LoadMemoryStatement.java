/*
 * Loads data into memory once per connection: the stored load-memory query is reparsed, wrapped in
 * a cache statement on its own table and run through a CacheStatementExecutor.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlCacheStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Vector;

class LoadMemoryStatement extends BaseStatement2 {

	@Override
	protected void verifyPassthrough() throws Exception {
		super.verifyPassthrough();

		// Beyond the base checks, fails when passthrough checking is on and the connection lacks
		// capability 128.
		if (checkPassthrough && !connection.hasCapability(128))
			throw createOperationException("LoadMemoryQueryStatement", "LOADMEMORY");
	}

	@Override
	protected IResultSet executeQuery3() throws Exception {

		// Already loaded: return an empty result.
		if (connection.isMemoryLoaded())
			return new ResultSetBuilder2(connection, null).withData(new ColumnInfo[0], new Vector()).getResultSet();

		SqlStatement rootSelect = SqlParser.Parse(parser.getLoadMemoryQuery().getQuery()).getStatement();

		SqlCacheStatement transferStatement = new SqlCacheStatement(null);
		transferStatement.setTable(SqlTable.createBuilder(rootSelect.getTableName()).build());
		transferStatement.setCacheStatement(rootSelect);

		CacheStatementExecutor executor = new CacheStatementExecutor(false);
		executor.setDataAccess(connection.getDataAccess(false));
		executor.setConnection(connection);
		executor.setParser(new SqlParser(transferStatement));
		executor.setExecutionMode(1);
		executor.updateTable();

		IResultSet result = executor.execute(parameters);
		// Set only after execute returns, so a failed load leaves the flag false and a later run
		// executes again, while a run after a successful load returns the empty result above.
		connection.setMemoryLoaded(true);
		return result;
	}
}
