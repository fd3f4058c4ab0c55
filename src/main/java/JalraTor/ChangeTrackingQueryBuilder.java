/*
 * Builds a SQL Server change-tracking query that joins CHANGETABLE rows to their commit times and
 * left-joins the current table rows, and runs queries through the parent class. Each result is
 * wrapped in a SyncColumnResultSet, which receives the two flags given to the constructor.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;

class ChangeTrackingQueryBuilder extends ChangeTrackingSupport implements BinlogSource
{
	private boolean includeOperation;
	private boolean includeTombstones;

	public ChangeTrackingQueryBuilder(JdbcDataAccess dao, boolean includeOperation, boolean includeTombstones)
	{
		super(dao);
		this.includeOperation = includeOperation;
		this.includeTombstones = includeTombstones;
	}

	@Override
	public IResultSet executeQuery(IDataStatement stmt, QueryParameterCollection params)
			throws Exception
	{
		IResultSet table = super.executeQuery(stmt, params);
		return new SyncColumnResultSet(table, includeOperation, includeTombstones);
	}

	@Override
	protected String buildSyncQuery(TableInfo2 table, ColumnInfo[] keys)
	{
		StringBuilder join = new StringBuilder();
		StringBuilder query = new StringBuilder();
		// The change version becomes _cdatasync_checkcolumn, the first selected column, ahead of
		// the table columns.
		query.append("SELECT [B].[SYS_CHANGE_VERSION] AS ").append("_cdatasync_checkcolumn").append(", ");
		for (int i=0;i<keys.length;++i)
		{
			// Key columns are read from the change row [B], because a deleted row has no match in
			// the left-joined [A]. Non-key columns come from [A]. Each key adds one equality, so
			// keys Id and Region give "[A].[Id] = [B].[Id] AND [A].[Region] = [B].[Region]".
			if (keys[i].getIsKey())
			{
				query.append("[B].[").append(keys[i].getColumnName()).append("], ");
				if (join.length() > 0)
					join.append(" AND ");
				join.append("[A].[").append(keys[i].getColumnName());
				join.append("] = [B].[").append(keys[i].getColumnName()).append("]");
			}
			else
			{
				query.append("[A].[").append(keys[i].getColumnName()).append("], ");
			}
		}
		// Deletes ('D') give _cdatasync_active = 0, and inserts and updates give 1.
		query.append("CAST ((CASE [B].[SYS_CHANGE_OPERATION] WHEN 'D' THEN 0 ELSE 1 END) AS BIT) AS ")
				.append("_cdatasync_active").append(", ");
		// The raw operation code is selected only when the result set is asked to expose
		// operations or tombstones.
		if (includeOperation || includeTombstones) {
			query.append("[B].[SYS_CHANGE_OPERATION] AS ").append("_cdatasync_operation").append(", ");
		}
		query.append("TODATETIMEOFFSET([B].[commit_time], 0) AS ").append("_cdatasync_start");
		query.append(" FROM (SELECT * FROM CHANGETABLE(CHANGES ");
		query.append(table.tableKey).append(", ").append(table.minValidVersion).append(") AS [C] JOIN ");
		// ROW_NUMBER keeps one commit row per commit_ts, the one with the highest xdes_id, so a
		// change is not repeated once per matching commit row.
		query.append("(SELECT commit_ts, xdes_id, commit_time, ROW_NUMBER() OVER (PARTITION BY commit_ts ORDER BY xdes_id DESC) AS RowNum FROM sys.dm_tran_commit_table) AS [D]");
		query.append("ON [C].[SYS_CHANGE_VERSION] = [D].[commit_ts] WHERE [D].RowNum = 1) AS [B]");
		query.append(" LEFT OUTER JOIN ").append(table.tableKey).append(" AS [A]");
		query.append(" ON ").append(join);
		return query.toString();
	}
}
