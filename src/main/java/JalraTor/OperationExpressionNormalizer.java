/*
 * Applies a NegationPushdownModifier to each query or update statement, wrapped in a new
 * SqlParser, under the OperationExpression normalization option.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlUpdateStatement;

import java.util.List;

final class OperationExpressionNormalizer extends SqlStatementValidator
{
	public OperationExpressionNormalizer(IDataMetadata meta, List<Exception> exceptions)
	{
		super(NormalizationOptions.OperationExpression, meta, exceptions);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		try
		{
			new NegationPushdownModifier().modify(new SqlParser(statement));
		}
		catch (Exception e)
		{
			// Failures are added to errors rather than thrown, so the exception does not leave
			// process.
			errors.add(e);
		}
	}

	@Override
	protected boolean accepts(SqlStatement statement)
	{
		return statement instanceof SqlQueryStatement || statement instanceof SqlUpdateStatement;
	}
}
