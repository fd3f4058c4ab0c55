/*
 * Statement rewriter hooked into SqlModifier: each table reference, each wildcard or named
 * column's table and each column definition passes through an override before the base class
 * handles it. A table keeps its catalog or schema only where the matching flag is true. Column
 * types are remapped by looking up a type in the JdbcDataAccess and rebuilding the name, size and
 * scale from it.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

/**
 * Rewrites the tables, columns and column definitions of a statement: catalog and schema
 * names are dropped unless kept, and data types are mapped through the data access.
 *
 */
public class DataAccessHelper extends SqlModifier 
{
	
	protected JdbcDataAccess dataAccess = null;
	private boolean stripCatalog = false;
	private boolean stripSchema = false;
	
	
	public DataAccessHelper(JdbcDataAccess dataAccess, boolean stripCatalog, boolean stripSchema)
	{
		this.dataAccess = dataAccess;
		this.stripCatalog = stripCatalog;
		this.stripSchema = stripSchema;
	}
	
	@Override
	protected SqlColumn modifyColumn(SqlColumn column) throws Exception
	{
		if(column instanceof SqlWildcardColumn)
		{
			SqlWildcardColumn wc = (SqlWildcardColumn)column;
			
			// Only the table qualifier changes; for a general column the column name, value
			// expression and any alias are carried over.
			return new SqlWildcardColumn(buildTableName(wc.getTable()));
		}
		else if(column instanceof SqlGeneralColumn)
		{
			SqlGeneralColumn ti = (SqlGeneralColumn)column;
			
			if(ti.hasAlias())
				return new SqlGeneralColumn(buildTableName(ti.getTable()), ti.getColumnName(), ti.getAlias(), ti.getValueExpr());			
			else
				return new SqlGeneralColumn(buildTableName(ti.getTable()), ti.getColumnName(), ti.getValueExpr());
		}
		else
			return super.modifyColumn(column);
	}
	
	@Override
	protected SqlTable modifyTable(SqlTable table) throws Exception
	{
		return super.modifyTable(buildTableName(table));
	}

	private SqlTable buildTableName(SqlTable table)
	{
		if (null != table)
		{
			String catalog = table.getCatalog(), schema = table.getSchema();

			// A false flag drops that part, so with stripCatalog false and stripSchema true,
			// cat.sch.t becomes sch.t.
			if (!stripCatalog)
				catalog = null;

			if (!stripSchema)
				schema = null;

			// If neither part changed, the original instance is returned. Otherwise a copy is
			// built that carries over the alias, joins, subquery, table function, cross apply and
			// pivot.
			if (StringUtils3.equalsNullSafe(catalog, table.getCatalog()) && StringUtils3.equalsNullSafe(schema, table.getSchema()))
				return table;

			return SqlTable.createBuilder(catalog, schema, table.getName())
					.setAlias(table.getAlias())
					.setJoin(table.getJoin())
					.setNestedJoin(table.getNestedJoin())
					.setQuery(table.getQuery())
					.setTableValueFunction(table.getTableValueFunction())
					.setCrossApply(table.getCrossApply())
					.setPivot(table.getPivot())
					.build();
			
		}
		
		return table;
	}
	
	
	@Override
	protected SqlColumnDefinition modifyColumnDefinition(SqlColumnDefinition definition) throws Exception
	{
		int typeCode;
		
		if (!StringUtils3.isNullOrEmpty(definition.DataType))
		{
			String[] args;
			
			typeCode = JdbcDataAccess.mapTypeNameToCode(definition.DataType);
			
			boolean unsigned = JdbcDataAccess.isUnsignedType(typeCode);
			
			if (JdbcDataAccess.isTemporalType(typeCode))
			{
				// For temporal types the column size goes in as the scale, with no precision. The
				// returned scale becomes the new column size, and the scale field is cleared.
				args = convertDataType(definition.DataType, definition.ColumnSize, null, definition.ColumnSize, unsigned); 
				
				definition.DataType = args[0];
				definition.ColumnSize = args[2]; 
				definition.Scale = "";
			}
			else
			{
				// Other types send the column size as both size and precision; elements 0, 1 and 2
				// of the result are read as type name, size and scale.
				args = convertDataType(definition.DataType, definition.ColumnSize, definition.ColumnSize, definition.Scale, unsigned);
									
				definition.DataType = args[0];
				definition.ColumnSize = args[1];
				definition.Scale = args[2];
			}
		}
		
		return super.modifyColumnDefinition(definition);
	}
	
	protected String[] convertDataType(final String dataType, String columnSize, String numberPrecision, String numberScale, boolean unsigned) throws Exception
	{
		// Each text value is parsed with -1 as the fallback, and findDataType and buildTypeArgs
		// receive these ints.
		final int colSize = StringUtils3.parseInt(columnSize, -1);
		final int precision = StringUtils3.parseInt(numberPrecision, -1);
		final int scale = StringUtils3.parseInt(numberScale, -1);
		
		TypeInfo2 type = dataAccess.findDataType(dataType, colSize, precision, scale, unsigned);
		
		return JdbcDataAccess.buildTypeArgs(type, colSize, precision, scale);
	}	

}
