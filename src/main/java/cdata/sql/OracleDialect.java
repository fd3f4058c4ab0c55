package cdata.sql;

/**
 * The Oracle dialect: double-quoted identifiers stored in upper case, and OFFSET ... FETCH for
 * row limits. The options can be replaced by a connection's own.
 */
public class OracleDialect extends Dialect
{
	private RebuildOptions rebuildOptions = RebuildOptions.Oracle;

	public void setRebuildOptions(RebuildOptions rebuildOptions)
	{
		this.rebuildOptions = rebuildOptions == null ? RebuildOptions.Oracle : rebuildOptions;
	}

	@Override
	public RebuildOptions getRebuildOptions()
	{
		return rebuildOptions;
	}
}
