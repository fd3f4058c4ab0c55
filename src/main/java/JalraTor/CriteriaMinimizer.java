/*
 * Validator that runs only on query statements, under the MinimizeCriteria normalization option;
 * process walks each accepted statement with a CriteriaMerger that shares this validator's error
 * list.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

final class CriteriaMinimizer extends SqlStatementValidator
{
	public CriteriaMinimizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.MinimizeCriteria, metadata, errors);
	}
	
	@Override
	protected void process(SqlStatement stmt)
	{
		new CriteriaMerger(null, errors, stmt).visitChain(stmt, metadata);
	}
	
	@Override
	protected boolean accepts(SqlStatement stmt)
	{
		return isQuery(stmt);
	}
}
