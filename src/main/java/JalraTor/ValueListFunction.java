package JalraTor;

/**
 * The values of its arguments taken together as one row value: the pivot column and value pair
 * that a pivot aggregation collects, or the value of a plain function that CROSS APPLY joins.
 */
class ValueListFunction extends ExpressionList {
	public static final String FUNCTION_NAME = "_@@@VALUE_LIST@@@_";
	public static final String SUBSTITUTION_FUNCTION = FUNCTION_NAME;

	private final ExecutionContext context;

	public ValueListFunction(String name, ExprNode parent, ExecutionContext context) {
		super(name, parent);
		this.context = context;
	}

	/**
	 * The values of the arguments for the row, in order, as one row.
	 */
	@Override
	public Value next(ValueList row) throws Exception {
		FixedRow values = new FixedRow(getName(), context);
		for (ChannelAccess item : getChildren()) {
			values.addValue(item.evaluate(row));
		}
		return values;
	}
}
