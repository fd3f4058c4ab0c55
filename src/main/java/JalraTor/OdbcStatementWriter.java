package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Writes nested string concatenations of a query as single CONCAT calls, the form ODBC takes, in
 * the select list, the criteria, GROUP BY, HAVING and ORDER BY, and in nested queries.
 */
final class OdbcStatementWriter extends MetadataVisitor {
  private final ConcatExpressionRewriter concat = new ConcatExpressionRewriter();

  public OdbcStatementWriter(MetadataVisitor parent, List<Exception> errors) {
    super(parent, errors);
  }

  @Override
  public void visit(SqlStatement statement, IDataMetadata metadata) throws Exception {
    if (statement instanceof SqlSelectUnionStatement) {
      visit(((SqlSelectUnionStatement) statement).getLeft(), metadata);
      visit(((SqlSelectUnionStatement) statement).getRight(), metadata);
      return;
    }
    if (!(statement instanceof SqlSelectStatement))
      return;

    SqlSelectStatement select = (SqlSelectStatement) statement;
    select.accept(new NestedQueryVisitor(this, errors, metadata));

    SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
    for (SqlColumn column : select.getColumns())
      columns.add((SqlColumn) ExpressionRewriter.rewriteExpression(column, null, concat));
    select.setColumns(columns);

    if (select.getCriteria() != null)
      select.setCriteria((SqlConditionNode) ExpressionRewriter.rewriteExpression(select.getCriteria(), null, concat));
    if (select.getHavingClause() != null)
      select.setHavingClause((SqlConditionNode) ExpressionRewriter.rewriteExpression(select.getHavingClause(), null, concat));

    SqlCollection<SqlExpression> groupBy = select.getGroupBy();
    for (int i = 0; groupBy != null && i < groupBy.size(); i++)
      groupBy.set(i, ExpressionRewriter.rewriteExpression(groupBy.get(i), null, concat));

    SqlCollection<SqlOrderSpec> orderBy = select.getOrderBy();
    for (int i = 0; orderBy != null && i < orderBy.size(); i++) {
      SqlOrderSpec order = orderBy.get(i);
      SqlExpression expr = ExpressionRewriter.rewriteExpression(order.getExpr(), null, concat);
      if (expr != order.getExpr())
        orderBy.set(i, new SqlOrderSpec(expr, order.getOrder(), order.isNullsFirst(), order.hasNulls()));
    }
  }
}
