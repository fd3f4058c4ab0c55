package JalraTor;

import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlStatement;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Result set that uses a previously fetched {@code List&lt;ResultRow&gt;}
 * as its backing data.
 */

@SuppressWarnings("unchecked")
class CachedResultSet2 extends PageableResultSet {
    /**
     * Marks an extension-type column that is read only through its matcher.
     */
    private static final int UNSET_INDEX = -2;
    class SavedState {
        public List<ResultRow> rows;
        public ColumnMapping[] columnMappings;
    }
    class ColumnMapping {
        public int index;
        public MatchOptions matcher;
    }

    private List<ResultRow> rows;
    private ColumnMapping[] columnMappings;
    private Object nullValue;
    private boolean useTableAlias;
    private boolean useTableAliasForName;
    private boolean qualifyColumnNames;

    /**
     * Defaults: no table alias, the alias is used for the name when qualifying, and names are not
     * qualified.
     */
    public CachedResultSet2(ExtendedDataConnection conn, SqlStatement stmt, List<ResultRow> rows) {
      super(conn, stmt);
      this.rows = rows;
      this.useTableAlias = false;
      this.useTableAliasForName = true;
      this.qualifyColumnNames = false;
    }

    @Override
    public void setSchemaColumns(Hashtable<String, CachedColumns> sc) throws Exception {
        // reset column mappings
        super.setSchemaColumns(sc);
        // The mappings depend on the columns set by super, so they must be rebuilt after that
        // call.
        buildColumnMappings();
    }

    @Override
    void setSource(Object source) throws Exception {        
        // The old mappings are cleared before rebuilding, and the cursor is moved back before the
        // first row.
        rows = (List)source;
        columnMappings = null;
        buildColumnMappings();
        absolute(-1);
    }

    public void setNullValue(Object nullValue) {
        this.nullValue = nullValue;
    }

    public void setQualifyColumnNames(boolean qualifyColumnNames){
        this.qualifyColumnNames = qualifyColumnNames;
    }

    public void setUseTableAlias(boolean useTableAlias) {
        this.useTableAlias = useTableAlias;
    }
    public void setUseTableAliasForName(boolean useAlias) {
        useTableAliasForName = useAlias;
    }

    /**
     * Swaps the rows but keeps the current column mappings, so the new rows must have the same
     * column layout.
     */
    public void setRowsWithMapping(List<ResultRow> l) {
        SavedState s = new SavedState();
        s.columnMappings = columnMappings;
        s.rows = l;
        restoreState(s);
    }

    @Override
    public int rowCount() {
        return (rows == null ? 0 : rows.size());
    }
    @Override
    public Object saveState() {
        SavedState s = new SavedState();
        s.columnMappings = columnMappings;
        s.rows = rows;
        return s;
    }
    @Override
    public void restoreState(Object savedState) {
        SavedState s = (SavedState)savedState;
        columnMappings = s.columnMappings;
        rows = s.rows;
        // Fields are restored before super, so the parent works with the restored rows.
        super.restoreState(savedState);
    }
    @Override
    public boolean previous() throws Exception {
        return rows == null ? false : super.previous();
    }
    @Override
    public boolean next() throws Exception {
        return rows == null ? false : super.next();
    }
    @Override
    public void close() throws Exception {
        // With keepOpen set, close leaves the rows and mappings in place.
        if (!keepOpen) {
          columnMappings = null;
          rows = null;
          super.close();
        }
    }

