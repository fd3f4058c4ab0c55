/*
 * Implements the SQL CONCAT function. It joins the string form of one or more arguments in order,
 * and returns null as soon as any argument is null.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class ConcatFunction extends BaseFunction {
    public ConcatFunction() {
        // Name, type VARCHAR, and argument bounds 1 and -1.
        super("CONCAT", Types.VARCHAR, 1, -1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        // The bounds given to the superclass allow any number of arguments, but at least one.
        checkArgCount(args);
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (isNullValue(arg)) {
                return null;
            }
            buffer.append(sharedUtils.getValueAsString(arg, ""));
        }
        return buffer.toString();
    }
}
