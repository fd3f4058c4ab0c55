package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IFunctionArg;
import cdata.sql.SqlValue;

/**
 * What a function's prepare step knows of its result: the column it gives when it is evaluated
 * row by row, or the value it folds to when every argument is a constant.
 */
public class FunctionColumnInfo implements IFunctionArg {
	private ColumnInfo dynamicBinding;
	private SqlValue staticBinding;

	public FunctionColumnInfo(ColumnInfo dynamicBinding, SqlValue staticBinding) {
		this.dynamicBinding = dynamicBinding;
		this.staticBinding = staticBinding;
	}

	@Override
	public ColumnInfo getDynamicBinding() {
		return this.dynamicBinding;
	}

	@Override
	public SqlValue getStaticBinding() {
		return this.staticBinding;
	}
}
