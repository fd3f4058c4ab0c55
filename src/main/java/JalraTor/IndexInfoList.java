/*
 * Presents a column list of IndexInfo records with typed accessors: each getter fetches one record
 * by position through getAt or by name through getByName, casts it to IndexInfo and returns one
 * field. indexOf and compare both rely on compareInfos, which orders records by catalog, schema,
 * table and column name. The protected overrides give the base class field values for a record,
 * falling back to the table name for field names they do not know.
 */
package JalraTor;

import cdata.sql.IndexInfo;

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
		// Starts with no records.
		super(new IndexInfo[0]);
	}
	
	public IndexInfo getInfo(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) getAt(idx));
	}
	
	public IndexInfo getInfo(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) getByName(colName));
	}

	/**
	 * Each accessor pair below reads the same field, addressing the record either by position or
	 * by name.
	 */
	public String getCatalogName(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) getAt(idx)).getCatalogName();
	}
	
	public String getCatalogName(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) getByName(colName)).getCatalogName();
	}
	
	public String getSchemaName(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) getAt(idx)).getSchemaName();
	}

	public String getSchemaName(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) getByName(colName)).getSchemaName();
	}
	
	public String getTableName(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) getAt(idx)).getTableName();	
	}

	public String getTableName(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) getByName(colName)).getTableName();
	}

	public String getColumnName(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) getAt(idx)).getColumnName();	
	}
	
	public String getColumnName(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) getByName(colName)).getColumnName();
	}
	
	public String getIndexName(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) getAt(idx)).getIndexName();	
	}
	
	public String getIndexName(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) getByName(colName)).getIndexName();
	}
	
	public int getType(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) getAt(idx)).getType();	
	}

	
	public int getType(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) getByName(colName)).getType(); 
	}
	
	public String getSortOrder(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) getAt(idx)).getSortOrder();	
	}
	
	public String getSortOrder(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) getByName(colName)).getSortOrder();
	}

	public boolean isUnique(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) getAt(idx)).getIsUnique();
	}
	
	public boolean isUnique(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) getByName(colName)).getIsUnique();
	}
	
	public boolean isPrimary(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) getAt(idx)).getIsprimary();
	}
	
	public boolean isPrimary(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) getByName(colName)).getIsprimary();
	}
	
	public int getOrdinal(int idx)
		throws ConnectorException
	{
		return ((IndexInfo) getAt(idx)).getOrdinal();
	}
	
	public int getOrdinal(String colName)
		throws ConnectorException
	{
		return ((IndexInfo) getByName(colName)).getOrdinal();
	}
	
    /**
     * Copies the current records into a new IndexInfo array of exactly the list's size.
     */
    public IndexInfo[] toArray()
       		throws Exception {
       	return columns.toArray(new IndexInfo[columns.size()]);
    }
    
    /**
     * Returns the position of the first record whose catalog, schema, table and column names
     * match, or -1; only those four probe fields matter, since compareInfos reads no others.
     */
    public int indexOf(String catalogName, String schemaName, String tableName, String columnName) {
    	IndexInfo curInfo;
    	IndexInfo myInfo = new IndexInfo(catalogName, schemaName, tableName, null, columnName, false, false, -1, "A", -1, null);
    	int i = 0;
    	int cnt = size();
    	
    	while (i < cnt) {
    		// A record that cannot be read is skipped and the search goes on.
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
     * A null record sorts before any record, and two nulls are equal; otherwise the first
     * differing name among catalog, schema, table and column decides, so equal catalogs with
     * schemas "a" and "b" return compareStrings for "a" against "b". Index name, type and ordinal
     * never affect the result.
     */
    public int compareInfos(IndexInfo one, IndexInfo two) {
    	int val = 0;
    	if (one != null) {
    		if (two != null) {
    			if ((val = compareStrings(one.getCatalogName(), two.getCatalogName())) != 0)
    				return val;
       			if ((val = compareStrings(one.getSchemaName(), two.getSchemaName())) != 0)
    				return val;
				if ((val = compareStrings(one.getTableName(), two.getTableName())) != 0)
    				return val;
    			if ((val = compareStrings(one.getColumnName(), two.getColumnName())) != 0)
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
     * Maps a field name, matched by StringUtils3.namesEqual, to one of the four name fields; any
     * other name, such as "IndexName", returns the table name.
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
     * Records have no default value, so this always returns null.
     */
    protected String defaultValue(IndexInfo curColumn) {
    	return null;
    }
    
    @Override
    protected String getNamedPart(Object curColumn, String fieldName) {
    	return fieldValue((IndexInfo) curColumn, fieldName);
    }
    
    protected String getDefaultValue(Object curColumn) {
    	return defaultValue((IndexInfo) curColumn);
    }
    
    @Override
    protected String getColumnName(Object curColumn) {
    	return ((IndexInfo) curColumn).getColumnName();
    }
    
    @Override
    public int compare(Object one, Object two) {
    	return compareInfos((IndexInfo)one, (IndexInfo)two);
    }
}
