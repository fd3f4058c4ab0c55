/*
 * Evaluates ABS through the shared function-formula path, then converts any non-null result to the
 * type of the first argument, which is looked up once and cached for later calls.
 */
package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

final class AbsFormula extends FunctionFormula {
    private ResultDataType cachedResultType;
    
    public AbsFormula(SqlFormulaColumn expr, List<IFormula> args) {
        super(expr, "ABS", args);
    }

    @Override
    public Object evaluate(FormulaEvaluationContext context, IResultSet results) throws Exception {
        // super.evaluate computes the raw value, and a null passes straight through without
        // conversion.
        Object result = super.evaluate(context, results);
        if (null == result)
            return null;

        ResultDataType resultDataType = this.getResultDataType(context);
        return context.getConverter().getValueAsObject(result, resultDataType.DataType, resultDataType.Scale, null);
    }

    @Override
    public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
        // The type is resolved on the first call and kept; with no arguments, or a first argument
        // with no type, the call throws instead of caching null.
        if (null == cachedResultType) {
            if (this.getArgumentCount() > 0) {
                cachedResultType = this.getArgument(0).getResultDataType(context);
            }

            if (null == cachedResultType) {
                throw ErrorFactory4.create("Formula", "Invalid {0} expression.", new Object[] { "ABS" });
            }
        }
        return cachedResultType;
    }
}
