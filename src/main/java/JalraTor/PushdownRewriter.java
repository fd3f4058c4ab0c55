package JalraTor;

import cdata.sql.OperationRank;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;

class PushdownRewriter extends SubQueryRewriter
  {

  /**
   * Base alias given to nextAlias when naming the wrapping subquery.
   */
  public static final String DUMMY_ALIAS = "mq1234567890";

  public PushdownRewriter(ExpressionContext planner)
    {
    super(planner);
    }

  private static boolean hasUnsafeColumn(SqlFormulaColumn formulaColumn)
    {
    // An aggregate at any depth of a formula stops the limit from moving inward, because applying
    // the limit first would change the aggregate.
    if (QueryResolver.isAggregateName(formulaColumn.getColumnName()))
      {
      return(true);
      }

    for (SqlExpression param : formulaColumn.getParameters ())
      {
      if (param instanceof SqlFormulaColumn
              && hasUnsafeColumn ((SqlFormulaColumn) param))
        {
        return(true);
        }
      }

    return(false);
    }

  private static boolean allColumnsSafe(SqlCollection<SqlColumn> columns)
    {
    for (SqlColumn column : columns)
      {
      if (column instanceof SqlFormulaColumn
              && hasUnsafeColumn ((SqlFormulaColumn) column))
        {
        return(false);
        }
      }
    return(true);
    }

  /**
   * Gets whether this is a statement that needs to be rewritten.
   */
  @Override
  public boolean needsRewrite()
    {
    // Returns false even though rewriteQuery can still produce a rewritten query.
    return(false);
    }

  /**
   * Generates a rewritten query.
   */
  @Override
  protected SqlQueryStatement rewriteQuery(ExpressionContext planner, QueryRequest encodedStatement) throws Exception
    {
    // If the original statement is not a select statement we are not interested in it.
    SqlStatement sqlOrig = planner.getStatement4();
    if (!(sqlOrig instanceof SqlSelectStatement))
      {
      return(null);
      }

    // The statement is cloned so that removing the limit and offset leaves the planner's statement
    // unchanged.
    SqlSelectStatement select = (SqlSelectStatement)planner.getStatement4().clone();
    SqlExpression offset = select.getOffsetExpr();

    // Don't move the offset into the subquery if we have to evaluate it on the outside
    boolean isOffsetLocal = offset != null && planner.getOperations(OperationRank.Offset) == null;

    // Remove the limit expression from the select query
    SqlExpression limitMove = select.getLimitExpr();
    select.setLimitExpr(null);

    boolean canMoveLimit = false;
    if (!isOffsetLocal)
      {
      // No local offset: clear it here and set it on the outer query below.
      select.setOffsetExpr(null);

      Object startTable = planner.rankOf(sqlOrig.getTable());
      if (startTable instanceof TableSource)
        {
        TableSource partition = (TableSource)startTable;
        if (partition.isPushdownCapable())
          {
          // If this is not a join query with no offset and no partial columns/aggregates then we
          // can move the limit into the select statement of the subquery
          canMoveLimit = !select.isJoinQuery()
                  && offset == null
                  && (select.getGroupBy() == null || select.getGroupBy().size() == 0)
                  && (select.getOrderBy() == null || select.getOrderBy().size() == 0)
                  && select.getCriteria() == null
                  && select.getHavingClause() == null
                  && allColumnsSafe(select.getColumns());
          }
        }
      }

    // The limit is pushed to the source only for a plain single-table scan with no filter,
    // grouping, order or offset; otherwise the result rows would differ.
    if (canMoveLimit)
      {
      select = new AliasedSelectStatement(select, true, AliasedSelectStatement.FetchMode.Immediate);
      encodedStatement.setCondition(select.getTable(), (SqlExpression) limitMove.clone());
      }

    // The limit always stays on the outer query, so pushing it inward only narrows what the source
    // returns.
    select = wrapAsSubQuery(select, nextAlias(DUMMY_ALIAS), limitMove);

    if (!isOffsetLocal)
      {
      // The offset is re-applied outside the wrapping subquery, after the limit has been taken off
      // the inner query.
      select.setOffsetExpr(offset);
      }

    return(select);
    }
  }
