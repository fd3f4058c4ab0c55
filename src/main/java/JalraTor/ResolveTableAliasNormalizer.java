package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Qualifies the columns of queries with the alias of the table they come from.
 */
final class ResolveTableAliasNormalizer extends SqlStatementValidator
{
	public ResolveTableAliasNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.ResolveTableAlias, metadata, errors);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		new SqlColumnQualifier(null, errors).visitChain(statement, metadata);
	}

	@Override
	protected boolean accepts(SqlStatement statement)
	{
		return isQuery(statement);
	}
}
