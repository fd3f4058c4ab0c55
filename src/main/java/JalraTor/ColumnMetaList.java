/*
 * Adds checks for whether a cached column carries a reference, looking the column up by position
 * or by name. A null reference and an empty string both count as having none.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

public class ColumnMetaList extends CachedColumns {
    public ColumnMetaList(ColumnInfo[] columns) {
        super(columns);
    }

    /**
     * Reports whether the column has a non-empty reference value.
     */
    public boolean hasReferenceAt(int index) throws ConnectorException {
        ColumnInfo column = getColumn(index);
        return !StringUtils3.isNullOrEmpty(column.getReference());
    }

    public boolean hasReferenceNamed(String name) throws ConnectorException {
        ColumnInfo column = getColumn(name);
        return !StringUtils3.isNullOrEmpty(column.getReference());
    }
}
