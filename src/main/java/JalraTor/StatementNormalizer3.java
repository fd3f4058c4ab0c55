/*
 * Validator pass that runs only on query statements and rewrites their comparisons with
 * ComparisonReverser, adding any failure to the inherited errors list instead of throwing it.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

final class StatementNormalizer3 extends SqlStatementValidator
{
	public StatementNormalizer3(IDataMetadata schema, List<Exception> errors)
	{
		super(NormalizationOptions.Criteria, schema, errors);
	}
	
	@Override
	protected boolean accepts(SqlStatement s)
	{
		return isQuery(s);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		SqlParser parser = new SqlParser(statement);
		
		try 
		{
			new ComparisonReverser().modify(parser);			
		} 
		catch(Exception e) 
		{ errors.add(e); }			
	}
}
