/*
 * Declares the shared base for aggregate functions: each takes exactly one argument, is
 * deterministic, and reports whether it runs server side from the constructor flag. Subclasses
 * supply evaluate. prepare works out the result column's type before evaluation. The sentinel -99
 * is resolved from the argument's binding and then adjusted by function name for SUM, AVG, MEDIAN
 * and COUNT.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;

abstract class AbstractAggregateFunction extends BaseFunction {
	private boolean serverSide;

	public AbstractAggregateFunction(String sName_, int jdbcType_, boolean serverSide_) {
		super(sName_, jdbcType_, 1, 1);
		serverSide = serverSide_;

	}

	@Override
	public boolean isDeterministic() {
		return true;
	}

	@Override
	public abstract Object evaluate(FunctionEvaluationContext arg0, Object[] arg1) throws Exception;


	@Override
	public IFunctionArg prepare(IFunctionArg[] args) throws Exception {
		int returnType = this.getReturnDataType();

		// -99: return type follows the argument's type
		if (returnType == -99 && this.isAggregateFunction()) {
			// The sentinel path needs exactly one argument to read a type from, so any other count
			// is rejected here.
			if (args.length != 1) {
				throw ErrorFactory4.createException("Function", ErrorFactory4.formatMessage("Wrong list of parameters in the aggregate function {0}", new Object[] { this.getName() }), new Object[0]);
			}

			// The static binding wins over the dynamic one. If neither is set, returnType stays
			// -99.
			if (args[0].getStaticBinding() != null) returnType = args[0].getStaticBinding().getDataType();
			else if (args[0].getDynamicBinding() != null) returnType = args[0].getDynamicBinding().getDataType();
			// SUM widens small integer types: type -6 becomes 4, and 4 or 5 become -5. Any other
			// type is kept.
			if (StringUtils3.namesEqual("SUM", this.getName())) {
				switch (returnType) {
					case -6:
						returnType = 4;
						break;
					case 4:
					case 5:
						returnType = -5;
						break;
				}
			} else if (StringUtils3.namesEqual("AVG", this.getName()) || StringUtils3.namesEqual("MEDIAN", this.getName())) {
				// AVG and MEDIAN keep types 3, 91, 92 and 93 and turn every other type into 8.
				switch (returnType) {
					case 3:
					case 91:
					case 92:
					case 93:
						break;
					default:
						returnType = 8;
				}
			} else if (StringUtils3.namesEqual("COUNT", this.getName())) {
				// COUNT ignores the argument's type and always reports 4.
				returnType = 4;
			}

			return new FunctionColumnInfo(new MetaInfo(-1, "", "", "", "", this.getName(), this.getName(), returnType, 0, 0, 0, 0, false, false, false, true, true, false, false, null, null, null), null);
		}
		// A return type other than -99, or a non-aggregate, is used unchanged.
		return new FunctionColumnInfo(new MetaInfo(-1, "", "", "", "", this.getName(), this.getName(), returnType, 0, 0, 0, 0, false, false, false, true, true, false, false, null, null, null), null);

	}

	@Override
	public boolean isAggregateFunction() {
		return true;
	}

	@Override
	public boolean isServerSideFunction() {
		return serverSide;
	}
}
