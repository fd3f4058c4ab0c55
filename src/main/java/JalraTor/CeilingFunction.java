/*
 * Implements a CEILING function: a null argument returns null, and anything else is read as a
 * double, rounded up and returned as an int.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class CeilingFunction extends BaseFunction {
    public CeilingFunction() {
        super("CEILING", 4, 1, 255);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext sfc, Object[] args) throws Exception {
        checkArgCount(args);
        if (isNullValue(args[0]))
            return null;

        double input = DataTypeConverter.getValueAsDouble(args[0], 0.0);
        double result = Math.ceil(input);
        // For example, 2.1 gives 3.0 and -2.7 gives -2.0 before the int conversion.
        return DataTypeConverter.getValueAsInt(result, 0);
    }
}
