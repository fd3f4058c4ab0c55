package JalraTor;

import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;

/**
 * For a select that the source supports as a whole: the query is wrapped as SELECT * FROM (query),
 * so the source returns the finished rows and the local engine only passes them on.
 */
class RowSetWrapper extends QueryRewriter {
  /**
   * Base alias given to nextAlias when naming the wrapped query.
   */
  public static final String WRAPPER_ALIAS = PushdownRewriter.DUMMY_ALIAS;

  public RowSetWrapper(ExpressionContext context) {
    super(context);
  }

  @Override
  protected SqlQueryStatement rewriteQuery(ExpressionContext context, QueryRequest request) throws Exception {
    SqlStatement original = context.getStatement4();
    if (!(original instanceof SqlSelectStatement))
      return null;
    return wrapAsSubQuery(new AliasedSelectStatement((SqlSelectStatement) original, false, AliasedSelectStatement.FetchMode.None), nextAlias(WRAPPER_ALIAS), null);
  }
}
