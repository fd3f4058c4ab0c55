/*
 * Rewrites condition trees so that NOT is pushed down into its operand instead of kept as a
 * wrapper. transform rebuilds AND/OR nodes with transformed children and passes the operand of
 * each NOT to negate. negate applies De Morgan's laws to AND/OR, cancels double negation and flips
 * comparison operators to their complement. It keeps NOT around IN-subqueries, EXISTS, FALSE, LIKE
 * and custom operators. The two methods call each other until no NOT that can be pushed further is
 * left.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;

public class NegatingModifier extends SqlModifier {

	@Override
	protected SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
		return transform(condition);
	}

	private static SqlConditionNode transform(SqlConditionNode condition) throws Exception {
		SqlConditionNode result = condition;
		if (condition instanceof SqlCondition) {
			SqlCondition cc = (SqlCondition) condition;
			SqlExpression left = cc.getLeft();
			SqlExpression right = cc.getRight();
			if (left instanceof SqlConditionNode) {
				left = transform((SqlConditionNode) left);
			}
			if (right instanceof SqlConditionNode) {
				right = transform((SqlConditionNode) right);
			}
			// A new node is built even when neither child changed.
			result = new SqlCondition(left, cc.getLogicOp(), right);
		} else if (condition instanceof SqlConditionNot) {
			SqlConditionNot cn = (SqlConditionNot) condition;
			SqlExpression con = cn.getCondition();
			// A NOT whose operand is not a condition node is returned unchanged.
			if (con instanceof SqlConditionNode) {
				result = negate((SqlConditionNode) con);
			}
		}
		return result;
	}

	private static SqlConditionNode negate(SqlConditionNode condition) throws Exception {
		SqlConditionNode result = condition;
		if (condition instanceof SqlConditionInSelect) {
			// IN with a subquery and EXISTS stay as a NOT wrapped around the original node.
			result = new SqlConditionNot(condition);
		} else if (condition instanceof SqlConditionExists) {
			result = new SqlConditionNot(condition);
		} else if (condition instanceof SqlCondition) {
			SqlCondition cc = (SqlCondition) condition;
			SqlExpression left = cc.getLeft();
			SqlExpression right = cc.getRight();
			SqlLogicalOperator op;
			if (cc.getLogicOp() == SqlLogicalOperator.And) {
				op = SqlLogicalOperator.Or;
			} else {
				op = SqlLogicalOperator.And;
			}
			// De Morgan: NOT(a AND b) becomes NOT a OR NOT b and the reverse, and transform then
			// pushes the new NOTs further. Example: NOT(x = 1 AND y > 2) ends as x <> 1 OR y <= 2.
			result = transform(new SqlCondition(new SqlConditionNot(left), op, new SqlConditionNot(right)));
		} else if (condition instanceof SqlConditionNot) {
			// Double negation: NOT NOT a becomes a, transformed so NOTs inside it are pushed down
			// too.
			result = transform(((SqlConditionNot) condition).getCondition());
		} else if (condition instanceof SqlCriteria) {
			SqlCriteria cc = (SqlCriteria) condition;
			switch (cc.getOperator()) {
				// FALSE and LIKE are wrapped in NOT rather than flipped to another operator.
				case FALSE:
					result = new SqlConditionNot(cc);
					break;
				case LIKE:
					result = new SqlConditionNot(cc);
					break;
				case EQUAL:
					result = new SqlCriteria(cc.getLeft(), ComparisonType.NOT_EQUAL, cc.getRight());
					break;
				case NOT_EQUAL:
					result = new SqlCriteria(cc.getLeft(), ComparisonType.EQUAL, cc.getRight());
					break;
				// Order comparisons flip to their complement, not their mirror: > becomes <= and
				// >= becomes <, keeping both operands in place.
				case BIGGER:
					result = new SqlCriteria(cc.getLeft(), ComparisonType.SMALLER_EQUAL, cc.getRight());
					break;
				case BIGGER_EQUAL:
					result = new SqlCriteria(cc.getLeft(), ComparisonType.SMALLER, cc.getRight());
					break;
				case SMALLER_EQUAL:
					result = new SqlCriteria(cc.getLeft(), ComparisonType.BIGGER, cc.getRight());
					break;
				case SMALLER:
					result = new SqlCriteria(cc.getLeft(), ComparisonType.BIGGER_EQUAL, cc.getRight());
					break;
				case IN:
					result = new SqlCriteria(cc.getLeft(), ComparisonType.NOT_IN, cc.getRight());
					break;
				case NOT_IN:
					result = new SqlCriteria(cc.getLeft(), ComparisonType.IN, cc.getRight());
					break;
				// IS and IS NOT swap, keeping the same right-hand side.
				case IS:
					result = new SqlCriteria(cc.getLeft(), ComparisonType.IS_NOT, cc.getRight());
					break;
				case IS_NOT:
					result = new SqlCriteria(cc.getLeft(), ComparisonType.IS, cc.getRight());
					break;
				// A custom operator has no known inverse, so it stays wrapped in NOT.
				case CUSTOM:
					result = new SqlConditionNot(cc);
					break;
				default:
					break;
			}
		}
		return result;
	}
}
