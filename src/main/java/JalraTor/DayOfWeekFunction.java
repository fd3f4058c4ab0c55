package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * <p>Returns a number representing the day of the week</p>
 * 
 */
public class DayOfWeekFunction extends BaseFunction {

	/**
	 * <p>Create a new instance</p>
	 */
	public DayOfWeekFunction() {
		super("DAYOFWEEK", Types.INTEGER, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext ctx, Object argvs[])
		throws Exception {
		checkArgCount(argvs);
		
		if (isNullValue(argvs[0])) {
			return null;
		}
		
		DateTimeValue date = new DateTimeValue();
		date = sharedUtils.getValueAsRSBDateTime(argvs[0], date);
		
		// One is added to what getDayOfWeek returns before it is given back.
		return date.getDayOfWeek()+1;
	}

}
