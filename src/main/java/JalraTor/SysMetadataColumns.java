package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

class SysMetadataColumns extends CacheTable {
	
	// System Table Name
	public static final String METADATA_TABLE = "sys_metadata_columns";
	
	// System Table Columns
	public static final String INDEX = "Index"; 
	public static final String ORDINAL = "Ordinal";
	public static final String CATALOG_NAME = "CatalogName";
	public static final String SCHEMA_NAME = "SchemaName";
	public static final String TABLE_NAME = "TableName";
	public static final String COLUMN_NAME = "ColumnName";
	public static final String COLUMN_SIZE = "ColumnSize";
	public static final String PRECISION = "Precision";
	public static final String SCALE = "Scale";
	public static final String DATA_TYPE = "DataType";
	public static final String BINARY_DATA_TYPE = "BinaryDataType";
	public static final String IS_DB_GENERATED = "IsDbGenerated";
	public static final String IS_OWNED_BY_DB = "IsOwnedByDB";
	public static final String IS_HIDDEN = "IsHidden";
	public static final String IS_NULLABLE = "IsNullable";
	public static final String IS_READONLY = "IsReadonly";
	public static final String IS_KEY = "IsKey";
	public static final String IS_AUTO_INCREMENT = "IsAutoIncrement";
	public static final String DATA_TYPE_NAME = "DataTypeName";
	public static final String DESCRIPTION = "Description";
	public static final String REFERENCE = "Reference";
	public static final String EXTRA_INFO = "ExtraInfo";	
	public static final String TABLE_TYPE = "TableType";
	public static final String CREATE_TIME = "CreateTime";
	public static final String VERSION = "Version";
	public static final String EDITION = "Edition";
	
	protected SqlSelectStatement selectStatement;
	protected SqlDeleteStatement deleteStatement;
	protected SqlInsertStatement insertStatement;
	
	protected SysMetadataColumns() { }
	
