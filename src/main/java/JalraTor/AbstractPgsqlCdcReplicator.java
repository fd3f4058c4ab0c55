/*
 * Exposes the pending changes of a PostgreSQL logical replication slot as transaction-id positions
 * and a per-table change result set. getCdcInfo reads the slot's decoding plugin once into the
 * shared plugin field, then caches per table key the first and last xid found by peeking the slot,
 * which leaves the changes in place. executeQuery maps the begin xid to an lsn, gets the
 * plugin-specific change query from the subclass through buildPluginQuery, and passes the open
 * rows and a matching line parser to SyncResultSet3. release consumes changes older than the
 * retention period and evicts the table's cached ids.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * BinlogSource for PostgreSQL logical replication slots.
 *
 * Supports both test_decoding (text format) and wal2json (JSON format) plugins.
 * The plugin type is read from the slot in pg_replication_slots.
 */
abstract class AbstractPgsqlCdcReplicator implements BinlogSource
{
	/**
	 * Returned as the check column for every table, so positions are compared as transaction ids.
	 */
	public static final String XID_COLUMN = "xid";
	/**
	 * Stored as both begin and end xid when the slot holds no pending change; comparePosition
	 * tests for it.
	 */
	public static final String NO_XID = "-1";

	protected CdcSourceConfig source;
	protected String slotName;
	/**
	 * Inserted verbatim into an interval literal by purgeOldChanges.
	 */
	protected String retentionDays;

	private IDataConnection dataConnection;

	/**
	 * Null until the first getCdcInfo call reads it from pg_replication_slots; after that
	 * getCdcInfo accepts only "test_decoding" or "wal2json", in any letter case.
	 */
	protected String plugin;

	// Cache CDC info (xid start/end) per table
	// Key: "catalog.schema.table", Value: CdcInfo
	private Hashtable cdcInfoCache = new Hashtable();

	public AbstractPgsqlCdcReplicator(CdcSourceConfig source, String slot, String days, IDataConnection dataConnection)
	{
		this.source = source;
		this.slotName = slot;
		this.retentionDays = days;

		this.dataConnection = dataConnection;
	}

	@Override
	public void initialize(ArrayList<Object> tables, Object checkpoint) throws Exception
	{
		// Nothing to initialize
	}

	/**
	 * The first pending xid in the slot, or NO_XID when the slot is empty.
	 */
	@Override
	public String getStartPosition(String catalog, String schema, String tableName) throws Exception
	{
		CdcInfo cdcInfo = getCdcInfo(catalog, schema, tableName);
		return cdcInfo.beginXid;
	}

	/**
	 * The xid with the highest lsn; it stays null if the second peek finds no row after the first
	 * one did.
	 */
	@Override
	public String getEndPosition(String catalog, String schema, String tableName) throws Exception
	{
		CdcInfo cdcInfo = getCdcInfo(catalog, schema, tableName);
		return cdcInfo.endXid;
	}

	@Override
	public String getCheckColumnName(String catalog, String schema, String tableName) throws Exception
	{
		return XID_COLUMN;
	}

