package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.FormulaBase;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IFunction;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Formula of a function call: the function is looked up once through the evaluation context, every
 * argument formula is evaluated into one argument array, and the function runs on that array. A
 * server-side function is not run here; its value is read from the result set's column.
 */
class FunctionFormula extends FormulaBase {
	/**
	 * Return type of a function whose result takes the type of its first argument.
	 */
	private static final int ARGUMENT_TYPE = -99;

	protected final SqlFormulaColumn column;
	protected final String name;
	protected final List<IFormula> args;
	// Reused for every evaluation, so evaluation is not reentrant.
	protected final Object[] arguments;
	private IFunction function;
	private ResultDataType resultType;

	public FunctionFormula(SqlFormulaColumn column, String name, List<IFormula> args) {
		this.column = column;
		this.name = name;
		this.args = args == null ? new ArrayList<IFormula>() : args;
		this.arguments = new Object[this.args.size()];
	}

	public int getArgumentCount() {
		return this.args.size();
	}

	public IFormula getArgument(int index) {
		return this.args.get(index);
	}

	@Override
	public IFunction getFunction(FormulaEvaluationContext context) throws Exception {
		if (this.function == null) {
			this.function = context.getFunction(this.column);
			if (this.function == null) {
				throw ErrorFactory4.create("Formula", "Unknown function '{0}'.", new Object[] { this.name });
			}
		}
		return this.function;
	}

	@Override
	public Object evaluate(FormulaEvaluationContext context, IResultSet results) throws Exception {
		IFunction function = getFunction(context);
		if (function.isServerSideFunction()) {
			ColumnInfo info = context.getMetadata(this.column);
			if (info == null) {
				throw ErrorFactory4.create("Formula", "Unable to find the '{0}' column in the ResultSet.", new Object[] { this.column.getAlias() });
			}
			return results.getValue(info.getOrdinal());
		}

		for (int i = 0; i < this.arguments.length; i++) {
			this.arguments[i] = getArgument(i).evaluate(context, results);
		}
		return function.evaluate(createEvalContext(context), this.arguments);
	}

	/**
	 * Constant when every argument is, as with NOW() or ABS(-4).
	 */
	@Override
	public boolean resultIsConstant() throws Exception {
		for (IFormula arg : this.args)
			if (arg == null || !arg.resultIsConstant())
				return false;
		return true;
	}

	/**
	 * The column's own metadata when the result set has it; otherwise the function's return type,
	 * or the first argument's type for a function that returns the type of its argument.
	 */
	@Override
	public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
		if (this.resultType == null) {
			ColumnInfo info = context.getMetadata(this.column);
			if (info != null) {
				this.resultType = new ResultDataType(info.getDataType(), info.getColumnSize(), info.getPrecision(), info.getScale());
			} else {
				int returnType = getFunction(context).getReturnDataType();
				if (returnType == ARGUMENT_TYPE) {
					if (getArgumentCount() == 0) {
						throw ErrorFactory4.create("Formula", "Invalid {0} expression.", new Object[] { this.name });
					}
					this.resultType = getArgument(0).getResultDataType(context);
				} else {
					int[] sizes = TypeNames.computeColumnSizesWithScale(context.getConnection(), returnType, null, null, null, false);
					this.resultType = new ResultDataType(returnType, sizes[0], sizes[1], sizes[2]);
				}
			}
		}
		return this.resultType;
	}

	protected FunctionEvaluationContext createEvalContext(FormulaEvaluationContext context) {
		return new FormulaFunc.WrappedFunctionContext(context);
	}
}
