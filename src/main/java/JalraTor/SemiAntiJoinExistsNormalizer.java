/*
 * Rewrites SQL statements that QueryFeatureVisitor reports as containing EXISTS, by running a
 * visitor chain built anew for each statement. SelectRewriter heads the chain and wraps
 * WildcardColumnExpander, which wraps SqlNormalizer, which wraps SubQueryNormalizer.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class SemiAntiJoinExistsNormalizer extends SqlStatementValidator
{
	public SemiAntiJoinExistsNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.SemiAntiJoinEXISTS, metadata, errors);
	}
	
	@Override
	protected void process(SqlStatement statement)
	{
		SubQueryNormalizer subQueryNormalizer = new SubQueryNormalizer(NormalizationOptions.SemiAntiJoinEXISTS, null, errors);		
		SqlNormalizer sn = new SqlNormalizer(subQueryNormalizer, errors);		
		WildcardColumnExpander expander = new WildcardColumnExpander(sn, errors);
		SelectRewriter selectRewriter = new SelectRewriter(expander, errors);		
		selectRewriter.visitChain((SqlQueryStatement)statement, metadata);
	}
	
	@Override
	protected boolean accepts(SqlStatement statement)
	{
		QueryFeatureVisitor analyzer = new QueryFeatureVisitor();
		
		try {
			// A failure while analysing is added to errors, and the answer still reflects what the
			// visitor had found.
			statement.accept(analyzer);
		} catch (Exception e) {
			errors.add(e);
		}
		
		return analyzer.getExistsFound();
	}
}
