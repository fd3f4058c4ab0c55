package cdata.sql;

/**
 * The MySQL dialect: backquoted identifiers and LIMIT/OFFSET.
 */
public class MySQLDialect extends Dialect
{
	@Override
	public RebuildOptions getRebuildOptions()
	{
		return RebuildOptions.MySQL;
	}
}
