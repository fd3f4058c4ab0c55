package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Flattens the inner joins of queries that the target cannot take as written, moving their conditions into WHERE.
 */
final class EquiInnerJoinNormalizer extends SqlStatementValidator
{
	public EquiInnerJoinNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.EquiInnerJoin, metadata, errors);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		new JoinFlattener(null, errors).visitChain(statement, metadata);
	}

	@Override
	protected boolean accepts(SqlStatement statement)
	{
		return isQuery(statement);
	}
}
