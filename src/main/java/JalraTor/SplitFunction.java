/*
 * Implements SPLIT(text, delimiter, index), returning one piece of the text cut at the delimiter's
 * first character.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class SplitFunction extends BaseFunction {
    public SplitFunction() {
        super("SPLIT", 12, 3, 3); //$NON-NLS-1$
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArgCount(args);
        // Any null argument, or an empty delimiter, yields null.
        if (isNullValue(args[0]) || isNullValue(args[1]) || isNullValue(args[2])) {
            return null;
        }

        String target   = sharedUtils.getValueAsString(args[0], null);
        String delimter = sharedUtils.getValueAsString(args[1], null);
        if (StringUtils3.isEmpty(delimter)) {
            return null;
        }
        int    index    = sharedUtils.getValueAsInt(args[2], 1);
        
        String[] parts  = StringUtils3.split(target, delimter.charAt(0));
        // The index counts from 1 at the start and, when negative, from the end. If split gives a,
        // b, c, then 2 gives b and -1 gives c, while 0 or 4 fall outside and give null.
        if (index < 0) {
            index = parts.length + index;
        } else {
            index--;
        }
        if (index >= 0 && index < parts.length) {
            return parts[index];
        } else {
            return null;
        }
    }
}
