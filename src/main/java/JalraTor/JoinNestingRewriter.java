/*
 * Rewrites a SELECT whose FROM holds a join chain so the leading joins move into a nested derived
 * table. The chain is walked from the base table until a join matches a Join-rank operation from
 * the context or cannot be split; that join and the rest stay outside. Conjuncts split off INNER
 * join conditions move into WHERE. It returns null for non-SELECT statements, a missing table, or
 * when no join can be nested.
 */
package JalraTor;

import cdata.sql.JoinType;
import cdata.sql.OperationRank;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

class JoinNestingRewriter extends AliasRewriter {
	public static final String DERIVED_TABLE_ALIAS = "mj1234567890";

	public JoinNestingRewriter(ExpressionContext query) {
		super(query);
	}

	@Override
	public boolean needsRewrite() {
		return true;
	}

	@Override
	protected SqlQueryStatement rewriteQuery(ExpressionContext info, QueryRequest stmt)
			throws Exception {
		SqlStatement query = info.getStatement4();

		if (!(query instanceof SqlSelectStatement))
			return null;

		// A join matching a listed item, or whose condition contains one that cannot be split off,
		// stops the walk.
		@SuppressWarnings("unchecked")
		List<Object> keptBranches = info.getOperations(OperationRank.Join);
		SqlTable table = query.getTable();

		if (table == null)
			return null;

		SqlSelectStatement newQuery = (SqlSelectStatement)query.clone();
		SqlCollection<SqlJoin> nestedJoins = null;
		List<SqlConditionNode> nestedConditions = null;
		SqlConditionNode additionalConditions = null;
		SqlTable keptTable = null;
		JoinType keptJoinType = null;
		SqlConditionNode keptCondition = null;

		// Each passing join is collected with its possibly reduced condition; the first failing
		// one keeps its table and the rest of its chain.
		while (table != null && table.getJoin() != null) {
			SqlJoin join = table.getJoin();
			SqlTable castTable = table.getNestedJoin();
			table = join.getTable();

			boolean isKept = true;
			SqlConditionNode condition = join.getCondition();

			if (keptBranches != null) {
				for (Object keptBranch : keptBranches) {
					if (keptBranch == null)
						continue;

					if (keptBranch == join || keptBranch == condition) {
						isKept = false;

						break;
					}
					else if (castTable != null && (keptBranch == castTable || keptBranch == castTable.getJoin())) {
						isKept = false;

						break;
					}
					else if (ExpressionContext.nestingOf(condition, keptBranch) == ExpressionContext.NestingLevel.Nested) {
						// Inside an INNER join's condition, the listed item is split into
						// additionalConditions for WHERE and the join keeps the rest; other join
						// types stop the walk.
						if (join.getJoinType() != JoinType.INNER) {
							isKept = false;

							break;
						}

						SqlConditionNode[] split = splitJoinCondition(condition, keptBranch);

						if (split == null) {
							isKept = false;

							break;
						}

						additionalConditions = (additionalConditions == null)
								? split[0] : new SqlCondition(additionalConditions, SqlLogicalOperator.And, split[0]);
						condition = split[1];
					}
				}
			}

			if (!isKept) {
				keptCondition = condition;
				keptTable = table;
				keptJoinType = join.getJoinType();

				break;
			}

			if (nestedJoins == null) {
				nestedJoins = new SqlCollection<SqlJoin>();
				nestedConditions = new ArrayList<SqlConditionNode>();
			}

			nestedJoins.add(join);
			nestedConditions.add(condition);
		}

		if (nestedJoins == null)
			return null;

		SqlJoin rootJoin = null;

		// Built from the last join back to the first, so each table carries the join built so far
		// and the original order holds.
		for (int i = nestedJoins.size() - 1; i >= 0; i--) {
			SqlTable castTable = cloneTableWithJoin(nestedJoins.get(i).getTable(), rootJoin);
			SqlConditionNode condition = nestedConditions.get(i);

			JoinType joinType = nestedJoins.get(i).getJoinType();

			rootJoin = new SqlJoin(joinType, castTable, condition);
		}

		SqlTable derivedTable = cloneTableWithJoin(newQuery.getTable(), rootJoin);
		SqlJoin castJoin = keptTable == null ? null : new SqlJoin(keptJoinType, keptTable, keptCondition);

		// For A JOIN B JOIN C JOIN D with the join to C listed, FROM becomes a newly aliased table
		// nesting A JOIN B, joined to C and its chain.
		newQuery.setTable(SqlTable.createBuilder(null, null, nextAlias(DERIVED_TABLE_ALIAS)).setJoin(castJoin)
				.setNestedJoin(derivedTable).setQuery(null).setTableValueFunction(null).build());

		SqlConditionNode oldCondition = newQuery.getCriteria();

		// Split-off conditions are ANDed after any existing WHERE criteria.
		if (additionalConditions != null) {
			if (oldCondition != null)
				newQuery.setCriteria(new SqlCondition(oldCondition, SqlLogicalOperator.And, additionalConditions));
			else
				newQuery.setCriteria(additionalConditions);
		}

		return newQuery;
	}

	/**
	 * Copies the table's attributes but replaces its join with the one given.
	 */
	public static SqlTable cloneTableWithJoin(SqlTable table, SqlJoin join) {
		return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
				.setAlias(table.getAlias()).setJoin(join).setNestedJoin(table.getNestedJoin())
				.setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction())
				.setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
	}

	/**
	 * Searches only AND trees and returns {branch, remainder}: (x AND y) AND z with branch y gives
	 * {y, x AND z}. An OR, a non-condition operand or an unfound branch yields null.
	 */
	private SqlConditionNode[] splitJoinCondition(SqlConditionNode condition, Object selectedBranch) {
		if (!(condition instanceof SqlCondition))
			return null;

		SqlCondition qc = (SqlCondition)condition;

		if (qc.getLogicOp() != SqlLogicalOperator.And)
			return null;

		SqlExpression le = qc.getLeft();

		if (!(le instanceof SqlConditionNode))
			return null;

		SqlConditionNode left = (SqlConditionNode)le;
		SqlExpression re = qc.getRight();

		if (!(re instanceof SqlConditionNode))
			return null;

		SqlConditionNode right = (SqlConditionNode)re;

		if (left == selectedBranch)
			return new SqlConditionNode[] { left, right };

		if (right == selectedBranch)
			return new SqlConditionNode[] { right, left };

		if (ExpressionContext.nestingOf(left, selectedBranch) == ExpressionContext.NestingLevel.Nested) {
			SqlConditionNode[] split = splitJoinCondition(left, selectedBranch);

			if (split == null)
				return null;

			return new SqlConditionNode[] { split[0],
					new SqlCondition(split[1], SqlLogicalOperator.And, right) };
		}

		if (ExpressionContext.nestingOf(right, selectedBranch) == ExpressionContext.NestingLevel.Nested) {
			SqlConditionNode[] split = splitJoinCondition(right, selectedBranch);

			if (split == null)
				return null;

			return new SqlConditionNode[] { split[0],
					new SqlCondition(split[1], SqlLogicalOperator.And, left) };
		}

		return null;
	}
}
