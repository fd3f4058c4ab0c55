/*
 * Describes the sys_metadata_indexes table: fifteen columns, one row per indexed column, with
 * prepared select, delete and insert statements built through the SysMetadataColumns helpers. Rows
 * go in through insertStatement, and readIndexes turns them back into IndexInfo objects by reading
 * the select's columns by position. Index is written but never selected. Every row also carries
 * CreateTime, Version and Edition.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

import java.sql.Types;

/**
 * Contains the columns which are returned by the sys_metadata_indexes table.
 */
class IndexMetadataTable extends SysMetadataColumns {

	public static final String INDEXES_TABLE = "sys_metadata_indexes";

	public static final String INDEX_COLUMN = "Index";	
	public static final String ORDINAL_COLUMN = "Ordinal";
	public static final String CATALOG_NAME_COLUMN = "CatalogName";
	public static final String SCHEMA_NAME_COLUMN = "SchemaName";
	public static final String TABLE_NAME_COLUMN = "TableName";
	public static final String INDEX_NAME_COLUMN = "IndexName";
	public static final String COLUMN_NAME_COLUMN = "ColumnName";
	public static final String SORT_ORDER_COLUMN = "SortOrder";
	public static final String IS_UNIQUE_COLUMN = "IsUnique";
	public static final String IS_PRIMARY_COLUMN = "IsPrimary";
	public static final String TYPE_COLUMN = "Type";
	public static final String EXTRA_INFO_COLUMN = "ExtraInfo";
	public static final String CREATE_TIME_COLUMN = "CreateTime";
	public static final String VERSION_COLUMN = "Version";
	public static final String EDITION_COLUMN = "Edition";
	
	/**
	 * The count passed to initialize matches the fifteen columns added below. ColumnName is
	 * defined before IndexName, the reverse of the constant declarations.
	 */
	public IndexMetadataTable(SqlTable metadataTable) {
		// set the table
		this.initialize(metadataTable, 15);
		
		// define the columns
		this.columns.add(this.createColumn(INDEX_COLUMN, "INTEGER", null));
		this.columns.add(this.createColumn(ORDINAL_COLUMN, "INTEGER", null));
		this.columns.add(this.createColumn(CATALOG_NAME_COLUMN, "VARCHAR", "512"));
		this.columns.add(this.createColumn(SCHEMA_NAME_COLUMN, "VARCHAR", "512"));
		this.columns.add(this.createColumn(TABLE_NAME_COLUMN, "VARCHAR", "512"));
		this.columns.add(this.createColumn(COLUMN_NAME_COLUMN, "VARCHAR", "512"));
		this.columns.add(this.createColumn(INDEX_NAME_COLUMN, "VARCHAR", "512"));
		this.columns.add(this.createColumn(SORT_ORDER_COLUMN, "VARCHAR", "20"));
		this.columns.add(this.createColumn(IS_UNIQUE_COLUMN, "BIT", null));
		this.columns.add(this.createColumn(IS_PRIMARY_COLUMN, "BIT", null));
		this.columns.add(this.createColumn(TYPE_COLUMN, "INTEGER", null));
		this.columns.add(this.createColumn(EXTRA_INFO_COLUMN, "TEXT", "10000"));
		this.columns.add(this.createColumn(CREATE_TIME_COLUMN, "TIMESTAMP", null));
		this.columns.add(this.createColumn(VERSION_COLUMN, "VARCHAR", "50"));
		this.columns.add(this.createColumn(EDITION_COLUMN, "VARCHAR", "50"));
		
		// prepare all the statements that will be needed
		selectStatement = this.createSelect(new String[] { ORDINAL_COLUMN, CATALOG_NAME_COLUMN, SCHEMA_NAME_COLUMN, TABLE_NAME_COLUMN,
				COLUMN_NAME_COLUMN, INDEX_NAME_COLUMN, SORT_ORDER_COLUMN, IS_UNIQUE_COLUMN, IS_PRIMARY_COLUMN, TYPE_COLUMN,
				EXTRA_INFO_COLUMN, CREATE_TIME_COLUMN, VERSION_COLUMN, EDITION_COLUMN}, null, null, new String[] { INDEX_COLUMN });
		deleteStatement = this.createDelete((String[])null, (Object[])null);		
		// Placeholders @p0 to @p12 fill Index through CreateTime in order, so callers bind @p12 as
		// the create time. Version and Edition take the inherited versionValue and editionValue
		// instead of parameters.
		insertStatement = this.createInsert(new String[] { INDEX_COLUMN, ORDINAL_COLUMN, CATALOG_NAME_COLUMN, SCHEMA_NAME_COLUMN, TABLE_NAME_COLUMN,
				COLUMN_NAME_COLUMN, INDEX_NAME_COLUMN, SORT_ORDER_COLUMN, IS_UNIQUE_COLUMN, IS_PRIMARY_COLUMN, TYPE_COLUMN,
				EXTRA_INFO_COLUMN, CREATE_TIME_COLUMN, VERSION_COLUMN, EDITION_COLUMN},
								new Object[] { new SqlValueExpression("@p0"),
											   new SqlValueExpression("@p1"),
											   new SqlValueExpression("@p2"),
											   new SqlValueExpression("@p3"),
											   new SqlValueExpression("@p4"),
											   new SqlValueExpression("@p5"),
											   new SqlValueExpression("@p6"),
											   new SqlValueExpression("@p7"),
											   new SqlValueExpression("@p8"),
											   new SqlValueExpression("@p9"),
											   new SqlValueExpression("@p10"),
											   new SqlValueExpression("@p11"),
											   new SqlValueExpression("@p12"),
											   this.versionValue,
											   this.editionValue });		
	}
	
