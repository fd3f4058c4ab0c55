/*
 * Walks statements as a MetadataVisitor and gives a select with no table the placeholder table
 * #DUMMY. Unions are split and both sides visited recursively. Other query statements first have
 * their nested queries handled by a NestedQueryVisitor; then, if still without a table, they lose
 * any ORDER BY and GROUP BY before the placeholder is set.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.List;

final class DummyTableRewriter extends MetadataVisitor {

  /**
   * The name of the '#DUMMY' table used for selects without a table.
   */
  private static final String DUMMY_TABLE_NAME = "#DUMMY";

  /**
   * Create a new rewriter with the specified context, using the specified
   * error list.
   */
  public DummyTableRewriter(MetadataVisitor context, List<Exception> errors)
  {
    super(context, errors);
  }

  @Override
  public void visit(
      SqlStatement stmt,
      IDataMetadata metadata)
    throws Exception
  {
    if (!(stmt instanceof SqlQueryStatement))
      return;
    if (stmt instanceof SqlSelectUnionStatement)
    {
      SqlSelectUnionStatement suq = (SqlSelectUnionStatement) stmt;
      visit(suq.getLeft(), metadata);
      visit(suq.getRight(), metadata);
      return;
    }
    // Nested queries are visited even when this select has a table, so subqueries are processed
    // regardless of the early return below.
    stmt.accept(new NestedQueryVisitor(this, errors, metadata));
    SqlSelectStatement sel = (SqlSelectStatement)stmt;
    if (sel.getTable() != null)
      return;
    if (sel.getOrderBy() != null && sel.getOrderBy().size() > 0)
      sel.setOrderBy(new SqlCollection<>());
    if (sel.getGroupBy() != null && sel.getGroupBy().size() > 0)
      sel.setGroupByClause(new SqlCollection<>(), false);
    sel.setTable(SqlTable.createBuilder(DUMMY_TABLE_NAME).build());
  }

}
