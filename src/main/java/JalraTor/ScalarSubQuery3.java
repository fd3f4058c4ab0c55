package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlSubQueryExpression;

import java.util.List;

/**
 * Scalar sub-query value: yields at most one row's first column, or the shared null value when the
 * sub-query returns no rows.
 */
class ScalarSubQuery3 extends DerivedTable {
	private boolean allowEmpty;
	private ColumnInfo column;
	private int mode;

	public ScalarSubQuery3(boolean allowEmpty, List<Column> parentColumns, SqlSubQueryExpression expr, String prefix, ExprNode condition, boolean optimizeResult, QueryContext queryCtx, ExecutionContext executionContext) {
		super(parentColumns, expr, prefix, condition, optimizeResult, queryCtx, executionContext);
		this.allowEmpty = allowEmpty;
		// Captured once here; getColumnInfo temporarily overrides it and then restores it from the
		// execution context.
		this.mode = executionContext.getMode();
	}

	@Override
	protected SqlColumnNode createRowSource(SqlSubQueryExpression expr, String prefix,
	        ExprNode condition, boolean optimizeResult, QueryContext queryCtx, ExecutionContext executionContext) {
		return new ScalarSubQuery3(allowEmpty, copyColumns(), expr, prefix, condition,
		        optimizeResult, queryCtx, executionContext);
	}

	@Override
	protected Value parseResult(IResultSet reader) throws Exception {
		// Only the first column is read; any further columns are ignored.
		ColumnInfo column = reader.getMetadata()[0];
		Value ret;

		if (reader.next()) {
			ret = new DoubleValue(reader.getValue(0), column.getDataType(), getContext().useRsbTime());
		} else
			ret = OptionValue.NULL_VALUE;

		// A second successful next() means more than one row, which a scalar sub-query cannot
		// hold.
		if (reader.next())
			throw new Exception("Sub-query result cannot be a set of rows: " + SqlBuilder.createBuilder().buildExpr(getExpression()));

		// Column info is resolved once from the first execution and reused afterwards, including
		// by getColumnInfo.
		if (this.column == null)
			this.column = copyColumnInfo(-1, column);

		return ret;
	}

	@Override
	public boolean isDerived() {
		return allowEmpty;
	}

	@Override
	protected ColumnInfo readColumnInfo(int index, int options) throws Exception {
		if (isDerived())
			return super.readColumnInfo(index, options);

		// Until a fetch has happened there is no column info, so the sub-query is executed in mode
		// 2 to obtain it.
		if (this.column == null) {
			// run the sub-query once so that fetchNext records the column metadata
			try {
				this.mode = 2;
				execute(false);
			} finally {
				// Restored in finally so a failed metadata run does not leave later executions in
				// mode 2.
				this.mode = getContext().getMode();
			}
		}

		return copyColumnInfo(index, column);
	}

	@Override
	protected IResultSet executeSubQuery(boolean isDerived, int mode) throws Exception {
		// The caller's mode is ignored so that the mode override in getColumnInfo takes effect.
		return super.executeSubQuery(isDerived, this.mode);
	}

}
