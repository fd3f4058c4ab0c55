/*
 * Runs a CACHE statement against the connection's data access. prepare applies a
 * ParameterizingModifier that fills the shared parameter collection, regenerates and reparses the
 * statement with the Sqlite builder when the modifier changed it, and resolves the target table.
 * executeQuery3 uses that table: for an INSERT it first runs a nested schema-only CACHE of the
 * table when the table already exists, then executes the statement itself.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

class CacheStatement extends BaseStatement2 {

	@Override
	protected void verifyPassthrough() throws Exception {
		super.verifyPassthrough();
		// The check runs only when passthrough checking is on, and rejects the statement when the
		// connection lacks capability 128.
		if (checkPassthrough && !connection.hasCapability(128)) {
			throw createOperationException("CacheTableStatement", "CACHE");
		}
	}

	@Override
	protected void prepare() throws Exception {
		// The modifier writes into this collection, so it has to exist before the modifier is
		// built.
		if (parameters == null) {
			parameters = new QueryParameterCollection();
		}
		ParameterizingModifier modifier = new ParameterizingModifier(connection, parameters);
		// The parse tree is replaced only when the modifier reports a change; otherwise the
		// original parse is kept.
		if (modifier.modify(parser)) {
			SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
			parser = SqlParser.Parse(builder.build(parser.getStatement()));
		}
		// The table resolved here is what executeQuery3 later passes to the schema step.
		table = getTable2();
		super.prepare();
	}

	@Override
	protected IResultSet executeQuery3() throws Exception {
		IDataAccess access = connection.getDataAccess(false);
		// Only an INSERT triggers the schema step; other statement forms go straight to execution.
		if (parser.getInsert() != null) {
			cacheSchema(access, table);
		}
		try {
			statement = access.createStatement(new SQLQuery(parser, resultSetType, null, null));
			return access.executeQuery(statement, parameters, executionMode);
		} catch (Exception ex) {
			connection.log(0, LogCategory.QUERY, "Executed query: {0}. ", new Object[]{parser.getOriginal()});
			connection.log(0, LogCategory.CACHE, "Cache failed: {0}.", new Object[]{StringUtils3.getExceptionMessage(ex)});
			throw SqlErrorFactory.passThrough(ex);
		}
	}

	/**
	 * Returns at once when the table does not exist; otherwise builds and runs a nested CACHE
	 * SCHEMA ONLY statement on the same connection and closes its result and statement.
	 */
	private void cacheSchema(IDataAccess access, SqlTable t) throws Exception {
		if (!TableSqlHelper.tableExists(access, t)) {
			return;
		}
		IResultSet rs = null;
		BaseStatement2 s = null;
		String query = "CACHE SCHEMA ONLY SELECT * FROM [" + t.getName() + "]";
		try {
			SqlStatementFactory factory = new SqlStatementFactory();
			s = factory.createStatement(connection, 1, query);
			rs = s.execute((QueryParameterCollection) null);
			rs.close();
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (s != null) {
				s.close();
			}
		}
	}
}