	public SysMetadataColumns(SqlTable table) {
		// The 26 columns added below must keep this order, because readColumnInfo reads values by
		// position.
		initialize(table, 26);

		columns.add(createColumn(INDEX, "INTEGER", "10"));
		columns.add(createColumn(ORDINAL, "INTEGER", "10"));
		columns.add(createColumn(CATALOG_NAME, "VARCHAR", "512"));
		columns.add(createColumn(SCHEMA_NAME, "VARCHAR", "512"));
		columns.add(createColumn(TABLE_NAME, "VARCHAR", "512"));
		columns.add(createColumn(COLUMN_NAME, "VARCHAR", "512"));
		columns.add(createColumn(COLUMN_SIZE, "INTEGER", "10"));
		columns.add(createColumn(PRECISION, "INTEGER", "10"));
		columns.add(createColumn(SCALE, "INTEGER", "10"));
		columns.add(createColumn(DATA_TYPE, "INTEGER", "10"));
		columns.add(createColumn(BINARY_DATA_TYPE, "INTEGER", "10"));
		columns.add(createColumn(IS_DB_GENERATED, "BIT", "5"));
		columns.add(createColumn(IS_OWNED_BY_DB, "BIT", "512"));
		columns.add(createColumn(IS_HIDDEN, "BIT", "5"));
		columns.add(createColumn(IS_NULLABLE, "BIT", "5"));
		columns.add(createColumn(IS_READONLY, "BIT", "5"));
		columns.add(createColumn(IS_KEY, "BIT", "5"));
		columns.add(createColumn(IS_AUTO_INCREMENT, "BIT", "5"));			
		columns.add(createColumn(DATA_TYPE_NAME, "VARCHAR", "512"));
		columns.add(createColumn(DESCRIPTION, "TEXT", "5000"));
		columns.add(createColumn(REFERENCE, "VARCHAR", "2000"));
		columns.add(createColumn(EXTRA_INFO, "TEXT", "10000"));
		columns.add(createColumn(TABLE_TYPE, "VARCHAR", "50"));
		columns.add(createColumn(CREATE_TIME, "TIMESTAMP", null));
		columns.add(createColumn(VERSION, "VARCHAR", "50"));
		columns.add(createColumn(EDITION, "VARCHAR", "50"));
		
		// Build a select statement to be used for select queries
		selectStatement = createSelect(
				new String[] {
						ORDINAL,
						CATALOG_NAME, SCHEMA_NAME,
						TABLE_NAME, COLUMN_NAME,
						COLUMN_SIZE, PRECISION,
						SCALE, DATA_TYPE,
						BINARY_DATA_TYPE, IS_DB_GENERATED,
						IS_OWNED_BY_DB, IS_HIDDEN,
						IS_NULLABLE, IS_READONLY, IS_KEY,
						IS_AUTO_INCREMENT, DESCRIPTION,
						REFERENCE, EXTRA_INFO, CREATE_TIME, 
						VERSION, EDITION
				},
				null, null, null);
		
		// Build a delete statement to be used for delete queries
		deleteStatement = createDelete((String[]) null, (Object[]) null);
		
		// Build an insert statement to be used for insert queries
		insertStatement = createInsert(
				new String[] {
						ORDINAL,
						CATALOG_NAME, SCHEMA_NAME,
						TABLE_NAME, COLUMN_NAME,
						COLUMN_SIZE, PRECISION,
						SCALE, DATA_TYPE,
						BINARY_DATA_TYPE, IS_DB_GENERATED,
						IS_OWNED_BY_DB, IS_HIDDEN,
						IS_NULLABLE, IS_READONLY, IS_KEY,
						IS_AUTO_INCREMENT, DESCRIPTION,
						REFERENCE, EXTRA_INFO, CREATE_TIME,
						VERSION, EDITION
				},
				new Object[] {
						new SqlValueExpression("@p0"),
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
						new SqlValueExpression("@p13"),
						new SqlValueExpression("@p14"),
						new SqlValueExpression("@p15"),
						new SqlValueExpression("@p16"),
						new SqlValueExpression("@p17"),
						new SqlValueExpression("@p18"),
						new SqlValueExpression("@p19"), 
						new SqlValueExpression("@p20"), 
						versionValue, editionValue
				});
	}
	
