package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Replaces references to select-list aliases in the GROUP BY, ORDER BY or HAVING clause, as chosen
 * by the normalization option, with the aliased expressions.
 */
final class ReplaceAliasNormalizer extends SqlStatementValidator
{
	public ReplaceAliasNormalizer(IDataMetadata metadata, List<Exception> errors, NormalizationOptions options)
	{
		super(options, metadata, errors);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		CLAUSE_TYPE clause;
		if (this.options == NormalizationOptions.ReplaceAliasInGroupBy)
			clause = CLAUSE_TYPE.GROUPBY;
		else if (this.options == NormalizationOptions.ReplaceAliasInOrderBy)
			clause = CLAUSE_TYPE.ORDERBY;
		else
			clause = CLAUSE_TYPE.HAVING;

		new ClauseAliasResolver(null, errors, clause).visitChain(statement, metadata);
	}

	@Override
	protected boolean accepts(SqlStatement statement)
	{
		return isQuery(statement);
	}
}
