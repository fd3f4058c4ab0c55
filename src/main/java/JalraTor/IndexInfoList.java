package JalraTor;

import cdata.sql.IndexInfo;

/**
 * Typed view over a column list whose items are IndexInfo. Lookups by name go through itemNamed.
 */
public class IndexInfoList extends AbstractColumnList
{
	public IndexInfoList(IndexInfo[] items)
	{
		super(items);
	}
	
	public IndexInfoList(IndexInfo item)
	{
		super(item);
	}
	
	public IndexInfoList()
	{
		super(new IndexInfo[0]);
	}
	
	public IndexInfo getInfo(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) itemAt(idx));
	}
	
	public IndexInfo getInfo(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) itemNamed(colName));
	}

	public String getCatalogName(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) itemAt(idx)).getCatalogName();
	}
	
	public String getCatalogName(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) itemNamed(colName)).getCatalogName();
	}
	
	public String getSchemaName(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) itemAt(idx)).getSchemaName();
	}

	public String getSchemaName(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) itemNamed(colName)).getSchemaName();
	}
	
	public String getTableName(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) itemAt(idx)).getTableName();	
	}

	public String getTableName(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) itemNamed(colName)).getTableName();
	}

	public String getColumnName(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) itemAt(idx)).getColumnName();	
	}
	
	public String getColumnName(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) itemNamed(colName)).getColumnName();
	}
	
	public String getIndexName(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) itemAt(idx)).getIndexName();	
	}
	
	public String getIndexName(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) itemNamed(colName)).getIndexName();
	}
	
	public int getType(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) itemAt(idx)).getType();	
	}

	
	public int getType(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) itemNamed(colName)).getType(); 
	}
	
	public String getSortOrder(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) itemAt(idx)).getSortOrder();	
	}
	
	public String getSortOrder(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) itemNamed(colName)).getSortOrder();
	}

	public boolean isUnique(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) itemAt(idx)).getIsUnique();
	}
	
	public boolean isUnique(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) itemNamed(colName)).getIsUnique();
	}
	
	public boolean isPrimary(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) itemAt(idx)).getIsprimary();
	}
	
	public boolean isPrimary(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) itemNamed(colName)).getIsprimary();
	}
	
	public int getOrdinal(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) itemAt(idx)).getOrdinal();
	}
	
	public int getOrdinal(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) itemNamed(colName)).getOrdinal();
	}
	
    public IndexInfo[] getInfos()
       		throws Exception {
       	return (IndexInfo[]) items.toArray(new IndexInfo[items.size()]);
    }
    
    /**
     * Finds the first item whose catalog, schema, table and column names match. Index name and
     * other fields are ignored. Returns -1 when there is no match, and items that throw while
     * being read are skipped.
     */
    public int indexOf(String catalogName, String schemaName, String tableName, String columnName) {
    	IndexInfo curInfo;
    	IndexInfo myInfo = new IndexInfo(catalogName, schemaName, tableName, null, columnName, false, false, -1, "A", -1, null);
    	int i = 0;
    	int cnt = count();
    	
    	while (i < cnt) {
    		try {
    			curInfo = getInfo(i);
    			if (compareInfos(myInfo, curInfo) == 0) {
    				return i;
    			}
    		} catch (Exception ex) {
    		}
    		i = i + 1;
    	}
    	
    	return -1;
    }
    
    /**
     * Compares by catalog, then schema, then table, then column name. A null info sorts before a
     * non-null one, and two nulls are equal.
     */
    public int compareInfos(IndexInfo one, IndexInfo two) {
    	int val = 0;
    	if (one != null) {
    		if (two != null) {
    			if ((val = compareNames(one.getCatalogName(), two.getCatalogName())) != 0)
    				return val;
       			if ((val = compareNames(one.getSchemaName(), two.getSchemaName())) != 0)
    				return val;
				if ((val = compareNames(one.getTableName(), two.getTableName())) != 0)
    				return val;
    			if ((val = compareNames(one.getColumnName(), two.getColumnName())) != 0)
    				return val;
    			return val;
    		} else {
    			return 1;
    		}
    	} else if (two != null) {
    		return -1;
    	} else {
    		return 0;
    	}
    }
    
    /**
     * Unknown field names fall back to the table name.
     */
    protected String fieldValue(IndexInfo curColumn, String fieldName) {
    	if (StringUtils3.namesEqual("CatalogName", fieldName))
 			return curColumn.getCatalogName();
 		else if (StringUtils3.namesEqual("SchemaName", fieldName))
 			return curColumn.getSchemaName();
		else if (StringUtils3.namesEqual("TableName", fieldName))
			return curColumn.getTableName();
		else if (StringUtils3.namesEqual("ColumnName", fieldName))
			return curColumn.getColumnName();
		else
			return curColumn.getTableName();
    }
    
    /**
     * Index entries have no default value.
     */
    protected String defaultValue(IndexInfo curColumn) {
    	return null;
    }
    
    @Override
    protected String getFieldValue(Object curColumn, String fieldName) {
    	return fieldValue((IndexInfo) curColumn, fieldName);
    }
    
    @Override
    protected String getDefaultValue(Object curColumn) {
    	return defaultValue((IndexInfo) curColumn);
    }
    
    @Override
    public int compare(Object one, Object two) {
    	return compareInfos((IndexInfo)one, (IndexInfo)two);
    }
}
