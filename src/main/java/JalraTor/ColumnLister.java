/*
 * Contract for producing the column list of a SQL statement from the given data metadata.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlStatement;

public interface ColumnLister
{
    SqlCollection<SqlColumn> listColumns(IDataMetadata metadata, SqlStatement from)
        throws Exception;
}
