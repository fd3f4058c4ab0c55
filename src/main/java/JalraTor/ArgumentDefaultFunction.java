/*
 * Windowed aggregate whose accumulator is either taken from the argument list or started fresh.
 * Its result is the accumulator itself, once that accumulator has been finalized against the
 * window frame of its formula column.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

public class ArgumentDefaultFunction extends Aggregator {

	public ArgumentDefaultFunction(AggregateFormulaColumn column,
			ColumnInfo info, ExecutionContext context) {
		super(column, info, context);
	}

	@Override
	protected ResettableCounter getAccumulator(ValueList args, int argIndex,
			boolean isEmptyInput) {

		// An argument list with no item at argIndex has no stored accumulator, so a new one
		// starting at 0.0 is used instead.
		if (args.size()<=argIndex) {
			return new AverageAggregate(0.0);
		} else {
			return (ResettableCounter)args.getItem(argIndex);
		}

	}

	@Override
	public void init(String name, ExprNode arg1, ExprNode arg2, ExprNode arg3)
			throws Exception {
		// An ORDER BY is demanded only when no third argument was supplied.
		if (arg3 == null) {
			requireOrderBy(name);
		}
	}

	@Override
	protected Value computeValue(ResettableCounter temp, Value currentValue)
			throws Exception {
		// The cast means this aggregator only works when its formula column is a
		// WindowAggregateColumn.
		WindowAggregateColumn otherFunc = (WindowAggregateColumn)getFormulaColumn();
		int startPos = otherFunc.getStartPosition();
		int endPos = otherFunc.getEndPosition();
		boolean hasSetLimit = otherFunc.getLimitFlag()!=0;

		((AverageAggregate)temp).finalizeStats(startPos,
				endPos, hasSetLimit);

		return temp;

	}

	@Override
	public boolean isAggregate() {
		return true;
	}

	@Override
	public int getColumnType() {
		return 8;
	}

}
