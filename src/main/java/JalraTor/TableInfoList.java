package JalraTor;

import cdata.sql.TableInfo;

/**
 * A class for holding multiple table descriptions.
 *
 */
public class TableInfoList extends AbstractColumnList {
	/**
	 * Class constructor.
	 */
	public TableInfoList(TableInfo[] buffer) {
		super(buffer);
	}

	/**
	 * Starts with an empty list.
	 */
	public TableInfoList() {
		super(new TableInfo[0]);
	}

	/**
	 * Returns an item.
	 * @throws ConnectorException
	 */
	public TableInfo getTableInfo(int index)
		throws ConnectorException {
		return (TableInfo) getAt(index);
	}

	/**
	 * Returns an item.
	 * @throws ConnectorException
	 */
	public TableInfo getTableInfoByName(String name)
		throws ConnectorException {
		return (TableInfo) getByName(name);
	}

	/**
	 * Returns the catalog.
	 * @throws ConnectorException
	 */
	public String getCatalog(int index)
		throws ConnectorException {
		TableInfo item = (TableInfo) getAt(index);
		return item.getCatalogName();
	}

	/**
	 * Returns the catalog.
	 * @throws ConnectorException
	 */
	public String getCatalogByName(String name)
		throws ConnectorException {
		TableInfo item = (TableInfo) getByName(name);
		return item.getCatalogName();
	}

	/**
	 * Returns the schema.
	 * @throws ConnectorException
	 */
	public String getSchema(int index)
		throws ConnectorException {
		TableInfo item = (TableInfo) getAt(index);
		return item.getSchemaName();
	}

	/**
	 * Returns the schema.
	 * @throws ConnectorException
	 */
	public String getSchemaByName(String name)
		throws ConnectorException {
		TableInfo item = (TableInfo) getByName(name);
		return item.getSchemaName();
	}

	/**
	 * Returns the table.
	 * @throws ConnectorException
	 */
	public String getTable(int index)
		throws ConnectorException {
		TableInfo item = (TableInfo) getAt(index);
		return item.getTableName();
	}

	/**
	 * Returns the table.
	 * @throws ConnectorException
	 */
	public String getTableByName(String name)
		throws ConnectorException {
		TableInfo item = (TableInfo) getByName(name);
		return item.getTableName();
	}

	/**
	 * Returns the table type.
	 * @throws ConnectorException
	 */
	public String getTableType2(int index)
		throws ConnectorException {
		TableInfo item = (TableInfo) getAt(index);
		return item.getTableType();
	}

	/**
	 * Returns the table type.
	 * @throws ConnectorException
	 */
	public String getTableTypeByName(String name)
		throws ConnectorException {
		TableInfo item = (TableInfo) getByName(name);
		return item.getTableType();
	}

	/**
	 * Returns the properties list.
	 * @throws ConnectorException
	 */
	public String getProperties2(int index)
		throws ConnectorException {
		TableInfo item = (TableInfo) getAt(index);
		return item.getProperties();
	}

	/**
	 * Returns the properties list.
	 * @throws ConnectorException
	 */
	public String getPropertiesByName(String name)
		throws ConnectorException {
		TableInfo item = (TableInfo) getByName(name);
		return item.getProperties();
	}

	/**
	 * Returns if the table is hidden.
	 * @throws ConnectorException
	 */
	public boolean isHidden(int index)
		throws ConnectorException {
		TableInfo item = (TableInfo) getAt(index);
		return item.getIsHidden();
	}

	/**
	 * Returns if the table is hidden.
	 * @throws ConnectorException
	 */
	public boolean isHiddenByName(String name)
		throws ConnectorException {
		TableInfo item = (TableInfo) getByName(name);
		return item.getIsHidden();
	}

	/**
	 * Returns the contents in arrayform.
	 */
	public TableInfo[] toArray() {
		return columns.toArray(
			new TableInfo[columns.size()]);
	}

	/**
	 * Returns the index of a specific table.
	 */
	public int indexOfTable(
		String catalog,
		String schema,
		String table) {
		int current = size();
		TableInfo ref = new TableInfo(catalog, schema, table, null, null, null, false, null);
		for (int i = 0; i < current; i++) {
			try {
				if (compareTables(ref, getTableInfo(i)) != 0) {
					continue;
				}
				return i;
			} catch (Exception t) {
				// Ignore
			}
		}
		return -1;
	}

	/**
	 * Returns the named property.
	 * @throws ConnectorException
	 */
	@Override
	public String getExtraInfo(
		int column,
		String property)
		throws ConnectorException {
		TableInfo col =
			(TableInfo) getAt(column);
		return col.getExtraInfo(
			property);
	}

