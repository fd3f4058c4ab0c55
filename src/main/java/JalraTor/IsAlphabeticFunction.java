/*
 * Scalar function returning 1 when its one argument, read as a string, is non-empty and every
 * character is alphabetic, otherwise 0.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class IsAlphabeticFunction extends BaseFunction {

	/**
	 * Creates an instance of the scalar function "ISALPHABETIC".
	 */
	public IsAlphabeticFunction() {
		super("ISALPHABETIC", 4, 1, 1);
	}
	
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] row)
	   throws Exception
	{
		checkArgCount(row);

		String v = sharedUtils.getValueAsString(row[0], null);
		
		// Null and empty input both give 0.
		if(v == null || v.length() == 0)
			return 0;

		for(int i = 0; i < v.length(); i++) {
			if(!Character.isAlphabetic(v.charAt(i)))
				return 0;
		}

		return 1;
	}
}
