/*
 * Rewrites a single-table select into an outer select over a derived table built from the original
 * query. rewriteQuery splits the statement into two AliasedSelectStatement copies, points the
 * outer one at the inner one under the original table name and alias, and has processColumns work
 * on fresh column lists for both. If the statement is not a single-table select without a join, or
 * processColumns returns false, the rewrite yields null. Order-by items move from the inner query
 * to the outer one through rewriteOrderBy, which maps their column references through the alias
 * table that buildAliasMap returns. needsRewrite returns false.
 */
package JalraTor;

import cdata.sql.OperationRank;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.List;

class SubQueryRewriter extends QueryRewriterBase {
   public SubQueryRewriter(ExpressionContext p_plannerStatementSessionExpressionTrace) {
      super(p_plannerStatementSessionExpressionTrace);
   }

   @Override
   public boolean needsRewrite() {
      return false;
   }

   /**
    * Returns a new order-by list whose expressions have their columns replaced through the alias
    * map, keeping each item's direction and nulls settings. The input list is cleared afterwards,
    * so its items remain only in the result. A null or empty input returns an empty list and
    * leaves the input unchanged.
    */
   public static SqlCollection<SqlOrderSpec> rewriteOrderBy(ExpressionContext p_plannerStatementSessionExpressionTrace,
           SqlCollection<SqlOrderSpec> p_orderBy, SqlTable p_joinCondition, SqlCollection<SqlColumn> p_optionalColumns, SqlCollection<SqlColumn> p_limitExpr, Hashtable<String, String> p_offsetExpr, SqlCollection<SqlColumn> p_isResponseOnly)
      throws Exception
   {
      SqlCollection<SqlOrderSpec> v_plannerStatementSessionExpressionTrace = new SqlCollection<SqlOrderSpec>();
      if (p_orderBy == null || p_orderBy.size() == 0) {
         return v_plannerStatementSessionExpressionTrace;
      }

      // Columns referenced by each order-by expression are gathered first, together with the
      // context's order-by operations, so the alias map is built from all of them before any
      // expression is rewritten.
      List v_expression = p_plannerStatementSessionExpressionTrace.getOperations(OperationRank.OrderBy);
      SqlCollection v_stack = new SqlCollection<>();
      for (SqlOrderSpec v_optionalColumns : p_orderBy) {
         collectColumns(v_optionalColumns.getExpr(), v_expression, v_stack, p_plannerStatementSessionExpressionTrace, true);
      }

      Hashtable v_table = buildAliasMap(p_plannerStatementSessionExpressionTrace, v_stack, p_joinCondition, p_optionalColumns, p_limitExpr, p_offsetExpr, p_isResponseOnly);
      for (SqlOrderSpec v_limitExpr : p_orderBy) {
         SqlExpression v_textSearchField = replaceColumns(v_limitExpr.getExpr(), v_table);
         SqlOrderSpec v_offsetExpr = new SqlOrderSpec(v_textSearchField, v_limitExpr.getOrder(), v_limitExpr.isNullsFirst(), v_limitExpr.hasNulls());
         v_plannerStatementSessionExpressionTrace.add(v_offsetExpr);
      }

      p_orderBy.clear();
      return v_plannerStatementSessionExpressionTrace;
   }

