/*
 * Describes SQL type names and paging features for one table. The type getters return fixed names,
 * while the limit, top, offset and identifier-case checks read the RebuildOptions given at
 * construction. renameTableSql builds an ALTER TABLE ... RENAME TO statement with both names
 * quoted by those options. createInstance returns a new dialect with the same table name and
 * options.
 */
package JalraTor;

import cdata.sql.RebuildOptions;

class SqlDialect extends DriverLoader
{
	private String tableName;
	private RebuildOptions options;

	public SqlDialect(String tableName, RebuildOptions options)
	{
		this.tableName = tableName;
		this.options = options;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getSmallIntType()
	{
		return "SMALLINT";
	}
	
	public String getBitType()
	{
		return "BIT";
	}

	public String getIntegerType()
	{
		return "INTEGER";
	}

	public String getBigIntType()
	{
		return "BIGINT";
	}

	public String getDoubleType()
	{
		return "DOUBLE";
	}

	protected int getMaxDigits()
	{
		return 31;
	}

	public String getTimeType()
	{
		return "TIME";
	}

	public String getDateType()
	{
		return "DATE";
	}

	public String getVarcharType()
	{
		return "VARCHAR";
	}
	
	public String getVarcharTypeFor(boolean unicode, int length)
	{
		// unicode and length are ignored, always VARCHAR
		return "VARCHAR";
	}

	public boolean supportsLimit()
	{
		// options must not be null, or these feature checks throw NullPointerException.
		return options.getUseLimit();
	}
	
	public boolean supportsTop()
	{
		return options.getUseTop();
	}
	
	public boolean supportsOffset()
	{
		return options.getUseOffset();
	}
	
	public boolean storesUpperCaseIdentifiers()
	{
		return options.getStoresUpperCaseIdentifiers();
	}
	
	public boolean storesLowerCaseIdentifiers()
	{
		return options.getStoresLowercaseIdentifiers();
	}
	
	public RebuildOptions getOptions()
	{
		return options;
	}

	public String renameTableSql(String oldTableName, String newTableName) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Reading options through getOptions() rather than the field lets a subclass that
		// overrides getOptions control the quoting.
		RebuildOptions options = getOptions();

		sb.append("ALTER TABLE ");
		sb.append(options.quoteIdentifier(oldTableName));
		sb.append(" RENAME TO ");
		sb.append(options.quoteIdentifier(newTableName));
		return sb.toString();
	}

	@Override
	protected DriverLoader createInstance()
	{
		// The new instance shares the same RebuildOptions object with this one rather than a copy.
		return new SqlDialect(tableName, options);
	}
}
