package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Resolves the catalog and schema of every table in queries and data-modifying statements from the metadata.
 */
final class ResolveObjectNamesNormalizer extends SqlStatementValidator
{
	public ResolveObjectNamesNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.ResolveObjectNames, metadata, errors);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		new TableResolver(null, errors).visitChain(statement, metadata);
	}

	@Override
	protected boolean accepts(SqlStatement statement)
	{
		return isQuery(statement) || isModifying(statement);
	}
}