	/**
	 * Reads rows by position from the select, which returns every column except Index: 0 Ordinal,
	 * 1 CatalogName, 2 SchemaName, 3 TableName, 4 ColumnName, 5 IndexName, 6 SortOrder, 7
	 * IsUnique, 8 IsPrimary, 9 Type, 10 ExtraInfo, 11 CreateTime. An empty result gives an empty
	 * array and leaves the create time as it was.
	 */
	public IndexInfo[] readIndexes(IResultSet resultSet) throws Exception {
		IndexInfoList indexes = new IndexInfoList();
		RowValueBuilder parser = new RowValueBuilder();
		
		boolean first = true;
		while (resultSet.next()) {
			// Only the first row's CreateTime is stored; the values in later rows are ignored.
			if (first) {
				// remember the create time
				this.setCreateTime(resultSet.getValue(11, Types.TIMESTAMP));
				
				first = false;
			}
			
			// Unboxing throws NullPointerException if Ordinal, IsUnique, IsPrimary or Type comes
			// back null.
			int ordinal = ((Integer)resultSet.getValue(0, Types.INTEGER)).intValue();			
			String catalogName = (String)resultSet.getValue(1, Types.VARCHAR);
			String schemaName = (String)resultSet.getValue(2, Types.VARCHAR);				
			String tableName = (String)resultSet.getValue(3, Types.VARCHAR);
			String columnName = (String)resultSet.getValue(4, Types.VARCHAR);
			String indexName = (String)resultSet.getValue(5, Types.VARCHAR);		
			String sortOrder = (String)resultSet.getValue(6, Types.VARCHAR);
			boolean isUnique = ((Boolean)resultSet.getValue(7, Types.BOOLEAN)).booleanValue();
			boolean isPrimary = ((Boolean)resultSet.getValue(8, Types.BOOLEAN)).booleanValue();
			int indexType = ((Integer)resultSet.getValue(9, Types.INTEGER)).intValue();
			// ExtraInfo goes through RowValueBuilder.parse. IndexInfo takes indexName before
			// columnName, the reverse of their positions here.
			String extraInfo = (String)resultSet.getValue(10, Types.VARCHAR);
			
			// create the index info
			IndexInfo index = new IndexInfo(catalogName, schemaName, tableName, indexName, columnName, isUnique, isPrimary, indexType, sortOrder,
					ordinal, parser.parse(extraInfo));
			indexes.add(index);
		}
		
		return indexes.toArray();
	}
}
