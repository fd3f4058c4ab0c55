/*
 * Implements SQL SPACE(n), returning a string of n spaces with type 12 (VARCHAR); a null argument
 * gives null.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class SpaceFunction extends BaseFunction
{
    public SpaceFunction()
    {
        super("SPACE", 12, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext ctx, Object[] args) throws Exception
    {
        checkArgCount(args);
        if (isNullValue(args[0]))
        {
            return null;
        }
        int repeatCount = sharedUtils.getValueAsInt(args[0], 0);
        String result = "";
        // A zero or negative count gives an empty string, and 3 gives three spaces.
        for (int i = repeatCount; i > 0; i--)
        {
            result += ' ';
        }
        return result;
    }
}
