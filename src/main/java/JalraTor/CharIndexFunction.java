package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * Function that returns the index of a specified substring in a string.
 */
public class CharIndexFunction extends BaseFunction {
    /**
     * Creates the CHARINDEX function taking two or three arguments.
     */
    public CharIndexFunction() {
        // The arguments allow between two and three values.
        super("CHARINDEX", 4, 2, 3);
    }

    /**
     * Returns null if either string is null, -1 if either is empty,
     * else the index found from the optional start position.
     */
    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArgCount(args);
        if (isNullValue(args[0]) || isNullValue(args[1])) {
            return null;
        }

        // The argument order is reversed: the first argument is the text to find and the second is
        // the text searched.
        String haystack = sharedUtils.getValueAsString(args[1], null);
        String needle = sharedUtils.getValueAsString(args[0], null);
        if (haystack.length() == 0 || needle.length() == 0) {
            return -1;
        }

        int startPos = 0;
        if (args.length > 2) {
            startPos = StringUtils3.parseInt(sharedUtils.getValueAsString(args[2], null), 0);
            // The start is clamped to the range 0 to length minus 1, so a start of 10 on "abc"
            // becomes 2 and a negative start becomes 0.
            startPos = Math.min(startPos, haystack.length() - 1);
            startPos = Math.max(startPos, 0);
        }
        return IndexOfFunction.indexOf2(haystack, needle, startPos);
    }
}
