/*
 * Callback that fills a SqlTable using column metadata from a ColumnMetaInfoReader.
 */
package JalraTor;

import cdata.sql.SqlTable;

public interface RowVisitor {

    void populate(ColumnMetaInfoReader metaInfo, SqlTable table) throws Exception;

}
