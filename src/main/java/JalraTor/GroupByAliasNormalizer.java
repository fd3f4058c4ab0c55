/*
 * A validator pass that runs an alias rewriter over queries only, on one clause chosen by the
 * normalization option.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Rewrites the GROUP BY, ORDER BY or HAVING clause, as chosen by the normalization option, using column aliases.
 */
final class GroupByAliasNormalizer extends SqlStatementValidator {

	public GroupByAliasNormalizer(IDataMetadata provider,  List<Exception> errs, NormalizationOptions options) {
		super(options, provider, errs);
	}

	@Override
	protected void process(SqlStatement statement) {
		CLAUSE_TYPE clause;
		// Only the GROUP BY and ORDER BY options are tested, so any other option value selects
		// HAVING, not just the HAVING option.
		if (this.options == NormalizationOptions.ReplaceByAliasInGroupBy) {
			clause = CLAUSE_TYPE.GROUPBY;
		}
		else if (this.options == NormalizationOptions.ReplaceByAliasInOrderBy) {
			clause = CLAUSE_TYPE.ORDERBY;
		}
		else {
			clause = CLAUSE_TYPE.HAVING;
		}
		
		// A new rewriter is built for each statement and is handed this validator's error list.
		AliasClauseRewriter rewriter = new AliasClauseRewriter(null, this.errors, clause);
		rewriter.visitChain(statement, this.metadata);
	}

	@Override
	protected boolean accepts(SqlStatement statement) {
		return isQuery(statement);
	}
	
}
