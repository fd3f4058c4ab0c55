/*
 * Decides through QueryFeatureVisitor whether a statement qualifies, then runs a four-stage
 * rewriter chain over it, with problems recorded in the shared errors list.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Normalizer for the SemiAntiJoinIN option; applies a chain of rewriters
 * to statements that contain an IN subquery in the select.
 */
final class SemiJoinNormalizer extends SqlStatementValidator {

	public SemiJoinNormalizer(IDataMetadata metaData,
			List<Exception> errors) {

		super(NormalizationOptions.SemiAntiJoinIN, metaData, errors);
	}

	@Override
	protected void process(SqlStatement statement) {

		// Each stage is built around the next, with SubQueryNormalizer innermost and
		// SelectRewriter outermost, and the chain starts from the outermost. The statement must be
		// a SqlQueryStatement or the cast throws ClassCastException.
		SubQueryNormalizer subQueryNormalizer = new SubQueryNormalizer(NormalizationOptions.SemiAntiJoinIN, null, errors);
		SqlNormalizer sqlNormalizer = new SqlNormalizer(subQueryNormalizer, errors);
		WildcardColumnExpander wildcardColumnExpander = new WildcardColumnExpander(sqlNormalizer, errors);		
		SelectRewriter statementRewriter = new SelectRewriter(wildcardColumnExpander, errors);			
		statementRewriter.visitChain((SqlQueryStatement)statement, metadata);
	}

	@Override
	protected boolean accepts(SqlStatement statement) {

		final QueryFeatureVisitor queryFeatureVisitor = new QueryFeatureVisitor();
		try 
		{
			// A failing visit is recorded rather than thrown, and whatever the visitor found
			// before the failure still decides acceptance.
			statement.accept(queryFeatureVisitor);
		}
		catch (Exception e)
		{
			errors.add(e);
		}		
		return queryFeatureVisitor.getInSelectFound();
	}	
}
