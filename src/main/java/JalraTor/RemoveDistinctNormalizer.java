package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Drops DISTINCT and GROUP BY from queries whose columns already cover a unique key of their
 * table.
 */
final class RemoveDistinctNormalizer extends SqlStatementValidator
{
	public RemoveDistinctNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.RemoveDistinctIfColumnUnique, metadata, errors);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		try
		{
			statement.accept(new DistinctGroupByOptimizer(metadata));
		}
		catch(Exception e)
		{
			errors.add(e);
		}
	}

	@Override
	protected boolean accepts(SqlStatement statement)
	{
		return isQuery(statement);
	}
}
