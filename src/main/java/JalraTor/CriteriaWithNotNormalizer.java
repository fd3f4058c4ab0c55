package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Pushes NOT inward in the criteria of queries, so negated comparisons become their opposites.
 */
final class CriteriaWithNotNormalizer extends SqlStatementValidator
{
	public CriteriaWithNotNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.CriteriaWithNot, metadata, errors);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		try
		{
			new NegatingModifier().modify(new SqlParser(statement));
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
