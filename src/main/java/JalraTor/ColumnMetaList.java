package JalraTor;

import cdata.sql.ColumnInfo;

public class ColumnMetaList extends CachedColumns {
    public ColumnMetaList(ColumnInfo[] paramArrayOfColumnInfo) {
        super(paramArrayOfColumnInfo);
    }

    /**
     * Despite the name, this reports whether the column has a non-empty reference value.
     */
    public boolean isNullableAt(int paramInt) throws ConnectorException {
        ColumnInfo localColumnInfo = getColumn(paramInt);
        return !StringUtils3.isNullOrEmpty(localColumnInfo.getReference());
    }

    public boolean isNullableNamed(String paramString) throws ConnectorException {
        ColumnInfo localColumnInfo = getColumn(paramString);
        return !StringUtils3.isNullOrEmpty(localColumnInfo.getReference());
    }
}
