package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;

/**
 * A column that passes through from the base result: its value is read natively from the base
 * row, and it is reported with its own metadata at the output position.
 */
class ResultColumnAdapter implements ColumnProvider {
    private ColumnInfo baseColumn;
    private int ordinal;
    private int baseIndex = -1;

    public ResultColumnAdapter(ColumnInfo baseColumn, int ordinal) {
        this.baseColumn = baseColumn;
        this.ordinal = ordinal;
    }

    @Override
    public boolean hasNativeValue() {
        return true;
    }

    @Override
    public Object readValue(IResultSet results, int dataType) throws Exception {
        return results.getValue(findBaseIndex(results), dataType);
    }

    @Override
    public String readString(IResultSet results) throws Exception {
        Object value = results.getValue(findBaseIndex(results));
        return value == null ? null : value.toString();
    }

    @Override
    public ColumnInfo getColumnInfo() throws Exception {
        return ColumnInfo.createFrom(baseColumn, ordinal);
    }

    /**
     * The position of the base column in the base result, found once: the same column object,
     * else the first column of the same name.
     */
    private int findBaseIndex(IResultSet results) throws Exception {
        if (baseIndex < 0) {
            ColumnInfo[] columns = results.getMetadata();
            for (int i = 0; i < columns.length && baseIndex < 0; i++) {
                if (columns[i] == baseColumn) {
                    baseIndex = i;
                }
            }
            for (int i = 0; i < columns.length && baseIndex < 0; i++) {
                if (StringUtils3.stringEquals(columns[i].getColumnName(), baseColumn.getColumnName())) {
                    baseIndex = i;
                }
            }
            if (baseIndex < 0) {
                throw new ConnectorException("[TableValuedFunction]", "Column not found in the base result: " + baseColumn.getColumnName());
            }
        }
        return baseIndex;
    }
}
