/*
 * Rewrites SQL condition trees so that OR-ed equality and IN tests on the same column collapse
 * into one IN test. modifyCondition lets the base modifier handle a node first, then, for an OR
 * node, calls mergeOrOperands with the two operands in both orders. That method either merges two
 * sibling criteria directly through combineEquals, appendToInList or concatInLists, or passes a
 * criteria and a nested OR to mergeNestedOr. mergeNestedOr uses findMatchingCriteria to find a
 * same-column criteria anywhere down the OR chain, merges the two, and removes the matched one
 * from the nested tree by running CriteriaSubstituter over a scratch statement.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlValueExpression;

/** Merges OR-ed EQUAL / IN criteria on the same column into a single IN criteria. **/
public class OrConditionMerger extends SqlModifier {

  @Override
  protected SqlConditionNode modifyCondition(SqlConditionNode sqlConditionNode)
      throws Exception {
    // Merging is only attempted on the node the base modifier returns, so any rewrite the base
    // class makes is already in place.
    SqlConditionNode superRes = super.modifyCondition(sqlConditionNode);
    if (superRes instanceof SqlCondition) {
      SqlCondition parent = (SqlCondition) superRes;
      SqlExpression left = parent.getLeft(), right = parent.getRight();
      if (parent.getLogicOp() == SqlLogicalOperator.Or) {
        SqlConditionNode mergeLToR = mergeOrOperands(parent, left, right);
        if (mergeLToR != null) {
          return mergeLToR;
        } else {
          // The second attempt swaps the operands, so the EQUAL-then-IN rule and the nested-OR
          // rule also catch the mirrored shapes, for example "col IN (1,2) OR col = 3".
          SqlConditionNode mergeRToL = mergeOrOperands(parent, right, left);
          if (mergeRToL != null) {
            return mergeRToL;
          }
        }
      }
    }
    return superRes;
  }

  /**
   * Returns the merged node, or null when a and b fit none of the four patterns; the SqlCriteria
   * casts run only after isComparisonOf has confirmed that both sides are criteria with a column
   * on the left.
   */
  private SqlConditionNode mergeOrOperands(SqlCondition parent,
      SqlExpression a, SqlExpression b) throws ConnectorException {
    if (isComparisonOf(a, ComparisonType.EQUAL)
        && isComparisonOf(b, ComparisonType.EQUAL)
        && sameColumn((SqlCriteria) a, (SqlCriteria) b)) {
      // For example, "col = 1 OR col = 2" becomes "col IN (1, 2)".
      return combineEquals((SqlCriteria) a, (SqlCriteria) b);
    } else if (isComparisonOf(a, ComparisonType.EQUAL)
        && isComparisonOf(b, ComparisonType.IN)
        && sameColumn((SqlCriteria) a, (SqlCriteria) b)) {
      return appendToInList((SqlCriteria) a, (SqlCriteria) b);
    } else if (isComparisonOf(a, ComparisonType.IN)
        && isComparisonOf(b, ComparisonType.IN)
        && sameColumn((SqlCriteria) a, (SqlCriteria) b)) {
      // For example, "col IN (1) OR col IN (2, 3)" becomes "col IN (1, 2, 3)".
      return concatInLists((SqlCriteria) a, (SqlCriteria) b);
    } else if ((isComparisonOf(a, ComparisonType.EQUAL)
        || isComparisonOf(a, ComparisonType.IN)) && b instanceof SqlCondition
        && ((SqlCondition) b).getLogicOp() == SqlLogicalOperator.Or) {
      // The argument order is swapped on purpose: mergeNestedOr takes the outer OR, then the
      // nested OR to search, then the lone criteria.
      return mergeNestedOr(parent, (SqlCondition) b, (SqlCriteria) a);
    }
    return null;
  }

