package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * SUBSTRING(text, start[, length]): the characters from the one-based start, to the end of the text
 * when no length is given. A start before the first character uses up part of the length, so
 * SUBSTRING('abc', 0, 2) is 'a'; a null argument gives null.
 */
public class SubstringFunction2 extends BaseFunction {
	public SubstringFunction2() {
		super("SUBSTRING", 12, 2, 3);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		checkArgCount(args);
		for (Object arg : args)
			if (isNullValue(arg))
				return null;
		String text = sharedUtils.getValueAsString(args[0], null);
		long start = sharedUtils.getValueAsInt(args[1], 1);
		long end = text.length();
		if (args.length == 3) {
			int length = sharedUtils.getValueAsInt(args[2], 0);
			if (length < 0)
				throw ErrorFactory4.create("SUBSTRING", "You must specify a positive number for the length.", new Object[0]);
			end = Math.min(start + length - 1, end);
		}
		int from = (int) Math.max(start, 1);
		return end < from ? "" : text.substring(from - 1, (int) end);
	}
}
