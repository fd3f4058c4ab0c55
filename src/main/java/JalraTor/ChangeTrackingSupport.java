/*
 * Exposes SQL Server change tracking as a position-based change source, caching a per-table record
 * of the tracked object id and its valid version range. The position getters and comparePosition
 * read that range from the cache, loading it from sys.change_tracking_tables on the first request
 * for a table. executeQuery rewrites an incoming select into the sync query that the subclass
 * builds from the cached range and the selected columns, runs it, and then evicts the table's
 * record. release also evicts it, so a later call reloads current versions from the server.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;

abstract class ChangeTrackingSupport implements BinlogSource  {
	/**
	 * Cached state for one table; objectId stays -1 when the table is not listed in change
	 * tracking or the lookup failed, and both versions stay 0 when the version query returns no
	 * row.
	 */
	class TableInfo2 {
		public String tableKey;
		public int objectId;
		public long minValidVersion;
		public long currentVersion;
	}
	
	/**
	 * Searched linearly by case-insensitive key; getTableInfo adds entries, and executeQuery and
	 * release remove them.
	 */
	private ArrayList<TableInfo2> tableInfos = new ArrayList<TableInfo2>();
	private JdbcDataAccess connection;
	/**
	 * Pseudo-column whose criteria value in an incoming select carries the version to start
	 * syncing from.
	 */
	protected static final String checkColumnName = "_cdatasync_checkcolumn";
	
	public ChangeTrackingSupport(JdbcDataAccess connection) {
		this.connection = connection;
	}
	
	@Override
	public void initialize(ArrayList<Object> ids, Object schema) throws Exception {
		
	}
	
	@Override
	public String getStartPosition(String catalog, String schema, String table) throws Exception {
		TableInfo2 tableInfo = getTableInfo(catalog, schema, table);
		return StringUtils3.valueOf(tableInfo.minValidVersion);
	}
	
	@Override
	public String getEndPosition(String catalog, String schema, String table) throws Exception {
		TableInfo2 tableInfo = getTableInfo(catalog, schema, table);
		return StringUtils3.valueOf(tableInfo.currentVersion);
	}
	
	@Override
	public String getCheckColumnName(String catalog, String schema, String table) throws Exception {
		return checkColumnName;
	}
	
	@Override
	public IResultSet executeQuery(IDataStatement cmd, QueryParameterCollection params) throws Exception  {
		IResultSet rs = null;
		// Returns null instead of throwing when there is no select statement to rewrite.
		if (cmd == null || cmd.getQuery() == null || cmd.getQuery().getQuery() == null || cmd.getQuery().getQuery().getSelect() == null) {return rs;};
		
		SqlTable table = cmd.getQuery().getQuery().getSelect().getTable();
		TableInfo2 ti = this.getTableInfo(table.getCatalog(), table.getSchema(), table.getName());
		// A -1 id from a failed or empty lookup and a 0 id both reject the table.
		if (ti == null || ti.objectId <= 0) {
			throw new ConnectorException("SQLServerCT", "The feature is disabled");
		}
		
		SqlConditionNode criteria = cmd.getQuery().getQuery().getSelect().getCriteria();
		if (criteria != null) {
			// For example, WHERE _cdatasync_checkcolumn = '1500' sets the start version to 1500
			// for this run; an unparsable value keeps the cached minimum. The cached entry is
			// changed in place, which is harmless because it is evicted after the query.
			SqlValueExpression value = (SqlValueExpression)ConnectionStringParser.findCriteriaValue(criteria, checkColumnName, false);
			ti.minValidVersion = StringUtils3.parseLong(ConnectionStringParser.resolveParameter(params, value).getValueAsString(), ti.minValidVersion);
		}
		
		SqlCollection columns = cmd.getQuery().getQuery().getSelect().getColumns();
		ColumnInfo[] schema = connection.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
		// Slots line up with the select list by position; a column whose name matches nothing in
		// the server schema leaves a null slot.
		ColumnInfo[] realSchema = new ColumnInfo[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			SqlColumn column = (SqlColumn)columns.get(i);
			if (column instanceof SqlWildcardColumn) {
				if (columns.size() > 1) {
					throw new ConnectorException("SQLServerChangeTracking", "Cannot support replicating both wildcard column and general columns, table: " + table.getFullName());
				}
				
				// A wildcard is allowed only alone, and it stands for the whole server schema in
				// server order.
				realSchema = schema;
			} else {
				for (ColumnInfo ci : schema) {
					// There is no break, so if several schema columns match case-insensitively,
					// the last one wins.
					if (StringUtils3.equalsIgnoreCase(ci.getColumnName(), column.getColumnName())) {
						realSchema[i] = ci;
					}
				}
			}
		}

		String sql = buildSyncQuery(ti, realSchema);
		// The original select is discarded, and the same statement object now carries the parsed
		// sync SQL.
		cmd.setQuery(new SQLQuery(SqlParser.Parse(sql), 1));
		rs = connection.executeQuery(cmd, null, 0);
		// Eviction makes the next call re-read versions from the server instead of reusing an
		// overridden start version.
		removeTableInfo(table.getCatalog(), table.getSchema(), table.getName());
		return rs;
	}
	
	protected abstract String buildSyncQuery(TableInfo2 tableInfo, ColumnInfo[] schema);
	
	@Override
	public int comparePosition(String catalog, String schema, String table, Object schemaVersion) throws Exception {
		
		if (schemaVersion == null)
			return JdbcDataAccess.SCOPE_2;

		// With min 100 and current 200, version 150 gives SCOPE_1, 200 gives SCOPE_3, and 99, 250
		// or an unparsable value (-1) gives SCOPE_2. The second lookup hits the cache that the
		// first one filled.
		long minVersion = getTableInfo(catalog, schema, table).minValidVersion;
		long maxVersion = getTableInfo(catalog, schema, table).currentVersion;
		long version = StringUtils3.parseLong((String)schemaVersion, -1);

		if (version >= minVersion && version < maxVersion) 
		{
			return JdbcDataAccess.SCOPE_1;
		}
		else if (version == maxVersion) 
		{
			return JdbcDataAccess.SCOPE_3;
		}
		else 
		{
			return JdbcDataAccess.SCOPE_2;
		}
	}
	
	@Override
	public void release(String catalog, String schema, String table, Object schemaVersion) throws Exception {
		removeTableInfo(catalog, schema, table);
	}
	
	@Override
	public boolean supportsIncremental() {
		return false;
	}
	
	@Override
	public boolean isRestartable() {
		return false;
	}
	
	@Override
	public boolean isOrdered() {
		return false;
	}
	
	/**
	 * On a cache miss it queries the server and caches the result even if the object id lookup
	 * failed; a failed version lookup throws and caches nothing.
	 */
	private TableInfo2 getTableInfo(String catalog, String schema, String table) {
		String tableKey = buildTableKey(catalog, schema, table);
		if (tableInfos != null && tableInfos.size() > 0) {
			for (int i = 0; i < tableInfos.size(); i++) {
				if (StringUtils3.equalsIgnoreCase(tableInfos.get(i).tableKey, tableKey)) {
					return tableInfos.get(i);
				}
			}
		}

		// not found in cache list
		TableInfo2 ti = new TableInfo2();
		ti.tableKey = tableKey;
		// Lookup errors are logged rather than thrown and yield -1, so a missing or untracked
		// table still gets a cache entry.
		ti.objectId = getTableObjectId(SqlTable.createBuilder(catalog, schema, table).build());
		loadVersions(ti);
		tableInfos.add(ti);
		return ti;
	}
	
	private int getTableObjectId(SqlTable table) {
		IResultSet rs = null;
		IDataStatement cmd = null;
		int value = -1;
		try {
			StringBuilder sbSql = new StringBuilder();
			// quotes are doubled so the name stays inside the string literal
			sbSql.append("SELECT object_id FROM sys.change_tracking_tables WHERE object_id = OBJECT_ID('").append(table.getFullName().replace("'", "''")).append("')");
			SqlPassThroughStatement select = new SqlPassThroughStatement(null);
			select.setSqlText(sbSql.toString());
			SqlBuilder builder = SqlBuilder.createBuilder();
			builder.setStatement(select);
			cmd = connection.createStatement(new SQLQuery(SqlParser.Parse(builder.build()), 1));
			rs = connection.executeQuery(cmd, new QueryParameterCollection(), 0);
			if (rs.next()) {
				value = (Integer)rs.getValue(0, 4);
			}
		} catch (Exception e) {
			// Logged at level 2 and swallowed; the caller sees -1.
			connection.logMessage(StringUtils3.getErrorMessage(e), 2);
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception e) {}
			if (cmd != null) try { cmd.close(); } catch (Exception e) {}
		}
		
		return value;
	}

	@SuppressWarnings("unchecked")
	private void loadVersions(TableInfo2 ti) {
		IResultSet rs = null;
		IDataStatement cmd = null;
		try {
			QueryParameterCollection params = new QueryParameterCollection();
			// The object id is bound as parameter @p1 rather than concatenated into the SQL text.
			QueryParameter p1 = new QueryParameter("@p1", 4,  ti.objectId);
			params.add(p1);
			
			SqlCriteria criteria = new SqlCriteria(new SqlGeneralColumn("object_id"), ComparisonType.EQUAL, new SqlValueExpression("@p1"));
			SqlCollection select_columns = new SqlCollection();
			select_columns.add(new SqlGeneralColumn("min_valid_version", "MINIMUM_VERSION", null));
			// The current version comes from a function call in the same row as min_valid_version,
			// under its own alias, so one query yields both bounds.
			select_columns.add(new SqlFormulaColumn("CHANGE_TRACKING_CURRENT_VERSION", "CURRENT_VERSION", new SqlCollection<SqlExpression>()));
			SqlSelectStatement sqls = new SqlSelectStatement(null);
			sqls.setTable(SqlTable.createBuilder("", "sys", "change_tracking_tables").build());
			sqls.setColumns(select_columns);
			sqls.setCriteria(criteria);

			SqlBuilder builder = SqlBuilder.createBuilder();
			builder.setStatement(sqls);
			cmd = connection.createStatement(new SQLQuery(SqlParser.Parse(builder.build()), 1));
			rs = connection.executeQuery(cmd, params, 0);
			
			// Columns are found by alias; an index of -1 leaves that field at its prior value.
			CachedColumns meta = new CachedColumns(rs.getMetadata());
			int min_valid_version_index = meta.indexOf("MINIMUM_VERSION", null);
			int current_version_index = meta.indexOf("CURRENT_VERSION", null);
			if (rs.next()) {
				if (min_valid_version_index > -1) {
					Object v = rs.getValue(min_valid_version_index, -5);
					if (v != null) {
						ti.minValidVersion = (Long)v;
					}
				}
				
				if (current_version_index > -1) {
					Object v = rs.getValue(current_version_index, -5);
					if (v != null) {
						ti.currentVersion = (Long)v;
					}
				}
			}
			
		} catch (Exception e) {
			connection.logMessage(StringUtils3.getErrorMessage(e), 2);
			// Rethrown unchecked, so getTableInfo never adds an entry whose versions failed to
			// load.
			throw new RuntimeException(e);
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception e) {}
			if (cmd != null) try { cmd.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * For example, catalog "db", schema "dbo" and table "T" give "[db].[dbo].[T]"; a null or empty
	 * catalog gives "[dbo].[T]". Name parts are not escaped.
	 */
	private String buildTableKey(String catalog, String schema, String table) {
		StringBuilder sb = new StringBuilder();
		if (!StringUtils3.isNullOrEmpty(catalog)) {
			sb.append("[").append(catalog).append("].");
		}
		
		if (!StringUtils3.isNullOrEmpty(schema)) {
			sb.append("[").append(schema).append("].");
		}
		
		sb.append("[").append(table).append("]");
		return sb.toString();
	}
	
	private void removeTableInfo(String catalog, String schema, String table) {
		String tableKey = buildTableKey(catalog, schema, table);
		if (tableInfos != null && tableInfos.size() > 0) {
			for (int i = 0; i < tableInfos.size(); i++) {
				if (StringUtils3.equalsIgnoreCase(tableInfos.get(i).tableKey, tableKey)) {
					tableInfos.remove(i);
				}
			}
		}
	}
}