  /**
   * Builds "(nested OR without match) OR merged". For example, "a = 1 OR (b = 2 OR a = 3)" finds a
   * = 3, merges it into a IN (1, 3), strips it from the nested tree and returns "b = 2 OR a IN (1,
   * 3)".
   */
  private SqlConditionNode mergeNestedOr(SqlCondition reference,
      SqlCondition parent, SqlCriteria child)
      throws ConnectorException {
    SqlCriteria match = findMatchingCriteria(child, parent);
    if (match != null) {
      SqlConditionNode mergeRes = null;
      // The argument order decides the order of values in the IN list: when both sides are IN,
      // child's values come first; when only one side is IN, the other side's value is appended to
      // that list.
      if (match.getOperator() == ComparisonType.EQUAL) {
        if (child.getOperator() == ComparisonType.EQUAL) {
          mergeRes = combineEquals(child, match);
        } else if (child.getOperator() == ComparisonType.IN) {
          mergeRes = appendToInList(match, child);
        }
      } else if (match.getOperator() == ComparisonType.IN) {
        if (child.getOperator() == ComparisonType.EQUAL) {
          mergeRes = appendToInList(child, match);
        } else if (child.getOperator() == ComparisonType.IN) {
          mergeRes = concatInLists(child, match);
        }
      }
      if (mergeRes != null) {
        // The matched criteria must be removed from the nested tree, or its value would appear
        // twice, once there and once in mergeRes.
        SqlExpression applied = rewriteWithCondition(parent, match);
        return new SqlCondition(applied, reference.getLogicOp(), mergeRes);
      }
    }
    return null;
  }

  private SqlExpression rewriteWithCondition(SqlCondition parent,
      SqlCriteria match) throws ConnectorException {
    // A throwaway statement gives CriteriaSubstituter, which is a statement modifier, something to
    // walk; the table name is never used.
    final SqlParser test = SqlParser.Parse("SELECT * FROM T");
    test.getStatement().addCondition(parent);
    try {
      new CriteriaSubstituter(match).modify(test);
    } catch (Exception E) {
      // Any failure during substitution is wrapped, so callers only see the declared
      // ConnectorException type.
      throw new DataFormatException(E);
    }
    return test.getStatement().getCriteria();
  }

  /**
   * Searches the direct operands first, left before right, and only then recurses, again left
   * before right, so the first same-column criteria found wins.
   */
  private SqlCriteria findMatchingCriteria(SqlCriteria child,
      SqlCondition parent) {
    if ((isComparisonOf(parent.getLeft(), ComparisonType.EQUAL)
        || isComparisonOf(parent.getLeft(), ComparisonType.IN))
        && sameColumn(child, (SqlCriteria) parent.getLeft())) {
      return (SqlCriteria) parent.getLeft();
    } else if ((isComparisonOf(parent.getRight(), ComparisonType.EQUAL)
        || isComparisonOf(parent.getRight(), ComparisonType.IN))
        && sameColumn(child, (SqlCriteria) parent.getRight())) {
      return (SqlCriteria) parent.getRight();
    } else {
      // Recursion follows only OR nodes, so any match is one disjunct of the whole OR chain and
      // can be moved out without changing which rows qualify.
      SqlCriteria match = null;
      if (parent.getLeft() instanceof SqlCondition
          && ((SqlCondition)parent.getLeft()).getLogicOp() == SqlLogicalOperator.Or) {
        match = findMatchingCriteria(child, (SqlCondition) parent.getLeft());
      }
      if (match == null
          && parent.getRight() instanceof SqlCondition
          && ((SqlCondition)parent.getRight()).getLogicOp() == SqlLogicalOperator.Or) {
        match = findMatchingCriteria(child, (SqlCondition) parent.getRight());
      }
      return match;
    }
  }

  /**
   * Both arguments must already have passed isComparisonOf, since the casts assume a column on the
   * left.
   */
  private static boolean sameColumn(SqlCriteria a, SqlCriteria b) {
    return StringUtils3.areEqual(((SqlGeneralColumn)a.getLeft()).getColumnName(),
        ((SqlGeneralColumn)b.getLeft()).getColumnName());
  }

