package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.List;

/**
 * The Class DistinctConstantRewriter.
 */
final class DistinctConstantRewriter extends MetadataVisitor{
  
  /** The Constant ONE_LIMIT. */
  private static final SqlValueExpression ONE_LIMIT = new SqlValueExpression(new SqlValue(SqlValueType.NUMBER, "1"));

  /**
   * Instantiates a new distinct constant rewriter.
   *
   * @param parent the parent
   * @param errors the errors
   */
  public DistinctConstantRewriter(MetadataVisitor parent, List<Exception> errors) {
    super(parent, errors);
  }

  @Override
  public void visit(SqlStatement statement, IDataMetadata metadata) throws Exception {
    // For a UNION, only the two sides are rewritten; the union itself gets no nested-query pass.
    if (statement instanceof SqlSelectUnionStatement) {
      // For Select UNION, we recursively process each side as a separate statement.
      visit(((SqlSelectUnionStatement)statement).getLeft(), metadata);
      visit(((SqlSelectUnionStatement)statement).getRight(), metadata);
      return;
    }
    // This visitor goes directly into all nested select queries to handle queries
    // like SELECT column1, column2, (SELECT DISTINCT 1 FROM $Table) <- nested query
    // This statement is included so as to ensure visitation of child statements which may not be at the top-most level.
    statement.accept(new NestedQueryVisitor(this, errors, metadata));

    // Non-union statements are assumed to be SELECTs; any other statement type fails this cast.
    SqlSelectStatement select = (SqlSelectStatement)statement;
    // A SELECT without a FROM table is left alone.
    if (select.getTable() == null) {
      return;
    }
    // SELECT DISTINCT of a single constant yields one row, so it becomes a LIMIT 1.
    if (select.isDistinct() && select.getColumns().size() == 1 && select.getColumns().get(0) instanceof SqlConstantColumn) {
      // The result holds at most one row either way, so LIMIT 1 replaces DISTINCT. Example: SELECT
      // DISTINCT 1 FROM t becomes SELECT 1 FROM t LIMIT 1.
      select.setDistinct(false);
      select.setLimitExpr(ONE_LIMIT);
    }
  }
  
}
