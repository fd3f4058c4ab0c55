/*
 * Contract for applying SQL criteria using a table's column metadata.
 */
package JalraTor;

import cdata.sql.SqlCriteria;

public interface CriteriaHandler {

    void apply(ColumnMetaInfoReader tableMetadata, SqlCriteria criteria) throws Exception;

}
