/*
 * Wraps ResultRow column descriptions in an AbstractColumnList. Lookups by index or name read each
 * row's NAME or VALUE attribute, while compare and the base-class name hook both use the separate
 * ColumnName attribute.
 */
package JalraTor;

/**
 *   Column list that orders its rows by their ColumnName value.
 */

 public class ColumnNameComparator extends AbstractColumnList {
    public ColumnNameComparator(ResultRow[] columns) {
        super(columns);
    }
    
    public String getColumnName(int colNum) throws ConnectorException {
        ResultRow column = (ResultRow)getAt(colNum);

        // Reads NAME, not the ColumnName attribute that ordering uses, so the two can differ for
        // the same row.
        return (column.getAttribute("NAME"));
    }

    public String getColumnNameByKey(String colName) throws ConnectorException {
        ResultRow column = (ResultRow)getByName(colName);

        return (column.getAttribute("NAME"));
    }

    public String getColumnValue(int colNum) throws ConnectorException {
        ResultRow column = (ResultRow)getAt(colNum);

        return (column.getAttribute("VALUE"));
    }

    public String getColumnValueByKey(String colName) throws ConnectorException {
        ResultRow column = (ResultRow)getByName(colName);

        return (column.getAttribute("VALUE"));
    }
    
    
    /**
     * Returns 0 when either row is null, so a null row compares equal to anything. Otherwise the
     * first non-zero string comparison over comparerColumns decides; a ConnectorException leaves
     * ret at its last value, which is 0 with the single column.
     */
    public int compareRows(ResultRow colDesc1, ResultRow colDesc2) {
        if (colDesc1 == null || colDesc2 == null) {
            return 0;
        }
        
        String[] comparerColumns = new String[] { "ColumnName" };
        int ret = 0;
        try {
            for (int i=0; i<comparerColumns.length; i++) {
                ret = colDesc1.getAttribute(comparerColumns[i]).compareTo(colDesc2.getAttribute(comparerColumns[i]));
                if (ret != 0) {
                    break;
                }
            }
        } catch (ConnectorException ex) {}
        
        return ret;        
    }
    
    protected String columnNameOf(ResultRow colDesc) {
        try {
            return colDesc.getAttribute("ColumnName");
        } catch (ConnectorException ex) {
            // A failed attribute read gives the empty string instead of an exception.
            return "";
        }
    }

    @Override
    protected String getColumnName(Object obj) {
        return columnNameOf((ResultRow) obj);
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareRows((ResultRow) obj1, (ResultRow) obj2);
    }
}
