package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * Names the input columns that a provider adds to the last-result table of a bulk operation; a
 * provider registers it as a service of the connection.
 */
public interface BulkInfoProvider {

	ColumnInfo[] getInputColumns();
}
