/*
 * Implements JSON_AVG: each of the one or two arguments is turned into a string,
 * JsonSumFunction.selectValues picks the values, and their mean is returned as a double.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.util.Vector;

/**
 * Returns average of values of a key in an array.
 */
public class JsonAvgFunction extends BaseFunction {
	
	public JsonAvgFunction() {
		super("JSON_AVG", 8, 1, 2);
	}
	
	@Override
	public Object evaluate(FunctionEvaluationContext fc, Object[] paramValues) throws Exception {

		checkArgCount(paramValues);
		String[] vals = new String[paramValues.length];
		for (int i = 0; i < paramValues.length; i++) {
			Object param = paramValues[i];
			String strvalue = sharedUtils.getValueAsString(param, null);
			vals[i] = strvalue;
		}
		
		Vector avgList = JsonSumFunction.selectValues(vals);
		double num = 0;
		int count = 0;
		// Null entries are skipped and not counted, so the values "2", null and "4" give 6 / 2 =
		// 3.0.
		for (Object a : avgList) {
			if (a == null)
				continue;
			
			count++;
			String s = (String)a;
			try {
				// A parse failure is reported as a Function error naming the bad value.
				num += StringUtils3.parseDouble(s, 0.0);
			} catch (Exception e) {
				throw ErrorFactory4.createError("Function", ErrorFactory4.formatMessage("The value {0} is not a numeric.", new Object[]{s}), new Object[0]);
			}
		}
		// With no non-null values the result is SQL NULL instead of a division by zero.
		if (count == 0)
			return null;
		
		return num / count;
	}
}
