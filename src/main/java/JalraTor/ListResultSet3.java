/*
 * Forward-only cursor over a list of rows. The constructor records the row count and takes a
 * column-name-to-index map from the first row. That map supplies both the column names and the
 * findColumn lookups. next advances an index and caches the current row, and the value accessors
 * read that cached row at position 0.
 */
package JalraTor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A result set backed by a <code>List</code> of <code>ResultRow</code>.<br/>
 * Supports forward reading with <code>next()</code> only.
 */
final class ListResultSet3<T extends List<ResultRow>> extends AbstractCursor{

    private T rows;
    private HashMap columnIndexMap;
    private int rowIndex = -1;
    private ResultRow currentRow;
    private int rowCount;
    private String[] columnNames;

    public ListResultSet3(T rows) throws Exception {
        this.rows = rows;        
        // For a null or empty list the count is 0 and the map stays null, so buildColumnNames
        // returns an empty array and findColumn returns -1.
        int i = (this.rows != null && this.rows.size() > 0) ? this.rows.size() : 0; 
        ResultRow row = (this.rows != null && this.rows.size() > 0) ? getRow(0): null;
        rowCount = i;
        columnIndexMap = (row != null) ? row.getAttributeMap(): null;
        columnNames = buildColumnNames(columnIndexMap);        
    }
    /**
     * Returns the column number of the column with the supplied <code>name</code>.
     */
    @Override
    public int findColumn(String name) {
        if(columnIndexMap == null) { return -1; }
        if(columnIndexMap.containsKey(name)){
            return ((Integer)columnIndexMap.get(name)).intValue();
        }else{
            // Only the lookup name is lower-cased, not the keys; e.g. "Name" misses, then "name"
            // is tried and hits if the key is stored in lower case.
            name = name.toLowerCase();
            if(columnIndexMap.containsKey(name)){
                return ((Integer)columnIndexMap.get(name)).intValue();                
            }else{
                return -1;
            }
        }        
    }
    @Override
    public boolean next() {
        // rowIndex starts at -1, so the first call moves to row 0.
        rowIndex++;        
        if (rowIndex < (rowCount)) {
            currentRow = getRow(rowIndex);
            return true;
        }
        return false;
    }
    @Override
    public String[] getColumnNames() {
        return this.columnNames;
    }
    @Override
    public String[] getColumnTypes() {
        //Currently unsupported for types
        return null;
    }
    @Override
    public int getRowCount() throws ConnectorException {    	
        return rowCount;
    }
    @Override
    public boolean isNullAt(int columnIndex) throws ConnectorException {
        // Before the first next, currentRow is null, so every column reads as null.
        return currentRow == null || currentRow.getValueAt(0, columnIndex) == null;
    }  
    @Override
    public String getValueAt(int columnIndex) throws ConnectorException {
        if(currentRow != null) {
            String value = currentRow.getValueAt(0, columnIndex);
            // The marker value Constants2.NULL_VALUE is reported as a real null.
            return (Constants2.NULL_VALUE.equals(value) ? null: value);
        } else {
            return null;
        }
    }  
    @Override
    public int readBytes(int columnIndex, byte[] bytes, 
                         int offset, int maxLen) throws ConnectorException {
        throw ErrorFactory4.create("", "Not Implemented.", new Object[0]);
    }
    private ResultRow getRow(int i) {
        return rows.get(i);
    }
    @Override
    public void close() throws ConnectorException {
        rows = null;                
    }
    private String[] buildColumnNames(HashMap columnIndexMap) {
        if(columnIndexMap != null) {
            Iterator i = columnIndexMap.keySet().iterator();
            // Names follow the HashMap key iteration order, not the ordinal order of the mapped
            // indexes.
            String []columnNames = new String[columnIndexMap.keySet().size()];
            int j = 0;
            while(i.hasNext()) {
                String name = (String)i.next(); 
                columnNames[j++] = name;
            }            
            return columnNames;
        } 
        return new String[]{};
    }       	
}
