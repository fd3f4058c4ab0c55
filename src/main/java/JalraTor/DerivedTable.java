/*
 * Subquery node that yields TRUE when its query returns at least one row and FALSE otherwise. The
 * outer columns it depends on are kept in a StatementPlan and moved under this node when it is
 * built. For each row the plan is bound to the row's values, then the query is cloned and those
 * values substituted into it; if every column was substituted the clone runs alone, otherwise the
 * original query runs with the columns passed along. With no outer columns, a single placeholder
 * formula column stands as its only child.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

public class DerivedTable extends ScalarSubQuery
{
  /**
   * Outer column references; bound to the context in bindContext and to each row in evaluateRow.
   */
  private StatementPlan columns;
  /**
   * Set only when there are no outer columns, to hold the placeholder child.
   */
  private List<ChannelAccess> rows;

  public DerivedTable(List<Column> cols, SqlSubQueryExpression query, String alias, ExprNode parent,
    boolean usesExternalSignature, QueryContext ext, ExecutionContext ctx)
  {
    super(query, alias, parent, usesExternalSignature, cols == null || cols.size() == 0, ext, ctx);
    columns = new StatementPlan(cols);
    // Each column is replaced by this node in its former parent, then this node is added as a
    // child of the column.
    for (Column col : cols)
    {
      ColumnRef column = (ColumnRef)col;
      ExprNode p = column.getParent();
      if (p != null)
      {
        p.replaceChild(column, this);
      }
      column.addChild(this);
    }

    // manufacturing query to use to scan rows
    if (cols.size() == 0)
    {
      rows = new ArrayList<ChannelAccess>();
      SqlFormulaColumn col = new SqlFormulaColumn("dummy", new SqlCollection<SqlExpression>());
      SqlTable tbl = SqlTable.createBuilder("dummy").build();
      rows.add(new GeneralColumnExpr(col, this, tbl));
    }
  }

  protected List<Column> copyColumns()
  {
    List<Column> result = new ArrayList<Column>();
    for (Column col : columns.getResolvers())
    {
      result.add(col);
    }
    return result;
  }

  @Override
  public void replaceChild(ChannelAccess old, ChannelAccess n)
  {
    if (!(n instanceof ColumnRef))
    {
      return;
    }
    List<Column> relatedCols = columns.getResolvers();
    int i = 0;
    while (i < relatedCols.size())
    {
      Column cl = relatedCols.get(i);
      cl.replaceChild(old, n);
      i++;
    }
    if (rows != null)
    {
      int i2 = 0;
      while (i2 < rows.size())
      {
        if (old == rows.get(i2))
        {
          // Only the first matching placeholder is replaced.
          rows.set(i2, n);
          return;
        }
        i2++;
      }
    }
  }

  @Override
  public List<ChannelAccess> getChildren()
  {
    if (columns.getResolvers().size() > 0)
    {
      List<ChannelAccess> nodeAccessors = new ArrayList<ChannelAccess>();
      for (ExprNode node : columns.getResolvers())
      {
        nodeAccessors.add((ColumnRef)node);
      }
      return nodeAccessors;
    }
    // Reached only when there are no outer columns, so the placeholder list is returned.
    return rows;
  }

  @Override
  protected SqlColumnNode createRowSource(SqlSubQueryExpression query, String alias, ExprNode p, boolean extSig,
    QueryContext ext, ExecutionContext ctx)
  {
    // The copy holds the same Column objects in a new list, and the new node's constructor
    // re-parents them to itself.
    return new DerivedTable(copyColumns(), query, alias, p, extSig, ext, ctx);
  }

  @Override
  public boolean isDerived()
  {
    return true;
  }

  @Override
  public void bindContext(ExecutionContext ctx) throws Exception
  {
    super.bindContext(ctx);
    columns.bindQuery(ctx);
  }

  @Override
  public Value evaluateRow(ValueList row) throws Exception
  {
    // Binding first lets the query below see this row's outer values.
    columns.bindCommand(row);
    return super.evaluateRow(row);
  }

  @Override
  protected QueryRequest executeQuery(SqlQueryStatement aQuery, StatementPlan outerColumns) throws Exception
  {
    if (columns != null && columns.getResolvers() != null && columns.getResolvers().size() != 0)
    {
      ColumnValueSubstituter sub = new ColumnValueSubstituter(columns);
      // Cloned so aQuery stays unchanged for the fallback below when not every column could be
      // substituted.
      SqlQueryStatement newQuery = (SqlQueryStatement)(aQuery.clone());
      SqlParser parser = new SqlParser(newQuery);
      sub.modify(parser);
      if (sub.allMatched())
      {
        return super.executeQuery(newQuery, null);
      }
      return super.executeQuery(aQuery, columns);
    }
    
    return super.executeQuery(aQuery, null);
  }

  @Override
  protected boolean isValidResult(IResultSet resultSet) throws Exception
  {
    // Any non-null result set is valid, even one with no rows.
    return resultSet != null;
  }

  @Override
  protected Value parseResult(IResultSet resultSet) throws Exception
  {
    // At most one row is read; only whether a row exists matters.
    return resultSet.next() ? TriState.TRUE : TriState.FALSE;
  }
}
