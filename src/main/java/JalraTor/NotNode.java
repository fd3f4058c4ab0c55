package JalraTor;

import cdata.sql.SqlConditionNot;
import cdata.sql.SqlJoin;

import java.util.ArrayList;
import java.util.List;

/**
 * The NOT of one condition node, in three-valued logic: TRUE and FALSE swap, UNKNOWN stays.
 */
class NotNode extends AbstractNode implements JoinCondition {
	private final SqlConditionNot source;
	private final SqlJoin join;
	private final boolean forced;
	private ChannelAccess operand;

	public NotNode(SqlConditionNot source, ExprNode parent, SqlJoin join, boolean forced) {
		super("NOT", parent);
		this.source = source;
		this.join = join;
		this.forced = forced;
	}

	public SqlConditionNot getSource() {
		return source;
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

	/**
	 * The operand is set when the old child is null or is the operand itself.
	 */
	@Override
	public void replaceChild(ChannelAccess oldChild, ChannelAccess newChild) {
		if (oldChild == null || oldChild == operand) {
			operand = newChild;
		}
	}

	@Override
	public void bindPair(ChannelAccess oldChild, ChannelAccess newChild) {
		replaceChild(oldChild, newChild);
	}

	@Override
	public List<ChannelAccess> getChildren() {
		if (operand == null) {
			return null;
		}
		List<ChannelAccess> children = new ArrayList<ChannelAccess>();
		children.add(operand);
		return children;
	}

	@Override
	public boolean isConstant() {
		return operand == null || operand.isConstant();
	}

	@Override
	protected Value process(ValueList row) throws Exception {
		Assertions.assertTrue(operand != null);
		return negate(operand.evaluate(row));
	}

	@Override
	public Value lookupOwner(ValueList row) throws Exception {
		Assertions.assertTrue(operand != null);
		return negate(operand.lookupOwner(row));
	}

	private static Value negate(Value value) {
		return TriState.equalTo(value, TriState.FALSE);
	}
}
