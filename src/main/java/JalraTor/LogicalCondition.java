package JalraTor;

import cdata.sql.SqlCondition;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;

/**
 * The AND or OR of two condition nodes, evaluated in three-valued logic: FALSE AND x is FALSE,
 * TRUE OR x is TRUE, and any other mix with UNKNOWN stays UNKNOWN.
 */
class LogicalCondition extends BinaryOperation implements JoinCondition {
	private final SqlLogicalOperator logicOp;
	private final SqlJoin join;
	private final boolean forced;

	public LogicalCondition(SqlCondition source, ExprNode parent, SqlJoin join, boolean forced) {
		super(String.valueOf(source.getLogicOp()), parent, source);
		this.logicOp = source.getLogicOp();
		this.join = join;
		this.forced = forced;
	}

	public SqlLogicalOperator getLogicOp() {
		return logicOp;
	}

	@Override
	public SqlJoin getJoin() {
		return join;
	}

	@Override
	public String getAlias() {
		return join == null ? null : join.getTable().getAlias();
	}

	public boolean isForced() {
		return forced;
	}

	@Override
	protected Value combine(Value left, Value right) {
		return logicOp == SqlLogicalOperator.Or ? TriState.or(left, right) : TriState.and(left, right);
	}

	@Override
	protected Value combineAlt(Value left, Value right) {
		return combine(left, right);
	}
}
