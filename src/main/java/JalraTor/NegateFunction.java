/*
 * Implements NEGATE: returns zero minus a single numeric argument, keeping the boxed numeric kind
 * where Java arithmetic allows, and returns null for a null argument.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.math.BigDecimal;

// minus

public class NegateFunction extends BaseFunction {
    public static final String NAME = "NEGATE";

    public NegateFunction() {
        super(NAME, -99, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] arguments) throws Exception {
        checkArgCount(arguments);
        if (isNullValue(arguments[0])) {
            return null;
        } else if (arguments[0] instanceof Short) {
            // The short is promoted to int, so the result is an Integer; Integer.MIN_VALUE negates
            // to itself because int subtraction wraps.
            return 0 - ((Short) arguments[0]);
        } else if (arguments[0] instanceof Integer) {
            return 0 - ((Integer) arguments[0]);
        } else if (arguments[0] instanceof Long) {
            return 0 - (Long) arguments[0];
        } else if (arguments[0] instanceof Double) {
            return 0 - (Double) arguments[0];
        } else if (arguments[0] instanceof Float) {
            // Float stays float; Double stays double.
            return 0 - (Float) arguments[0];
        } else if (arguments[0] instanceof BigDecimal) {
            BigDecimal b = (BigDecimal) arguments[0];
            // The result keeps the argument's scale, so 1.50 becomes -1.50.
            return new BigDecimal("0").subtract(b);
        } else {
            // Any other type, such as a String or Byte, is rejected.
            throw ErrorFactory4.formatError("Function", ErrorFactory4.formatMessage("Invalid dataTypes for Function NEGATE."), new Object[0]);
        }
    }
}