	/**
	 * Builds a <code>QueryExecutor</code> for selecting from <code>sys_metadata_columns</code> using the provided values to build criteria
	 * for the WHERE clause of the eventual query. Each non-null value adds an equality criterion on the matching column.
	 * Here are possible combinations of provided parameters and their returns  
	 * <table>
	 * <tr><th align="left">catalogName</th><th align="left">schemaName</th><th align="left">tableName</th><th align="left">Returns</th></tr>
	 * <tr><td>null</td><td>null</td><td>null</td><td>all columns</td></tr>
	 * <tr><td>"myCatalog"</td><td>null</td><td>null</td><td>all columns with catalog name "myCatalog"</td></tr>
	 * <tr><td>null</td><td>"mySchema"</td><td>null</td><td>all columns with schema name "mySchema"</td></tr>
	 * <tr><td>null</td><td>null</td><td>"myTable"</td><td>all columns with table name "myTable"</td></tr>
	 * <tr><td>"myCatalog"</td><td>"mySchema"</td><td>null</td><td>all columns with catalog name "myCatalog" and schema name "mySchema"</td></tr>
	 * <tr><td>"myCatalog"</td><td>null</td><td>"myTable"</td><td>all columns with catalog name "myCatalog" and table name "myTable"</td></tr>
	 * <tr><td>null</td><td>"mySchema"</td><td>"myTable"</td><td>all columns with schema name "mySchema" and table name "myTable"</td></tr>
	 * <tr><td>"myCatalog"</td><td>"mySchema"</td><td>"myTable"</td><td>all columns with catalog name "myCatalog" and schema name "mySchema" and table name "myTable"</td></tr>
	 * </table>
	 */
	public QueryExecutor buildSelect(String catalogName, String schemaName, String tableName){
		// The DataStatement and SqlSelectStatement for this SysMetadataColumns is not as easy as copying a variable. 
		// If we just reassigned the values, it will change the 'selectStatement'
		SqlSelectStatement rsbStatement = new SqlSelectStatement(null);
		// Table and column list are shared with the template statement; criteria are built fresh
		// so the template's WHERE clause is never altered.
		rsbStatement.setTable(this.selectStatement.getTable());
		rsbStatement.setColumns(this.selectStatement.getColumns());
		
		QueryParameterCollection qpc = new QueryParameterCollection();
		List criteria = new ArrayList<>();
		if(catalogName != null) {
			criteria.add(new SqlCriteria(
				new SqlGeneralColumn(CATALOG_NAME), 
				ComparisonType.EQUAL, 
				new SqlValueExpression("@CatalogName")));
			qpc.add(new QueryParameter(CATALOG_NAME, catalogName));
		}
		if(schemaName != null) {
			criteria.add(new SqlCriteria(
					new SqlGeneralColumn(SCHEMA_NAME), 
					ComparisonType.EQUAL, 
					new SqlValueExpression("@SchemaName")));
			qpc.add(new QueryParameter(SCHEMA_NAME, schemaName));
		}
		if(tableName != null) {
			criteria.add(new SqlCriteria(
					new SqlGeneralColumn(TABLE_NAME), 
					ComparisonType.EQUAL, 
					new SqlValueExpression("@TableName")));
			qpc.add(new QueryParameter(TABLE_NAME, tableName));
		}
		
		// With no filters the select has no WHERE clause and returns every row.
		if (criteria.size() > 0) {
			rsbStatement.setCriteria(SqlUtilities.joinConditions(criteria, SqlLogicalOperator.And));
		}
		
		rsbStatement.setOrderBy(this.selectStatement.getOrderBy());
		
		return new QueryExecutor(new SqlParser(rsbStatement), bindParameters(rsbStatement, qpc)); 
	}
	
	/**
	 * Builds a <code>QueryExecutor</code> for deleting from <code>sys_metadata_columns</code> using the provided values to build criteria
	 * for the WHERE clause of the DELETE FROM query.
	 * Here are possible combinations of provided parameters and their returns  
	 * <table>
	 * <tr><th align="left">catalogName</th><th align="left">schemaName</th><th align="left">tableName</th><th align="left">Returns</th></tr>
	 * <tr><td>null</td><td>null</td><td>null</td><td>delete all columns</td></tr>
	 * <tr><td>"myCatalog"</td><td>null</td><td>null</td><td>delete all columns with catalog name "myCatalog"</td></tr>
	 * <tr><td>null</td><td>"mySchema"</td><td>null</td><td>delete all columns with schema name "mySchema"</td></tr>
	 * <tr><td>null</td><td>null</td><td>"myTable"</td><td>delete all columns with table name "myTable"</td></tr>
	 * <tr><td>"myCatalog"</td><td>"mySchema"</td><td>null</td><td>delete all columns with catalog name "myCatalog" and schema name "mySchema"</td></tr>
	 * <tr><td>"myCatalog"</td><td>null</td><td>"myTable"</td><td>delete all columns with catalog name "myCatalog" and table name "myTable"</td></tr>
	 * <tr><td>null</td><td>"mySchema"</td><td>"myTable"</td><td>delete all columns with schema name "mySchema" and table name "myTable"</td></tr>
	 * <tr><td>"myCatalog"</td><td>"mySchema"</td><td>"myTable"</td><td>delete all columns with catalog name "myCatalog" and schema name "mySchema" and table name "myTable"</td></tr>
	 * </table>
	 */
	public QueryExecutor buildDelete(String catalogName, String schemaName, String tableName) {
		SqlDeleteStatement statement = new SqlDeleteStatement(null);
		statement.setTable(this.deleteStatement.getTable());
		
		List criteria = new ArrayList<>();
		// The template delete's own criteria are always included and ANDed with each given filter.
		criteria.add(deleteStatement.getCriteria());
			
		if(catalogName != null){
			// Filter values are embedded as string literals here, unlike buildSelect, which binds
			// named parameters; the parameter collection is therefore empty.
			criteria.add(new SqlCriteria(new SqlGeneralColumn(CATALOG_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, catalogName)));
		}
		if(schemaName != null){
			criteria.add(new SqlCriteria(new SqlGeneralColumn(SCHEMA_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, schemaName)));
		}
		if(tableName != null){
			criteria.add(new SqlCriteria(new SqlGeneralColumn(TABLE_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, tableName)));
		}
		
		statement.setCriteria(SqlUtilities.joinConditions(criteria, SqlLogicalOperator.And));
		
		return new QueryExecutor(new SqlParser(statement), new QueryParameterCollection());
	}
	
