/*
 * Rewrites a parsed SQL query so that arithmetic operations and NEGATE calls can be pushed down.
 * Columns and expressions that contain an operation are handed to ExpressionRewriter2. An
 * aggregate wrapping NEGATE is turned into NEGATE wrapping the aggregate. Tables are walked
 * recursively through nested queries, nested joins and joins, and a table is rebuilt only when one
 * of these parts changed.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

/**
 * A modifier to transform "NEGATE" SqlFormulaColumn into push down operation exists in the query
 */
class NegationPushdownModifier extends SqlModifier {
  /**
   * Recursive test: true for an operation column or expression, or for a formula column whose
   * first matching non-null parameter contains one; condition nodes are delegated, and every other
   * expression kind gives false.
   */
  private static boolean containsOperation(SqlExpression expr) {
    boolean result = false;

    if (expr instanceof SqlOperationColumn) {
      result = true;
    }
    else if (expr instanceof SqlOperationExpression) {
      result = true;
    }
    else if (expr instanceof SqlFormulaColumn) {
      for (SqlExpression colParam : ((SqlFormulaColumn) expr).getParameters()) {
        if (null == colParam) {
          continue;
        }

        result = containsOperation(colParam);

        if (result) {
          break;
        }
      }
    }
    else if (expr instanceof SqlConditionNode) {
      result = conditionContainsOperation((SqlConditionNode) expr);
    }

    return result;
  }

  /**
   * A criteria node checks both sides; a condition checks each side only when it is a condition
   * node or a formula column, and stops at the first hit. Other node kinds give false.
   */
  private static boolean conditionContainsOperation(SqlConditionNode node) {
    boolean result = false;

    if (node instanceof SqlCriteria) {
      SqlCriteria sc = (SqlCriteria)node;

      SqlExpression left = sc.getLeft();
      SqlExpression right = sc.getRight();

      if (containsOperation(left) || containsOperation(right)) {
        result = true;
      }
    }
    else if (node instanceof SqlCondition) {
      SqlCondition sc = (SqlCondition)node;

      if (sc.getLeft() instanceof SqlConditionNode) {
        result = conditionContainsOperation((SqlConditionNode) sc.getLeft());
      }

      if (!result && sc.getLeft() instanceof SqlFormulaColumn) {
        result = containsOperation(sc.getLeft());
      }

      if (!result && sc.getRight() instanceof SqlConditionNode) {
        result = conditionContainsOperation((SqlConditionNode) sc.getRight());
      }

      if (!result && sc.getRight() instanceof SqlFormulaColumn) {
        result = containsOperation(sc.getRight());
      }
    }

    return result;
  }

  @Override
  protected SqlTable modifyTable(SqlTable table) throws Exception {
    SqlQueryStatement query = table.getQuery();
    SqlTable childTable = table.getNestedJoin();
    SqlJoin join = table.getJoin();

    boolean changed = false;

    if (null != query) {
      NegationPushdownModifier modifier = new NegationPushdownModifier();

      // A nested query gets its own modifier over a fresh SqlParser, and the boolean returned by
      // modify decides whether this table must be rebuilt.
      changed = modifier.modify(new SqlParser(query));
    }

    if (null != childTable) {
      SqlTable newTable = modifyTable(childTable);

      // Change is detected by reference: the modify methods return the same instance when nothing
      // was rewritten.
      if (newTable != childTable) {
        changed = true;
        childTable = newTable;
      }
    }

    if (null != join) {
      SqlTable newTable = modifyTable(join.getTable());
      SqlConditionNode newCondition = modifyCondition(join.getCondition());

      if (newTable != join.getTable() ||
          newCondition != join.getCondition()) {
        changed = true;

        // The rebuilt join keeps the original join type and the each and outer flags, changing
        // only the table and the condition.
        join = new SqlJoin(join.getJoinType(), newTable, newCondition, join.isEach(), join.hasOuter());
      }
    }

    // An unchanged table is returned as the same instance, which lets the recursive callers above
    // compare by reference.
    if (changed) {
      table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
          .setAlias(table.getAlias()).setJoin(join).setNestedJoin(childTable).setQuery(query)
          .setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply())
          .setPivot(table.getPivot()).build();
    }

    return table;
  }

  @Override
  protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
    // When the column itself is an operation or contains one, the rewriter's result replaces it
    // and must be a SqlColumn.
    if (containsOperation(column)) {
      ExpressionRewriter2 rewriter = new ExpressionRewriter2();

      rewriter.rewrite(column);

      return (SqlColumn) rewriter.getResult();
    }

    if (null != column.getValueExpr() &&
        containsOperation(column.getValueExpr())) {
      ExpressionRewriter2 rewriter = new ExpressionRewriter2();

      rewriter.rewrite(column.getValueExpr());

      // The rewritten value expression is wrapped in a SqlGeneralColumn that keeps the original
      // column name.
      return new SqlGeneralColumn(column.getColumnName(), rewriter.getResult());
    }
    else if (SqlQueryChecks.isAggregated(column)) {
      // This cast assumes that aggregated columns are formula columns.
      SqlFormulaColumn formulaColumn = (SqlFormulaColumn) column;

      // Moves a NEGATE out of the aggregate; MIN and MAX are swapped.
      if (1 == formulaColumn.getParameters().size() &&
          formulaColumn.getParameters().get(0) instanceof SqlFormulaColumn) {
        SqlFormulaColumn colammFunc = (SqlFormulaColumn)formulaColumn.getParameters().get(0);

        if (StringUtils3.equalsIgnoreCase("NEGATE", colammFunc.getColumnName())) {
          // Trace for MIN(NEGATE(x)): a MAX column is built on MIN's parameter list, slot 0
          // becomes x to give MAX(x), NEGATE's slot 0 then becomes MAX(x), and NEGATE(MAX(x)) is
          // returned with the aggregate's alias. SUM(NEGATE(x)) keeps SUM and becomes
          // NEGATE(SUM(x)).
          SqlExpression negateParam0 = colammFunc.getParameters().get(0);
          if (StringUtils3.equalsIgnoreCase("MIN", formulaColumn.getColumnName())) {
            SqlFormulaColumn poppedOut = new SqlFormulaColumn("MAX", formulaColumn.getAlias(), formulaColumn.getParameters());
            poppedOut.getParameters().set(0, negateParam0);
            formulaColumn = poppedOut;
          }
          else if (StringUtils3.equalsIgnoreCase("MAX", formulaColumn.getColumnName())) {
            SqlFormulaColumn poppedOut = new SqlFormulaColumn("MIN", formulaColumn.getAlias(), formulaColumn.getParameters());
            poppedOut.getParameters().set(0, negateParam0);
            formulaColumn = poppedOut;
          }
          else {
            formulaColumn.getParameters().set(0, negateParam0);
          }

          colammFunc.getParameters().set(0, formulaColumn);
          return new SqlFormulaColumn("NEGATE", formulaColumn.getAlias(), colammFunc.getParameters());
        }
        else {
          // An aggregate over some other function goes to the base modifier; aggregates of any
          // other shape fall through and are returned unchanged.
          return super.modifyColumn(column);
        }
      }
    }

    return column;
  }

  @Override
  protected SqlExpression modifyExpression(SqlExpression expr) throws Exception {
    // Only operation expressions are rewritten here; every other expression follows the default
    // traversal.
    if (expr instanceof SqlOperationExpression) {
      ExpressionRewriter2 rewriter = new ExpressionRewriter2();

      rewriter.rewrite(expr);

      return rewriter.getResult();
    }

    return super.modifyExpression(expr);
  }
}
