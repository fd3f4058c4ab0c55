package JalraTor;

import cdata.sql.RebuildOptions;

/**
 * SQL dialect with fixed type names; whether LIMIT, TOP, OFFSET and identifier case apply comes
 * from the rebuild options.
 */
class SqlDialect extends DriverLoader
{
	private String tableName;
	private RebuildOptions options;

	public SqlDialect(String tableName, RebuildOptions options)
	{
		this.tableName = tableName;
		this.options = options;
	}

	@Override
	public String getTableName()
	{
		return tableName;
	}

	@Override
	public String getSmallIntType()
	{
		return "SMALLINT";
	}
	
	@Override
	public String getBitType()
	{
		return "BIT";
	}

	@Override
	public String getIntegerType()
	{
		return "INTEGER";
	}

	@Override
	public String getBigIntType()
	{
		return "BIGINT";
	}

	@Override
	public String getDoubleType()
	{
		return "DOUBLE";
	}

	@Override
	protected int getMaxDigits()
	{
		// Caps numeric precision at 31 digits.
		return 31;
	}

	@Override
	public String getTimeType()
	{
		return "TIME";
	}

	@Override
	public String getDateType()
	{
		return "DATE";
	}

	@Override
	public String getVarcharType()
	{
		return "VARCHAR";
	}
	
	@Override
	public String getVarcharTypeFor(boolean unicode, int length)
	{
		// unicode and length are ignored, always VARCHAR
		return "VARCHAR";
	}

	@Override
	public boolean supportsLimit()
	{
		return options.getUseLimit();
	}
	
	@Override
	public boolean supportsTop()
	{
		return options.getUseTop();
	}
	
	@Override
	public boolean supportsOffset()
	{
		return options.getUseOffset();
	}
	
	@Override
	public boolean storesUpperCaseIdentifiers()
	{
		return options.getStoresUpperCaseIdentifiers();
	}
	
	@Override
	public boolean storesLowerCaseIdentifiers()
	{
		return options.getStoresLowercaseIdentifiers();
	}
	
	@Override
	public RebuildOptions getOptions()
	{
		return options;
	}

	/**
	 * Builds ALTER TABLE old RENAME TO new, with both names quoted by the options.
	 */
	@Override
	public String renameTableSql(String oldTableName, String newTableName) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		RebuildOptions options = getOptions();

		sb.append("ALTER TABLE ");
		sb.append(options.quoteIdentifier(oldTableName));
		sb.append(" RENAME TO ");
		sb.append(options.quoteIdentifier(newTableName));
		return sb.toString();
	}

	/**
	 * The copy shares the same options object rather than cloning it.
	 */
	@Override
	protected DriverLoader createInstance()
	{
		return new SqlDialect(tableName, options);
	}
}