	public SqlParser getInsertParser() {
		return new SqlParser(insertStatement);
	}
	
	/**
	 * Positions follow the select column list, which omits Index and DataTypeName, so position 0
	 * is Ordinal and 20 is CreateTime.
	 */
	public ColumnInfo[] readColumnInfo(IResultSet result) throws Exception {
		List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
		boolean firstpass = true;
		RowValueBuilder indexTypeParser = new RowValueBuilder();
		while (result.next()) {
			if (firstpass) {
				// CreateTime is taken from the first row only, on the assumption that all rows
				// share it.
				setCreateTime(result.getValue(20, Types.TIMESTAMP));
				firstpass = false;
			}
			// Unboxing casts throw if a stored integer or bit value is null.
			int ordinal = (Integer) result.getValue(0, Types.INTEGER); 
			String catalogName = (String) result.getValue(1, Types.VARCHAR);
			String schemaName = (String) result.getValue(2, Types.VARCHAR);
			String tableName = (String) result.getValue(3, Types.VARCHAR);
			String columnName = (String) result.getValue(4, Types.VARCHAR);
			int columnSize = (Integer) result.getValue(5, Types.INTEGER);
			int precision = (Integer) result.getValue(6, Types.INTEGER);
			int scale = (Integer) result.getValue(7, Types.INTEGER);
			int dataType = (Integer) result.getValue(8, Types.INTEGER);
			int binaryDataType = (Integer) result.getValue(9, Types.INTEGER);
			boolean isDbGenerated = (Boolean) result.getValue(10, Types.BOOLEAN);
			boolean isOwnedByDB = (Boolean) result.getValue(11, Types.BOOLEAN);
			boolean isHidden = (Boolean) result.getValue(12, Types.BOOLEAN);
			boolean isNullable = (Boolean) result.getValue(13, Types.BOOLEAN);
			boolean isReadonly = (Boolean) result.getValue(14, Types.BOOLEAN);
			boolean isKey = (Boolean) result.getValue(15, Types.BOOLEAN);
			boolean isAutoIncrement = (Boolean) result.getValue(16, Types.BOOLEAN);
			String description = (String) result.getValue(17, Types.VARCHAR);
			String reference = (String) result.getValue(18, Types.VARCHAR);
			String extraInfo = (String) result.getValue(19, Types.VARCHAR);
						
			cols.add(new ColumnInfo(ordinal, catalogName, schemaName, tableName, columnName,
					dataType, binaryDataType, columnSize, precision,
					scale, isDbGenerated, isOwnedByDB, isHidden, isNullable, isReadonly, isKey,
					isAutoIncrement, description, reference, indexTypeParser.parse(extraInfo)));
		}
		// An empty result yields an empty array, and the create time is left unset.
		return cols.toArray(new ColumnInfo[cols.size()]);
	}
}
