package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class AsciiFunction extends BaseFunction {
    public AsciiFunction() {
        super("ASCII", 4, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArgCount(args);
        if (isNullValue(args[0])) {
            return null;
        }
        String arg = sharedUtils.getValueAsString(args[0], "\u0000");
        return Integer.valueOf(arg.length() > 0 ? arg.charAt(0) : '\u0000');
    }
}
