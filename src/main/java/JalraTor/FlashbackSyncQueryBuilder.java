/*
 * Builds a flashback versions query over an archive's SCN range that returns each changed row with
 * its start SCN as a check column and a deleted flag.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * Implementation for the standard query.
 * 
 */
class FlashbackSyncQueryBuilder extends OracleFlashbackHandler {

	public FlashbackSyncQueryBuilder(JdbcDataAccess conn) {
		super(conn);
	}

	@Override
	protected String buildFlashbackSql(TableArchive archive, ColumnInfo[] columns) {
		StringBuilder queryBuilder = new StringBuilder();
		// select the flashback column.
		queryBuilder.append("SELECT ");
		queryBuilder.append("versions_startscn AS \"")
				.append("_cdatasync_checkcolumn" + "\", ");
		queryBuilder.append("CASE versions_operation when 'D' THEN 1 ELSE 0 END AS \"")
				.append("_cdatasync_deleted" + "\", ");
		// Names are wrapped in double quotes and separated by commas, so columns A and B give "A",
		// "B".
		for (int i = 0; i < columns.length; i++) {
			queryBuilder.append("\"" + columns[i].getColumnName() + "\"");
			// add a comma if there are more columns.
			if (i < columns.length - 1) {
				queryBuilder.append(", ");
			}
		}
		queryBuilder.append(" FROM ").append(archive.tableName).append(" VERSIONS BETWEEN SCN ");
		queryBuilder.append(archive.minVersion).append(" AND ").append(archive.maxVersion);
		// Rows kept are either current non-delete versions that have a transaction id, or
		// deletions, and in both cases only those whose start SCN is strictly above minVersion.
		queryBuilder.append(
				" where  ((versions_endscn IS NULL AND versions_xid IS NOT NULL AND versions_operation != 'D') or ");
		queryBuilder.append(" (versions_operation = 'D')) ");
		queryBuilder.append(" AND versions_startscn > ").append(archive.minVersion);
		return queryBuilder.toString();
	}
}
