package JalraTor;

import cdata.sql.IResultSet;

/**
 * Receives each row as it is read, and the end of the reading.
 */
interface RowListener {
	void accept(IResultSet row) throws Exception;

	void onRow(OperationContext context) throws Exception;

	void finish(boolean success) throws Exception;
}