    @Override
    protected String getRowValue(int columnIndex) throws Exception {
        ColumnMapping colMap = columnMappings[columnIndex];

        String rowValue = null;
        
        ResultRow resultRow = rows.get(cursorPosition);
        if(resultRow == null) { return null; }
        
        // is this a column we understand?
        if (colMap.index > -1) {
           ItemAdapter adapter = (ItemAdapter)resultRow;
           // it's possible that 'fast' rows don't know about all the columns
           Vector values = adapter.getAttributeList();
           if (colMap.index < values.size()) {
              rowValue = (String)values.get(colMap.index);
           }
        } else if (!resultRow.isStructured()) { // we couldn't get the index by ordinal - it is probably in a different position                    
            rowValue = ((ItemAdapter)resultRow).getItem().getValue(colMap.matcher, true);
        }

        // if this is a null value, return null
        if(nullValue != null) {
            if(nullValue.equals(rowValue)) {
                return null;
            }
        }

        return rowValue;
    }
    // map each returned column to an ordinal position in the rows or to a matcher
    private void buildColumnMappings() throws Exception {
        HashMap columnIndexes = null;
        // Positions come from the first row, and only when that row is indexed.
        if(rows != null && rows.size() > 0 && ((ItemAdapter)rows.get(0)).isStructured()){
            columnIndexes = ((ItemAdapter)rows.get(0)).getAttributeMap();
        }
      
        // if metadata isn't set, I have no mapping
        if (columns == null) {
            columnMappings = new ColumnMapping[0];
            return;
        }

        // create a column mapping array for all the columns we are returning
        columnMappings = new ColumnMapping[columns.size()];
        // let's map!
        for (int i0 = 0; i0 < columns.size(); i0++) {
            ColumnMapping cm = new ColumnMapping();
            columnMappings[i0] = cm;

            SqlColumnMeta oums = (columns.get(i0)).getMetadata();
            // extension type used?
            if (!StringUtils3.isNullOrEmpty(oums.ExtensionType)) {
                cm.index = UNSET_INDEX;
                cm.matcher = StringUtils3.parseAttributeName(oums.OriginalName, false);
            }
            // could the ordinal positions of the columns be acquired?
            else if (columnIndexes != null && oums.OriginalName != null) {                
                // columnIndexes only contain table column label references for qualified references
                String columnRef = (!useTableAlias && qualifyColumnNames) ? (useTableAliasForName ? oums.getInfo().getTableAlias(): oums.getInfo().getTableName()) : null;
                if(StringUtils3.isNullOrEmpty(columnRef)){ columnRef = oums.OriginalName.toLowerCase(); }else { columnRef = (columnRef + "." + (oums.OriginalName)).toLowerCase(); };
                // find the matching column in the mapping - ordinal position
                Object indexObj = null;
                // does this column exist in the cached results 
                if(columnIndexes.containsKey(columnRef)) {
                    indexObj = columnIndexes.get(columnRef);            
                }
                else if(columnIndexes.containsKey(oums.OriginalName)) {
                    indexObj = columnIndexes.get(oums.OriginalName);            
                }                
                if (indexObj != null) {
                   // set the column index from the index lookup
                   cm.index = ((Integer)indexObj).intValue();
                } else {
                   // if we found no column index, it will just blank data
                   cm.index = -1;
                }                  
            }
            // fall back to matching by name
            else {
                // Name matching: the name is qualified with the table name when requested. For
                // example, "Orders" and "Id" give "Orders.Id" before normalization.
                cm.index = -1;
                String s3 = oums.OriginalName;
                // qualify the name with the table name
                if(qualifyColumnNames) {
                    String tableName = oums.getInfo().getTableName();
                    if(tableName == null && table != null) {
                        tableName = table.getName();
                    }                                     
                    s3 = tableName + "." + s3;
                }
			
			    if(s3 != null) {
				    s3 = StringUtils3.normalizeName(s3, true);                
				    if(oums != null) {				        
				        cm.matcher = StringUtils3.parseAttributeName(s3, false);
				        // if this didn't work the name may be quoted
				        if(cm.matcher == null)
				        {		                    		  
   				            oums.OriginalName = StringUtils3.unquote(oums.OriginalName);
				            cm.matcher = StringUtils3.parseAttributeName(oums.OriginalName, false);
				        }
				    }    
				}   			   
            }
        }
    }
}
