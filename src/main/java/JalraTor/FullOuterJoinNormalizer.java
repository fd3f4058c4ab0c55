package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Rewrites FULL joins of queries into a union of a LEFT and a RIGHT join.
 */
final class FullOuterJoinNormalizer extends SqlStatementValidator
{
	public FullOuterJoinNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.FullOuterJoin, metadata, errors);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		new FullJoinRewriter(null, errors).visitChain(statement, metadata);
	}

	@Override
	protected boolean accepts(SqlStatement statement)
	{
		return isQuery(statement);
	}
}
