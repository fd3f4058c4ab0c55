/*
 * Builds a result set with one row per entry of CharsetInfo.COLLATIONS, giving its collation name,
 * character set, id, default and compiled flags and sort length. The column metadata from the
 * constructor and the base class nullValue are handed to ListResultSet2 together with the rows.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;

import java.util.ArrayList;

final class CollationResultSet extends ColumnMetaDataBase {
    public CollationResultSet(ColumnInfo[] params) {
        super(null, params);
    }

    @Override
    public IResultSet getResultSet() throws Exception {
        ArrayList resultSet = new ArrayList();
        for (int i = 0; i < CharsetInfo.COLLATIONS.length; i++) {
            CharsetInfo charsetInfo = CharsetInfo.COLLATIONS[i];
            ResultRow resultRow = RowBufferFactory.create();
            resultRow.putAttribute("COLLATION_NAME", charsetInfo.getCollationName());
            resultRow.putAttribute("CHARACTER_SET_NAME", charsetInfo.getCharsetName());
            // The numeric id is converted to its decimal text by string concatenation before being
            // stored.
            resultRow.putAttribute("ID", charsetInfo.getId() + "");
            // Boolean flags are written as the words YES or NO rather than true or false.
            resultRow.putAttribute("IS_DEFAULT", charsetInfo.isDefault() ? "YES" : "NO");
            resultRow.putAttribute("IS_COMPILED", charsetInfo.isCompiled() ? "YES" : "NO");
            resultRow.putAttribute("SORTLEN", charsetInfo.getSortLength() + "");
            resultSet.add(resultRow);
        }
        // Rows keep the order of CharsetInfo.COLLATIONS, and an empty table yields a result set
        // with no rows.
        return new ListResultSet2(columns, resultSet, nullValue);
    }
}
