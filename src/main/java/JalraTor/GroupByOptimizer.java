package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlValueType;

import java.util.List;

/**
 * Drops constants from GROUP BY, since grouping by a constant groups nothing. Numbers stay, as
 * they may stand for select-list positions.
 */
final class GroupByOptimizer extends MetadataVisitor {
  public GroupByOptimizer(MetadataVisitor parent, List<Exception> errors) {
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

    SqlCollection<SqlExpression> groupBy = select.getGroupBy();
    if (groupBy == null || groupBy.size() == 0)
      return;

    SqlCollection<SqlExpression> kept = new SqlCollection<SqlExpression>();
    for (SqlExpression expr : groupBy) {
      if (!expr.isEvaluatable() || expr.evaluate().getValueType() == SqlValueType.NUMBER)
        kept.add(expr);
    }
    if (kept.size() != groupBy.size())
      select.setGroupByClause(kept, select.getEachGroupBy());
  }
}
