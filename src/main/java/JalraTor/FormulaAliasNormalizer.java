package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Gives the formula columns of queries that have no alias the generated aliases c1, c2, ...
 */
final class FormulaAliasNormalizer extends SqlStatementValidator
{
	public FormulaAliasNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.FormulaAlias, metadata, errors);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		new UnaliasedColumnNamer(null, errors).visitChain(statement, metadata);
	}

	@Override
	protected boolean accepts(SqlStatement statement)
	{
		return isQuery(statement);
	}
}
