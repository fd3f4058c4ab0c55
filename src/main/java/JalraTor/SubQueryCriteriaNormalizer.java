/*
 * Normalizes query criteria that contain subqueries by running a SubQueryNormalizer, which shares
 * this validator's errors list, over each statement chain.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class SubQueryCriteriaNormalizer extends SqlStatementValidator
{
	public SubQueryCriteriaNormalizer(IDataMetadata meta, List<Exception> exceptions)
	{
		super(NormalizationOptions.CriteriaWithSubQuery, meta, exceptions);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		// A new normalizer is built for each statement; metadata is not given to its constructor
		// but is passed to visitChain instead.
		new SubQueryNormalizer(NormalizationOptions.CriteriaWithSubQuery, null, errors).visitChain((SqlQueryStatement)statement, metadata);
	}

	@Override
	protected boolean accepts(SqlStatement statement)
	{
		return isQuery(statement);
	}
}
