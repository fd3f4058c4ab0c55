package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.SqlTable;

/**
 * Writes the rows of a result set into a table of the data store.
 */
public interface AlterHelper {
    BatchResult writeResultSet(IResultSet resultSet, SqlTable table, WriteOptions options) throws Exception;
}
