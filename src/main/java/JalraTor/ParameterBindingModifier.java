/*
 * Rewrites a SQL statement so that literal values in the criteria and column clauses become
 * numbered parameters. modifyExpression turns each non-parameter value into a new expression named
 * "@n" that holds the evaluated value. It adds that expression to the statement's parameter list
 * and to those of enclosing statements, and recurses into expression lists. modifyColumn routes
 * column values through the same path, and modifyCondition skips IS and IS NOT comparisons.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ComparisonType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlModifierStatus;
import cdata.sql.SqlValueExpression;

public class ParameterBindingModifier extends SqlModifier {
	/**
	 * With -1, numbering follows the size of the statement's parameter list. Otherwise the counter
	 * advances once per converted value.
	 */
	private int paramIndex = -1;

	public void setParameterIndex(int paramIndex) {
		this.paramIndex = paramIndex;
	}

	// Replaces literal values in criteria and column lists with named "@n" parameters.
	@Override
	protected SqlExpression modifyExpression(SqlExpression expr)
			throws Exception {
		if (clause == CLAUSE_TYPE.CRITERIA || clause == CLAUSE_TYPE.COLUMNS)
			if (expr instanceof SqlValueExpression) {
				SqlValueExpression sqlValueExpr = (SqlValueExpression) expr;
				if (!sqlValueExpr.isParameter()) {
					String name;
					int index;
					// With paramIndex 3 the next value becomes @4. With -1 and two existing
					// parameters it becomes @3.
					if (paramIndex != -1) {
						index = ++paramIndex;
					} else {
						index = statement.getParameterList().size() + 1;
					}
					name = "@" + index;
					SqlValueExpression exp = new SqlValueExpression(name,
							sqlValueExpr.evaluate());
					statement.getParameterList().add(exp);
					// Walks statusStack from top to bottom, so each enclosing statement that has a
					// parameter list receives the same expression object.
					for (int i = statusStack.size() - 1; i >= 0; i--) {
						SqlModifierStatus status = statusStack.elementAt(i);
						if (status.Statement != null
								&& status.Statement.getParameterList() != null) {
							status.Statement.getParameterList().add(exp);
						}
					}
					return exp;
				}
			} else if (expr instanceof SqlExpressionList) {
				SqlExpressionList sqlExprList = (SqlExpressionList) expr;
				SqlExpression[] exprs = sqlExprList.getExprList();
				for (int i = 0; i < exprs.length; i++) {
					// Each element goes back through this method, so nested lists are converted
					// too, and the same list object is returned.
					exprs[i] = modifyExpression(exprs[i]);
				}
				return expr;
			}
		return super.modifyExpression(expr);
	}

	@Override
	protected SqlColumn modifyColumn(SqlColumn col) throws Exception {
		if ((clause == CLAUSE_TYPE.COLUMNS)
				&& (col instanceof SqlGeneralColumn)) {
			SqlGeneralColumn gc = (SqlGeneralColumn) col;
			if (gc.getValueExpr() != null) {
				SqlExpression exp = modifyExpression(gc.getValueExpr());
				// A new column is built only when its value expression was replaced. Otherwise the
				// superclass handling applies.
				if (exp != gc.getValueExpr())
					return new SqlGeneralColumn(gc.getColumnName(), exp);
			}
		}
		return super.modifyColumn(col);
	}

	@Override
	protected SqlConditionNode modifyCondition(SqlConditionNode cn)
			throws Exception {
		// IS and IS NOT comparisons are returned as they are, without passing through
		// super.modifyCondition.
		if ((cn instanceof SqlCriteria)
				&& ((ComparisonType.IS == ((SqlCriteria) cn).getOperator()) || (ComparisonType.IS_NOT == ((SqlCriteria) cn)
						.getOperator())))
			return cn;
		return super.modifyCondition(cn);
	}
}
