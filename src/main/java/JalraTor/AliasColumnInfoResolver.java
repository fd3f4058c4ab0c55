package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;

// Resolves column metadata from the cached column lists of the tables in a statement.
class AliasColumnInfoResolver extends SqlEvalContext  
{
	private String defaultTableName;
	private Hashtable<String,CachedColumns> tableMetadata;	

	/***
	 * Columns without a table of their own are looked up in the main table.
	 * @param conn
	 * @param statement
	 * @param mainTable
	 * @param tableMetadata
	 */
	 public AliasColumnInfoResolver(
			 ExtendedDataConnection conn,
			 SqlStatement statement,
			 SqlTable mainTable,
			 Hashtable<String,CachedColumns> tableMetadata)
	 {
		super(conn,statement,null);		 	 	 
		
		// Table names are lowercased so lookups ignore case; the keys in tableMetadata must be
		// lowercase as well.
		defaultTableName = (mainTable!=null) ? mainTable.getValidName().toLowerCase() : null; 
		
		this.tableMetadata = tableMetadata;
	 }

	 // Returns null when the table or column is not found.
    @Override
    public ColumnInfo getMetadata(SqlColumn node) throws Exception {
        
    	String tableKey = defaultTableName;
    	
    	SqlTable table  = node.getTable();
    	
    	// An explicit table on the column takes priority over the main table.
    	if(table!=null)
    		tableKey = table.getValidName().toLowerCase();
    	
   	 
    	if(!StringUtils3.isNullOrEmpty(tableKey) && tableMetadata.containsKey(tableKey)){
    		
    		CachedColumns tableCols = tableMetadata.get(tableKey);
    		
    		int foundRow = -1;
    		// An aliased column is matched only by alias, and an unaliased one only by column
    		// name. An alias never falls back to a name match.
    		if(node.hasAlias()){ // the selected column has an alias, so check alias names in the metadata
    			foundRow = tableCols.indexOf(null, node.getAlias());
    		}else{
    			// the selected column has no alias. search by column name.
    			foundRow = tableCols.indexOf(node.getColumnName(), null);
    		}
    		
    		if(foundRow>-1) return tableCols.getColumn(foundRow);
    		
    	}

    	return null;
    }
}
