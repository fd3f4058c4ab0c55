/*
 * Runs the StrExprOrderBy normalization on query statements only, handing each parsed statement to
 * ConstantSubqueryModifier and adding any exception to the shared error list rather than throwing
 * it.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

final class StrExprOrderByNormalizer extends SqlStatementValidator
{
	public StrExprOrderByNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.StrExprOrderBy, metadata, errors);
	}

	@Override
	protected void process(SqlStatement stmt)
	{
		try
		{
            SqlParser p = new SqlParser(stmt);
            ConstantSubqueryModifier modifier = new ConstantSubqueryModifier();
			modifier.modify(p);
		}
		catch(Exception ex) { errors.add(ex); }
	}

	@Override
	protected boolean accepts(SqlStatement stmt) { return isQuery(stmt); }
}
