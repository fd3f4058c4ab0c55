/*
 * Evaluates LOCATE with two or three arguments by delegating to a shared IndexOfFunction2 and
 * shifting its zero-based result to one-based; a null in either of the first two arguments yields
 * null.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * Implements a LOCATE sql function
 */
public class LocateFunction extends BaseFunction {
    private static final IndexOfFunction2 indexOfFunction = new IndexOfFunction2();

    public LocateFunction() {
        super("LOCATE", Types.INTEGER, 2,3);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] arguments) throws Exception {
        checkArgCount(arguments);

        if (isNullValue(arguments[0]) || isNullValue(arguments[1])) return null;

        String source = sharedUtils.getValueAsString(arguments[0], null);
        String destination = sharedUtils.getValueAsString(arguments[1], null);
        String index;

        // An optional third argument is converted from one-based to zero-based, so 3 is passed as
        // "2"; a result of -1 is returned as 0.
        if (arguments.length == 2)
            index = indexOfFunction.formatSingle(destination, new String[] {source});
        else
            index = indexOfFunction.formatSingle(destination, new String[] {source, sharedUtils.getValueAsInt(arguments[2], 0) - 1 + ""});

        // add one back to adjust for the zero-based index
        return sharedUtils.getValueAsInt(index, -1) + 1;
    }
}