	@Override
	public IResultSet executeQuery(IDataStatement stmt, QueryParameterCollection params) throws Exception
	{
		// Get columns of the source table
		SqlTable tableName = stmt.getQuery().getQuery().getSelect().getTable();
		// An empty column list means the source does not know the table.
		ColumnInfo[] sourceCols = source.getColumns(tableName.getCatalog(), tableName.getSchema(), tableName.getName(), null);
		if(sourceCols == null || sourceCols.length == 0)
		{
			throw new ConnectorException("[PGSQL CDC]", "All columns can not be found in source." + tableName.getFullName());
		}

		// The first column's catalog, schema and table name rebuild the table reference, so later
		// lookups use the source's spelling rather than the query's.
		String catalog = sourceCols[0].getTableName();
		SqlTable sqlTable = SqlTable.createBuilder(sourceCols[0].getCatalogName(), sourceCols[0].getSchemaName(), catalog).build();

		CdcInfo cdcInfo = getCdcInfo(sqlTable.getCatalog(), sqlTable.getSchema(), sqlTable.getName());

		// Report target columns (based on query)
		ColumnInfo[] columns = null;
		SqlCollection columnstmp = stmt.getQuery().getQuery().getSelect().getColumns();
		if(columnstmp != null && columnstmp.size() > 0)
		{
			// A lone wildcard reports every source column; otherwise each name is matched
			// case-insensitively, and a name with no source match leaves a null entry. An empty
			// select list leaves columns null.
			if(columnstmp.size() == 1 && columnstmp.get(0) instanceof SqlWildcardColumn)
			{
				columns = sourceCols;
			}
			else
			{
				columns = new ColumnInfo[columnstmp.size()];
				for(int i = 0; i < columns.length; i++)
				{
					SqlColumn c = (SqlColumn)columnstmp.get(i);
					if(c instanceof SqlWildcardColumn)
					{
						throw new ConnectorException("[PGSQL CDC]", "Cannot support replicating both wildcard column and general columns, table: " + sqlTable.getFullName());
					}

					String cName = c.getColumnName();

					for(ColumnInfo sc : sourceCols)
					{
						if(StringUtils3.equalsIgnoreCase(sc.getColumnName(), cName))
						{
							columns[i] = sc;
							break;
						}
					}
				}
			}
		}

		// Get begin xid
		String beginXid = null;
		// A non-blank first parameter overrides the cached begin xid; for example "512" is used
		// even when the slot starts at 500.
		if(params == null || params.size() == 0 || params.get(0) == null || StringUtils3.isBlank((String)params.get(0).getOriginalValue()))
		{
			beginXid = cdcInfo.beginXid;
		}
		else
		{
			beginXid = (String)params.get(0).getOriginalValue();
		}

		if(cdcInfo.beginXid == null || stmt == null || stmt.getQuery() == null || stmt.getQuery().getQuery() == null || stmt.getQuery().getQuery().getSelect() == null)
		{
			return new SyncResultSet3(columns, sourceCols, null, null, null);
		}

		String beginLsn = null;
		IDataStatement lsnStmt = null;
		IResultSet prs = null;
		try
		{
			// A non-numeric begin xid fails here and is reported as the lsn error; NO_XID "-1"
			// parses but matches no change, leaving beginLsn null.
			long xid = Long.parseLong(beginXid.trim());
			// beginLsn becomes the lsn of the last change of that transaction still in the slot,
			// and is passed to buildPluginQuery.
			String sql = "select lsn from pg_logical_slot_peek_changes('" + slotName + "', NULL, NULL) where xid=" + xid + " order by lsn desc limit 1";
			SqlParser parser = SqlParser.Parse(sql);
			lsnStmt = source.createStatement(new SQLQuery(parser, 1));
			prs = source.executeQuery(lsnStmt, null, 8);
			if(prs.next())
			{
				beginLsn = (String)prs.getValue(0);
			}
		}
		catch(Exception ex)
		{
			throw new ConnectorException("[PGSQL CDC]", "Failed to get the log lsn, error: " + StringUtils3.getErrorMessage(ex), ex);
		}
		finally
		{
			if(prs != null)
			{
				try
				{
					prs.close();
				}
				catch(Exception e)
				{
				}
			}

			if(lsnStmt != null)
			{
				try
				{
					lsnStmt.close();
				}
				catch(Exception e)
				{
				}
			}
		}

		String cdcSql = null;
		LogicalDecodingParser cdcParser = null;
		// The parser must match the plugin's output format: line text for test_decoding, JSON for
		// wal2json.
		if(StringUtils3.equalsIgnoreCase(plugin, "test_decoding"))
		{
			cdcSql = buildPluginQuery(slotName, sqlTable, plugin, beginLsn);
			// Length of the "table <name>: " prefix of each change line
			String tablePrefix = "table " + getQualifiedName(sqlTable) + ": ";
			cdcParser = new TestDecodingParser(tablePrefix.length());
		}
		else if(StringUtils3.equalsIgnoreCase(plugin, "wal2json"))
		{
			cdcSql = buildPluginQuery(slotName, sqlTable, plugin, beginLsn);
			cdcParser = new Wal2JsonParser();
		}

		log5("Use plugin: " + plugin, 2);

		IDataStatement cdcStmt = null;
		IResultSet rs = null;
		try
		{
			SqlParser parser = SqlParser.Parse(cdcSql);
			cdcStmt = source.createStatement(new SQLQuery(parser, 1));
			// On success the statement and rows stay open inside SyncResultSet3; they are closed
			// here only on failure.
			rs = source.executeQuery(cdcStmt, null, 0);
			return new SyncResultSet3(columns, sourceCols, cdcStmt, rs, cdcParser);
		}
		catch(Exception ex)
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
				}
			}

			if(cdcStmt != null)
			{
				try
				{
					cdcStmt.close();
				}
				catch(Exception e)
				{
				}
			}

			throw new ConnectorException("[PGSQL CDC]", "Failed to execute CDC replication, error: " + StringUtils3.getErrorMessage(ex), ex);
		}
	}

	/**
	 * beginLsn may be null when no change of the begin transaction was found.
	 */
	protected abstract String buildPluginQuery(String slotName, SqlTable table,String plugin, String beginLsn) throws Exception;

	/**
	 * The purge runs before eviction, so an exception from its change query leaves the cache entry
	 * in place.
	 */
	@Override
	public void release(String catalog, String schema, String tableName, Object checkpoint) throws Exception
	{
		// Consume the changes older than the retention period
		purgeOldChanges();

		// Remove CDC info from cache
		String key = buildCacheKey(catalog, schema, tableName);
		if(cdcInfoCache.containsKey(key))
		{
			cdcInfoCache.remove(key);
		}
	}

	@Override
	public boolean supportsIncremental()
	{
		return true;
	}

	@Override
	public boolean isRestartable()
	{
		return true;
	}

	@Override
	public boolean isOrdered()
	{
		return false;
	}

	@Override
	public int comparePosition(String catalog, String schema, String tableName, Object checkpoint) throws Exception
	{
		// Trace: a null checkpoint gives SCOPE_2, an empty slot SCOPE_3, a NO_XID checkpoint
		// SCOPE_1; otherwise current 105 against checkpoint 100 is a gap of 5 and gives SCOPE_2,
		// while 101 against 100 gives SCOPE_1.
		if(checkpoint == null)
		{
			return JdbcDataAccess.SCOPE_2;
		}

		String nowXid = getStartPosition(catalog, schema, tableName);
		if(nowXid.equals(NO_XID))
		{
			return JdbcDataAccess.SCOPE_3;
		}

		String oldXid = (String)checkpoint;
		if(oldXid.equals(NO_XID))
		{
			return JdbcDataAccess.SCOPE_1;
		}

		long xidDiff = StringUtils.parseNumber(nowXid, 0) - StringUtils.parseNumber(oldXid, 0);
		if(xidDiff > 1)
		{
			return JdbcDataAccess.SCOPE_2;
		}

		return JdbcDataAccess.SCOPE_1;
	}

	///////////////////////////////////////////////////////////////////////////////
	// Utility Methods
	///////////////////////////////////////////////////////////////////////////////

	protected String getQualifiedName(SqlTable table) throws Exception
	{
		// The catalog is dropped, so the source formats only schema and table.
		String name = table.getName();
		SqlTable tmptable = SqlTable.createBuilder(null, table.getSchema(), name).build();
		return source.buildTableName(tmptable);
	}

	/**
	 * Both xids come from every pending change in the slot, not only this table's, and each key is
	 * queried once until release evicts it.
	 */
	public CdcInfo getCdcInfo(String catalog, String schema, String tableName) throws Exception
	{
		IResultSet rs = null;
		IDataStatement stmt = null;

		if(StringUtils3.isBlank(slotName))
		{
			throw new ConnectorException("[PGSQL CDC]", "The 'LogicalReplicationSlot' property cannot be empty");
		}

		// Fetched only while null, so one lookup serves every table; a missing slot row leaves it
		// null and fails the blank check below.
		if(plugin == null)
		{
			try
			{
				String sql = "select plugin from pg_replication_slots where slot_name = '" + slotName + "'";
				SqlParser parser = SqlParser.Parse(sql);
				stmt = source.createStatement(new SQLQuery(parser, 1));
				rs = source.executeQuery(stmt, null, 8);
				if(rs.next())
				{
					plugin = (String)rs.getValue(0);
				}
			}
			catch(Exception ex)
			{
				throw new ConnectorException("[PGSQL CDC]", "Failed to get the plugin, error: " + StringUtils3.getErrorMessage(ex), ex);
			}
			finally
			{
				if(rs != null)
				{
					try
					{
						rs.close();
					}
					catch(Exception e)
					{
					}
				}

				if(stmt != null)
				{
					try
					{
						stmt.close();
					}
					catch(Exception e)
					{
					}
				}
			}
		}

		if(StringUtils3.isBlank(plugin))
		{
			throw new ConnectorException("[PGSQL CDC]", "The decoding plugin of slot cannot be empty");
		}

		if(!StringUtils3.equalsIgnoreCase(plugin, "test_decoding") && !StringUtils3.equalsIgnoreCase(plugin, "wal2json"))
		{
			throw new ConnectorException("[PGSQL CDC]", "Unsupported decoding plugin: " + plugin);
		}

		String key = buildCacheKey(catalog, schema, tableName);
		if(!cdcInfoCache.containsKey(key))
		{
			CdcInfo cdcInfo = new CdcInfo();
			cdcInfo.catalog = schema;
			cdcInfo.tableName = tableName;
			try
			{
				String sql = "select xid from pg_logical_slot_peek_changes('" + slotName + "', NULL, NULL) limit 1";
				SqlParser parser = SqlParser.Parse(sql);
				stmt = source.createStatement(new SQLQuery(parser, 1));
				rs = source.executeQuery(stmt, null, 8);
				if(rs.next())
				{
					cdcInfo.beginXid =(String)rs.getValue(0);
				}
			}
			catch(Exception ex)
			{
				throw new ConnectorException("[PGSQL CDC]", "Failed to get the CDC info, error: " + StringUtils3.getErrorMessage(ex), ex);
			}
			finally
			{
				if(rs != null)
				{
					try
					{
						rs.close();
					}
					catch(Exception e)
					{
					}
				}

				if(stmt != null)
				{
					try
					{
						stmt.close();
					}
					catch(Exception e)
					{
					}
				}
			}

			try
			{
				// An empty slot stores NO_XID at both ends instead of null, so later equals checks
				// on the start position do not fail.
				if(!StringUtils3.isBlank(cdcInfo.beginXid))
				{
					String sql = "select xid from pg_logical_slot_peek_changes('" + slotName + "', NULL, NULL) order by lsn desc limit 1";
					SqlParser parser = SqlParser.Parse(sql);
					stmt = source.createStatement(new SQLQuery(parser, 1));
					rs = source.executeQuery(stmt, null, 8);
					if(rs.next())
					{
						cdcInfo.endXid =(String)rs.getValue(0);
					}
				}
				else
				{
					cdcInfo.beginXid = NO_XID;
					cdcInfo.endXid = cdcInfo.beginXid;
				}
			}
			catch(Exception ex)
			{
				throw new ConnectorException("[PGSQL CDC]", "Failed to get the CDC info, error: " + StringUtils3.getErrorMessage(ex), ex);
			}
			finally
			{
				if(rs != null)
				{
					try
					{
						rs.close();
					}
					catch(Exception e)
					{
					}
				}

				if(stmt != null)
				{
					try
					{
						stmt.close();
					}
					catch(Exception e)
					{
					}
				}
			}

			log5("Query CDC information completed. Begin xid: " + cdcInfo.beginXid + ", End xid: " + cdcInfo.endXid, 5);

			cdcInfoCache.put(key, cdcInfo);
		}
		return (CdcInfo)cdcInfoCache.get(key);
	}

	/**
	 * Lowercases and dot-joins the parts, skipping a blank catalog or schema: ("Sales", "",
	 * "Orders") gives "sales.orders". tableName must not be null.
	 */
	private String buildCacheKey(String catalog, String schema, String tableName)
	{
		StringBuilder sb = new StringBuilder();
		if(!StringUtils3.isBlank(catalog))
		{
			sb.append(catalog.toLowerCase());
			sb.append(".");
		}

		if(!StringUtils3.isBlank(schema))
		{
			sb.append(schema.toLowerCase());
			sb.append(".");
		}

		sb.append(tableName.toLowerCase());

		return sb.toString();
	}

	/**
	 * Computes the cutoff time on the server, peeks all changes in lsn order to find the last lsn
	 * at or before it, then calls pg_logical_slot_get_changes up to that lsn, which consumes them.
	 * Cutoff and consume failures are only logged; a failure of the peek step throws.
	 */
	private void purgeOldChanges() throws Exception
	{
		// The cutoff is now minus retentionDays days, cut to its first "yyyy-mm-dd hh:mm:ss" match
		// so it compares as text with the parsed commit stamps.
		String sql = "SELECT substring((CURRENT_TIMESTAMP + INTERVAL '-" + retentionDays +  " day ')::varchar, '\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}') as RETENTION_TIMESTAMP";

		IDataStatement stmt = null;
		IResultSet rs = null;

		String olddayStamp = null;
		try
		{
			SqlParser parser = SqlParser.Parse(sql);
			stmt = source.createStatement(new SQLQuery(parser, 1));
			rs = source.executeQuery(stmt, null, 8);
			rs.next();
			olddayStamp = (String)rs.getValue(0);
		}
		catch(Exception ex)
		{
			log5("Failed to consume slot changes, error: " + StringUtils3.getErrorMessage(ex), 2);
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
			}
			if(stmt != null)
			{
				stmt.close();
			}
		}

		String lsn = null;
		String cSql = null;
		try
		{
			// For test_decoding only COMMIT rows are read, since their text carries the timestamp;
			// every wal2json row has a "timestamp" field.
			if(StringUtils3.equalsIgnoreCase(plugin, "test_decoding"))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("SET quote_all_identifiers TO ON;");
				sb.append(" SELECT lsn, data");
				sb.append(" FROM pg_logical_slot_peek_changes ('" + slotName + "', NULL, NULL, 'include-timestamp', 'true')");
				sb.append(" WHERE data Like 'COMMIT%'");
				sb.append(" ORDER BY lsn");
				cSql = sb.toString();
			}
			else if(StringUtils3.equalsIgnoreCase(plugin, "wal2json"))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT lsn, data" );
				sb.append(" FROM pg_logical_slot_peek_changes('" + slotName + "', NULL, NULL, 'include-timestamp', 'true')");
				sb.append(" ORDER BY lsn");
				cSql = sb.toString();
			}

			SqlParser parser = SqlParser.Parse(cSql);
			stmt = source.createStatement(new SQLQuery(parser, 1));
			rs = source.executeQuery(stmt, null, 0);

			lsn = findLsnBefore(rs, olddayStamp);
		}
		catch(Exception ex)
		{
			throw new ConnectorException("[PGSQL CDC]", "Failed to query changes older than 5 days, error: " + StringUtils3.getErrorMessage(ex), ex);
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
				}
			}
		}

		if(lsn == null)
		{
			return;
		}

		try
		{
			String nSql = "select lsn from pg_logical_slot_get_changes('" + slotName + "', '" + lsn  + "', NULL) order by lsn desc limit 1";
			SqlParser parser = SqlParser.Parse(nSql);
			stmt = source.createStatement(new SQLQuery(parser, 1));
			rs = source.executeQuery(stmt, null, 8);
			if(rs.next())
			{
				String consumedLsn = (String)rs.getValue(0);
			}
		}
		catch(Exception ex)
		{
			log5("Failed to consume slot changes, error: " + StringUtils3.getErrorMessage(ex), 2);
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Returns the highest lsn whose stamp is not later than the cutoff, or null when there are no
	 * rows or the first is already newer; because rows come in lsn order, the first newer stamp
	 * ends the scan.
	 */
	private String findLsnBefore(IResultSet rs, String olddayStamp) throws Exception
	{
		String lastLsn = null;
		String commitStamp = "";
		while (rs.next())
		{
			String lsn = (String)rs.getValue(0);

			String data = (String)rs.getValue(1);
			if(StringUtils3.equalsIgnoreCase(plugin, "test_decoding"))
			{
				// Takes the text after the first "at " up to, but not including, the final
				// character.
				commitStamp = data.substring(data.indexOf("at ") + 3, data.length() - 1);
			}
			else if(StringUtils3.equalsIgnoreCase(plugin, "wal2json"))
			{
				String key = "\"timestamp\":\"";
				int pos = data.indexOf(key) + key.length();
				commitStamp = data.substring(pos, data.indexOf("\"", pos));
			}

			// A text comparison, so both stamps need the same layout; an equal stamp still counts
			// as old.
			if(commitStamp.compareTo(olddayStamp) > 0)
			{
				break;
			}

			if(isLsnBefore(lastLsn, lsn))
			{
				lastLsn = lsn;
			}
		}
		return lastLsn;
	}

	/**
	 * A blank lsn1 gives true and a blank lsn2 false; otherwise the slash is removed and both
	 * parse as hex: "0/1A" is 26 and "0/20" is 32, so "0/1A" is before "0/20".
	 */
	private boolean isLsnBefore(String lsn1, String lsn2)
	{
		if(StringUtils3.isBlank(lsn1))
		{
			return true;
		}

		if(StringUtils3.isBlank(lsn2))
		{
			return false;
		}

		long parsedLsn1 = Long.parseLong(lsn1.replace("/", ""),16);
		long parsedLsn2 = Long.parseLong(lsn2.replace("/", ""),16);
		return parsedLsn1 < parsedLsn2;
	}

	/**
	 * Drops the message when there is no connection or logger.
	 */
	public void log5(String s, int level)
	{
		if(dataConnection != null && dataConnection.getLogger() != null)
		{
			dataConnection.getLogger().log(level, LogCategory.CDC.withCode("[PGSQL CDC]"), s);
		}
	}
}