  /**
   * Accepts only "column op value" or "column op list" shapes; anything else, such as a column
   * compared with another column, is left unmerged.
   */
  private static boolean isComparisonOf(SqlExpression node, ComparisonType t) {
    return node instanceof SqlCriteria
        && ((SqlCriteria) node).getOperator() == t
        && ((SqlCriteria) node).getLeft() instanceof SqlGeneralColumn
        && (((SqlCriteria) node).getRight() instanceof SqlValueExpression
        || ((SqlCriteria) node).getRight() instanceof SqlExpressionList);
  }

  /**
   * Keeps a's column and puts a's value before b's value in the list.
   */
  private static SqlConditionNode combineEquals(SqlCriteria a, SqlCriteria b) {
    SqlValueExpression valA = (SqlValueExpression) a.getRight(),
                       valB = (SqlValueExpression) b.getRight();
    return new SqlCriteria(a.getLeft(), ComparisonType.IN,
                           new SqlExpressionList(new SqlExpression[]{valA, valB}));
  }

  /**
   * Copies b's existing IN list and adds a's value at the end, so a = 5 with b IN (1, 2) gives IN
   * (1, 2, 5); the column is taken from b.
   */
  private static SqlConditionNode appendToInList(SqlCriteria a,
                                                  SqlCriteria b) {
    SqlExpression[] current =
        ((SqlExpressionList) b.getRight()).getExprList();
    SqlExpression[] updated =
        new SqlExpression[current.length+1];
    for (int i = 0; i < current.length; i++) {
      updated[i] = current[i];
    }
    updated[updated.length-1] = a.getRight();
    return new SqlCriteria(b.getLeft(), ComparisonType.IN,
        new SqlExpressionList(updated));
  }

  private static SqlConditionNode concatInLists(SqlCriteria a, SqlCriteria b) {
    SqlExpression[] xa = ((SqlExpressionList)a.getRight()).getExprList();
    SqlExpression[] xb = ((SqlExpressionList)b.getRight()).getExprList();
    SqlExpression[] combined = new SqlExpression[xa.length+xb.length];
    // With 2 values in xa and 3 in xb, indexes 0 and 1 take xa[0..1], and indexes 2 to 4 take xb[i
    // - 2].
    for (int i = 0; i < combined.length; i++) {
      if (i < xa.length) {
        combined[i] = xa[i];
      } else {
        combined[i] = xb[i-xa.length];
      }
    }
    return new SqlCriteria(a.getLeft(), ComparisonType.IN,
        new SqlExpressionList(combined));
  }

  /**
   * Removes one criteria node, found by identity, by replacing any condition that holds it as a
   * direct operand with that condition's other operand.
   */
  class CriteriaSubstituter extends SqlModifier {

    private final SqlCriteria target;

    public CriteriaSubstituter(SqlCriteria target) {
      this.target = target;
    }

    @Override
    protected SqlConditionNode modifyCondition(SqlConditionNode sqlConditionNode)
        throws Exception {
      if (sqlConditionNode instanceof SqlCondition) {
        SqlCondition c = (SqlCondition) sqlConditionNode;
        SqlExpression left = c.getLeft(), right = c.getRight();
        // The reference comparison means an equal-looking criteria elsewhere in the tree is kept;
        // only the node returned by findMatchingCriteria is dropped.
        if (left instanceof SqlCriteria && left == target) {
          return (SqlConditionNode) right;
        } else if (right instanceof SqlCriteria && right == target) {
          return (SqlConditionNode) left;
        }
      }
      // Conditions that do not hold target directly go to the base modifier, which is how the
      // substitution reaches deeper nodes if the base class walks children.
      return super.modifyCondition(sqlConditionNode);
    }
  }
}
