/*
 * Validator set up with MinimizeCriteria that accepts only query or modifying statements. Queries
 * go through FalseConditionSimplifier on a new SqlParser, with any exception appended to errors;
 * modifying statements are run through a SubqueryConditionPruner with no parent.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

final class StatementNormalizer extends SqlStatementValidator
{
	public StatementNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.MinimizeCriteria, metadata, errors);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		if(isQuery(statement))
		{
			try
			{
			    new FalseConditionSimplifier().modify(new SqlParser(statement));
			}
			catch(Exception e)
			{
				errors.add(e);
			}
		}
		else if(isModifying(statement))
		{
			new SubqueryConditionPruner(null, errors).visitChain(statement, metadata);
		}
	}

	@Override
	protected boolean accepts(SqlStatement statement)
	{
		return isQuery(statement) || isModifying(statement);
	}
}
