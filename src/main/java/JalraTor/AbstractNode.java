package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * Condition node whose owner value is computed by process, with depth and size reported as
 * Integer.MAX_VALUE.
 */
public abstract class AbstractNode extends AbstractColumnSource implements
		ChannelAccess {

	protected AbstractNode(String nodealias, ExprNode condition) {
		super(nodealias, condition);
	}

	protected abstract Value process(ValueList context) throws Exception;

	@Override
	protected Value createOwner(ValueList context) throws Exception {
		return process(context);
	}

	@Override
	public String getLabel() {
		return null;
	}

	/**
	 * Its only part is itself.
	 */
	@Override
	public ExprNode[] getParts() {
		return new ExprNode[] { this };
	}

	@Override
	public int getDepth() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getSize() {
		return Integer.MAX_VALUE;
	}

	/**
	 * A condition, GROUP BY or ORDER BY node sorts after the items of the select list.
	 */
	@Override
	public int getOrdinal() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Described by its label, with no type of its own.
	 */
	@Override
	protected ColumnInfo createColumnInfo(int ordinal, int length) {
		return buildColumnInfo(ordinal);
	}
}
