/*
 * Matches two columns for a join when TableNameMatcher accepts their tables and either column's
 * name equals the other's alias, ignoring case.
 */
package JalraTor;

import cdata.sql.SqlColumn;

final class ColumnJoinMatcher implements ColumnComparator {
	
	private TableNameMatcher columnMatcher = new TableNameMatcher();
	
	ColumnJoinMatcher() {
	}
	
	@Override
	public boolean matches(SqlColumn column1, SqlColumn column2) {
		
		//Different tables - no match at all
		if(!columnMatcher.matches(column1.getTable(), column2.getTable()))
			return false;
		
		boolean columnMachesAlias = StringUtils3.equalsIgnoreCase(column1.getColumnName(), column2.getAlias());
		boolean retColumnMachesAlias = StringUtils3.equalsIgnoreCase(column2.getColumnName(), column1.getAlias());
				
		// Columns that merely share a name do not match here; a match must go through an alias.
		return columnMachesAlias || retColumnMachesAlias; 
	}
}
