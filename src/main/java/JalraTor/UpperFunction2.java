/*
 * SQL UPPER: a null argument yields null; anything else is turned into its string form and
 * upper-cased with the default locale.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class UpperFunction2 extends BaseFunction
{
	public UpperFunction2() {
		super("UPPER", Types.VARCHAR, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] ai) throws Exception
	{
		checkArgCount(ai);
		if(isNullValue(ai[0]))
			return null;
		else
			return sharedUtils.getValueAsString(ai[0], "").toUpperCase();
	}
}
