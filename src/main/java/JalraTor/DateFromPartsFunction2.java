package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * DATEFROMPARTS(year, month, day), returning a DateTimeValue or null.
 */
public class DateFromPartsFunction2 extends BaseFunction 
{
	public DateFromPartsFunction2()
	{
		super("DATEFROMPARTS", Types.DATE, 3, 3);
	}
		
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception 
	{
		checkArgCount(args);
		
		// if any argument is null, the function returns null.
		if (isNullValue(args[0])|| isNullValue(args[1]) || isNullValue(args[2])) {
			return null;
		}
		
		int  iYear  = sharedUtils.getValueAsInt(args[0], 0);   // extract and convert the value of the first arg
        int  iMonth = sharedUtils.getValueAsInt(args[1], 0);  // do the same thing to the month
        int  iDay = sharedUtils.getValueAsInt(args[2], 0);
        
        if (iYear < 0)
        	throw ErrorFactory4.create("Function", ErrorFactory4.message("Year is not a valid value."), new Object[0]);
        
        if (iMonth < 1 || iMonth > 12) 
        	throw ErrorFactory4.create("Function", ErrorFactory4.message("Month is not a valid value."), new Object[0]);
        
        // Only 1 to 31 is checked here, so a day past the end of a short month is not rejected at
        // this point.
        if (iDay < 1 || iDay > 31) 
        	throw ErrorFactory4.create("Function", ErrorFactory4.message("Day is not a valid value."), new Object[0]);

        return new DateTimeValue(iYear, iMonth, iDay);
	}
}
