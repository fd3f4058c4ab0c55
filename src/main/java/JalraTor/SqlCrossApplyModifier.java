package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;

/**
 * Prepares the CROSS APPLY clauses of a query that runs through the data access chain: each one
 * becomes the derived-table join that the query engine evaluates, as CrossApplyRewriter builds it
 * for the engine's own queries. The rewrite reads only the statement, whatever the provider.
 */
class SqlCrossApplyModifier {

	public SqlCrossApplyModifier(ExtendedDataConnection provider) {
	}

	/**
	 * Rewrites the parser's select in place; false when it has no CROSS APPLY.
	 */
	public boolean modify(SqlParser parser) throws Exception {
		SqlQueryStatement select = parser.getSelect();
		return select instanceof SqlSelectStatement && CrossApplyRewriter.rewriteCrossApplies(select);
	}
}
