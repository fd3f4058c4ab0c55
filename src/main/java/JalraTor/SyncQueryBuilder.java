/*
 * Builds a SQL Server change-tracking query that reads CHANGETABLE(CHANGES ...) from the table's
 * minimum valid version and left-joins the table on its key columns. Each row returns the change
 * version, a deleted flag and every column.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

class SyncQueryBuilder extends ChangeTrackingSupport {
	
	public SyncQueryBuilder(JdbcDataAccess dataAccess) {
		super(dataAccess);
	}
	
	@Override
	protected String buildSyncQuery(ChangeTrackingSupport.TableInfo2 tableInfo, ColumnInfo[] columnInfos) {
		
		StringBuilder preds = new StringBuilder();
		
		StringBuilder query = new StringBuilder();
		
		// The change version becomes _cdatasync_checkcolumn, and a 'D' operation becomes a 1 bit
		// in _cdatasync_deleted.
		query.append("SELECT [B].[SYS_CHANGE_VERSION] AS ").append("_cdatasync_checkcolumn").append(", ");
		query.append("CAST ((CASE [B].[SYS_CHANGE_OPERATION] WHEN 'D' THEN 1 ELSE 0 END) AS BIT) AS ").append("_cdatasync_deleted").append(", ");
		
		for (int i=0; i < columnInfos.length; i++) {
			// Key values come from the change table [B] because a deleted row has no match in [A];
			// the other columns come from [A] and are NULL for deleted rows.
			if (columnInfos[i].getIsKey()) {
				
				query.append("[B].[").append(columnInfos[i].getColumnName()).append("], ");
				
				if (preds.length() > 0) {
					preds.append(" AND ");
				}
				preds.append("[A].[").append(columnInfos[i].getColumnName());
				preds.append("] = [B].[").append(columnInfos[i].getColumnName()).append("]");
				
			} else {
				query.append("[A].[").append(columnInfos[i].getColumnName()).append("], ");
			}
		}

		// Drops the trailing ", " after the last column.
		query.setLength(query.length() - 2);
		
		query.append(" FROM CHANGETABLE(CHANGES ");
		query.append(tableInfo.tableKey).append(", ").append(tableInfo.minValidVersion).append(") AS [B]");
		query.append(" LEFT OUTER JOIN ").append(tableInfo.tableKey).append(" AS [A]");
		// With key Id, other column Name, table T and version 5, this ends "[B].[Id], [A].[Name]
		// FROM CHANGETABLE(CHANGES T, 5) AS [B] LEFT OUTER JOIN T AS [A] ON [A].[Id] = [B].[Id]";
		// with no key columns, nothing follows ON.
		query.append(" ON ").append(preds);
		
		return query.toString();
		
	}
	
}
