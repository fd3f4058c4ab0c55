/*
 * Scans a SQL statement through the SqlModifier hooks and records whether it reads a cache or temp
 * table or calls a known aggregation; isUnmodified is true only when neither was seen. A matching
 * table or column is returned as it is, while every other one goes on to the base class.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

class CacheTableModifier extends SqlModifier {

	private boolean cacheTableFound = false;
	private boolean aggregateFound = false;
	
	public boolean isUnmodified() {
		return !(cacheTableFound || aggregateFound);
	}

    @Override
    protected SqlTable modifyTable(SqlTable table) throws Exception {
    	// Nested query and join tables are not checked by name here and go straight to the base
    	// class.
    	if(table != null && ! table.isNestedQueryTable() && !table.isNestedJoinTable()){
            String name = table.getName();
            if(SqlUtilities.isCacheTable(name) || SqlUtilities.isTempTable(name)){
            	cacheTableFound = true;
            	return table;
            }
    	}
		return super.modifyTable(table);

    }
	

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {

        if(column instanceof SqlFormulaColumn){
        	if(SqlUtilities.isKnownAggragation(((SqlFormulaColumn)column).getColumnName())){
		      	aggregateFound = true;
		      	return column;
        	}
        }
		return super.modifyColumn(column);
    }

}