   @Override
   protected SqlQueryStatement rewriteQuery(ExpressionContext p_plannerStatementSessionExpressionTrace, QueryRequest p_expression) throws Exception {
      SqlStatement v_plannerStatementSessionExpressionTrace = p_plannerStatementSessionExpressionTrace.getStatement4();
      // Statements other than selects are not rewritten.
      if (!(v_plannerStatementSessionExpressionTrace instanceof SqlSelectStatement)) {
         return null;
      }

      SqlCollection<SqlTable> v_optionalColumns = ((SqlSelectStatement) v_plannerStatementSessionExpressionTrace).getTables();
      SqlTable v_limitExpr = v_optionalColumns.size() > 0 ? v_optionalColumns.get(0) : null;
      // Only one table without a join qualifies; more tables, no table, or a join returns null.
      if (v_optionalColumns.size() > 1 || v_limitExpr == null || v_limitExpr.hasJoin()) {
         return null;
      }

      // The inner query is the original select without limit and offset; the outer query
      // selects from it without criteria, having or group by.
      Object v_isResponseOnly = p_plannerStatementSessionExpressionTrace.rankOf(v_plannerStatementSessionExpressionTrace.getTable());
      AliasedSelectStatement v_textSearchField = new AliasedSelectStatement((SqlSelectStatement) v_plannerStatementSessionExpressionTrace);
      AliasedSelectStatement v_allowUnderCausedSubQueries = null;
      // The inner copy uses immediate fetch when the table's rank object is a TableProvider that
      // asks for it. Otherwise, both copies are built the same way.
      if (v_isResponseOnly instanceof TableProvider && ((TableProvider) v_isResponseOnly).requiresImmediateFetch()) {
         v_allowUnderCausedSubQueries = new AliasedSelectStatement((SqlSelectStatement) v_plannerStatementSessionExpressionTrace, true, AliasedSelectStatement.FetchMode.Immediate);
      } else {
         v_allowUnderCausedSubQueries = new AliasedSelectStatement((SqlSelectStatement) v_plannerStatementSessionExpressionTrace);
      }

      v_allowUnderCausedSubQueries.setLimitExpr(null);
      v_allowUnderCausedSubQueries.setOffsetExpr(null);
      v_textSearchField.setCriteria(null);
      v_textSearchField.setHavingClause(null);
      // The outer query gets an empty group-by list, together with the inner query's EachGroupBy
      // value.
      v_textSearchField.setGroupByClause(new SqlCollection<>(), v_allowUnderCausedSubQueries.getEachGroupBy());

      String v_offsetExpr = v_plannerStatementSessionExpressionTrace.getTableName();
      String v_errorMessage = v_plannerStatementSessionExpressionTrace.getTable().getAlias();
      // The derived table reuses the original table name and alias and carries the inner query.
      SqlTable v_plannerStatementSession = SqlTable.createBuilder(v_offsetExpr).setQuery(v_allowUnderCausedSubQueries).setAlias(v_errorMessage).build();
      v_textSearchField.setTable(v_plannerStatementSession);

      // The inner query's column list is read before setColumns replaces it, because it is the
      // original column list that processColumns works from.
      SqlCollection<SqlColumn> v_optionalColumns_ = v_allowUnderCausedSubQueries.getColumns();
      SqlCollection<SqlColumn> v_limitExpr_ = new SqlCollection<SqlColumn>();
      v_textSearchField.setColumns(v_limitExpr_);
      SqlCollection<SqlColumn> v_plannerStatementSession_ = new SqlCollection<SqlColumn>();
      v_allowUnderCausedSubQueries.setColumns(v_plannerStatementSession_);
      // processColumns receives the original columns, the derived table, the new outer and inner
      // lists and the outer query's extra columns. A false result abandons the rewrite.
      if (!processColumns(p_plannerStatementSessionExpressionTrace, v_optionalColumns_, v_plannerStatementSession, v_limitExpr_, v_plannerStatementSession_, null, v_textSearchField.getExtraColumns())) {
         return null;
      }

      // The order-by is taken from the inner query and rewritten for the outer one; rewriteOrderBy
      // clears the list it is given.
      v_textSearchField.setOrderBy(rewriteOrderBy(p_plannerStatementSessionExpressionTrace, v_allowUnderCausedSubQueries.getOrderBy(), v_plannerStatementSession, v_limitExpr_, v_plannerStatementSession_, null,
           v_textSearchField.getExtraColumns()));

      // Runs only after processColumns has worked on the inner column list.
      HavingRewriter.replaceImplicitColumns(v_plannerStatementSession_, p_expression);
      return v_textSearchField;
   }
}