	/**
	 * Returns the named property.
	 * @throws ConnectorException
	 */
	@Override
	public String getExtraInfo(
		String column,
		String property)
		throws ConnectorException {
		TableInfo col =
			(TableInfo) getByName(column);
		return col.getExtraInfo(
			property);
	}

	/**
	 * Returns the names of the table's extra info fields
	 * @param index the table index
	 * @return an array of strings with the names of the extra info fields
	 * @throws ConnectorException
	 */
	@Override
	public String[] listExtraInfoNames(int index, String property)
		throws ConnectorException {
		return ((TableInfo) getAt(index))
			.listExtraInfoNames();
	}

	/**
	 * Lists the names of the table's extra info fields
	 * @param tableName the table name
	 * @return an array of strings with the names of the extra info fields
	 * @throws ConnectorException
	 */
	@Override
	public String[] listExtraInfoNames(String tableName)
		throws ConnectorException {
		return ((TableInfo) getByName(
			tableName))
			.listExtraInfoNames();
	}

	/**
	 * Compares tables.
	 */
	public int compareTables(
		TableInfo first,
		TableInfo second) {

		if (first != null) {
			if (second != null) {
				int diff = compareStrings(first.getCatalogName(), second.getCatalogName());
				if (diff != 0)
					return diff;
				diff = compareStrings(first.getSchemaName(), second.getSchemaName());
				if (diff != 0)
					return diff;
				return compareStrings(first.getTableName(), second.getTableName());
			} else
				return 1;
		} else if (second != null) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 *  Gets the name of the item for lookups
	 */
	protected String tableNameOf(TableInfo item) {
		return item.getTableName();
	}

	/**
	 * Returns the field value, given the item and the fieldname
	 *
	 * @param item the item to use
	 * @param fieldName the field name
	 * @return the value
	 */
	protected String fieldValueOf(TableInfo item, String fieldName) {
		if (StringUtils3.areEqual("CatalogName", fieldName)) {
			return item.getCatalogName();
		}

		if (StringUtils3.areEqual("SchemaName", fieldName)) {
			return item.getSchemaName();
		}

		if (StringUtils3.areEqual("TableName", fieldName)) {
			return item.getTableName();
		}

		if (StringUtils3.areEqual("InternalTableName", fieldName)) {
			return item.getExtraInfo("InternalTableName");
		}

		if (StringUtils3.areEqual("TableType", fieldName)) {
			return item.getTableType();
		}

		return item.getTableName();
	}

	/**
	 * Filters the item
	 *
	 * @param item the table
	 * @param filterMode the filter mode (=,like, etc..)
	 * @param compareValue the compare value
	 * @param fieldName the field to compare
	 */
	protected boolean matchesFilter(TableInfo item, int filterMode, String compareValue, String fieldName) {
		// Mode 1001 ignores the compare value and keeps only tables that are not hidden.
		if (filterMode == 1001) {
			//hidden tables are filtered out
			return !item.getIsHidden();
		} else if (fieldName != null && fieldName.equals("TableName")) {
			String altName = item.getExtraInfo("InternalTableName");
			if (altName != null && altName.length() > 0) {
				if (super.matchesFilter(item, filterMode, "InternalTableName", compareValue)) {
					return true;
				}
			}
		}

		return super.matchesFilter(item, filterMode, fieldName, compareValue);
	}

	/**throws standard error */
	@Override
	protected void throwInvalidIndex(int index)
		throws ConnectorException {
		throw new ConnectorException(
			"ConnectorException",
			ErrorFactory4.format("Invalid table index [{0}].", Integer.valueOf(index)));
	}


	/**throws standard error */
	@Override
	protected void throwInvalidName(String name)
		throws ConnectorException {
		throw new ConnectorException(
			"ConnectorException",
			ErrorFactory4.format("Invalid table name '{0}'", new Object[] {name}));
	}

	/**
	 * Filters the item
	 *
	 * @param item the table
	 * @param compareMode the compare mode
	 * @param compareValue the compare value
	 * @param fieldName the field
	 */
	@Override
	protected boolean matchesFilter(Object item, int compareMode, String compareValue, String fieldName) {
		return matchesFilter((TableInfo) item, compareMode, compareValue, fieldName);
	}

	@Override
	protected String getNamedPart(Object item, String fieldName) {
		return fieldValueOf((TableInfo) item, fieldName);
	}

	@Override
	protected String getColumnName(Object item) {
		return tableNameOf((TableInfo) item);
	}

	@Override
	public int compare(Object v1, Object v2) {
		return compareTables((TableInfo) v1, (TableInfo) v2);
	}
}
