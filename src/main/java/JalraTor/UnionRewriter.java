package JalraTor;

import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

/**
 * For a UNION that the source cannot run: each branch is wrapped as SELECT * FROM (branch), so the
 * source runs the branches one by one, and the union itself, with its ORDER BY, LIMIT and OFFSET,
 * is done locally.
 */
class UnionRewriter extends QueryRewriter {
  /**
   * Base alias given to nextAlias when naming each wrapped branch.
   */
  public static final String BRANCH_ALIAS = "un1234567890";

  public UnionRewriter(ExpressionContext context) {
    super(context);
  }

  @Override
  protected SqlQueryStatement rewriteQuery(ExpressionContext context, QueryRequest request) throws Exception {
    SqlStatement original = context.getStatement4();
    if (!(original instanceof SqlSelectUnionStatement))
      return null;
    return wrapBranches((SqlSelectUnionStatement) original);
  }

  private static SqlSelectUnionStatement wrapBranches(SqlSelectUnionStatement union) {
    SqlSelectUnionStatement result = new SqlSelectUnionStatement(wrapBranch(union.getLeft()),
        union.getUnionType(), wrapBranch(union.getRight()), union.getDialectProcessor());
    result.setOrderBy(union.getOrderBy());
    result.setLimitExpr(union.getLimitExpr());
    result.setOffsetExpr(union.getOffsetExpr());
    return result;
  }

  private static SqlQueryStatement wrapBranch(SqlQueryStatement branch) {
    if (branch instanceof SqlSelectUnionStatement)
      return wrapBranches((SqlSelectUnionStatement) branch);
    if (branch instanceof SqlSelectStatement)
      return wrapAsSubQuery((SqlSelectStatement) branch, nextAlias(BRANCH_ALIAS), null);
    return branch;
  }
}
