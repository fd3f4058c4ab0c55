package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class EomonthFunction2 extends BaseFunction
{
    
    public EomonthFunction2() 
    {
        super("EOMONTH", Types.DATE, 1, 2);
    }
    
    //This function returns a DateTimeValue with the last day of the month, advanced N number of months from start date.
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception 
	{
        checkArgCount(args);
                
        //pull the string arguments out of the argument Variables.
        if (isNullValue(args[0]))
        	return null;
        String date = sharedUtils.getValueAsString(args[0], null);
        // A missing or empty month_to_add counts as 0, giving the end of the start month.
        String months = "";
        if (args.length > 1)
        	months = sharedUtils.getValueAsString(args[1], null);
        
        //convert and verify the value length of interval
        int intervalAsInt=0;
        DateTimeValue value=null;
        
    	//string is empty or null, throw SQL error
        if (date == null || date.length() <=0)
        {
        	throw ErrorFactory4.createException("Function", ErrorFactory4.format("The value for start_date is not a valid date."));
        }
        
        //convert the string to a dateTimeValue
    	try
    	{
    		value = sharedUtils.getValueAsRSBDateTime(date, new DateTimeValue(0L)); 
    	}
    	catch(Exception ex)
		{
			throw ErrorFactory4.createException("Function", ErrorFactory4.format("The value for start_date is not a valid date."));
		}
    	
    	//convert our months to an integer        
        if (months != null && months.length() > 0)
        {
	        try
	        {
	        	intervalAsInt = sharedUtils.getValueAsInt(months, 0);
	        }
	        catch(Exception ex)
			{
				throw ErrorFactory4.createException("Function", ErrorFactory4.format("The value for month_to_add must be an integer."));
			}
	    }
        
    	//Calculate the nth month after start_date.  Since we return the last day of the previous month, start at +1
    	value.addMonths(intervalAsInt + 1);
    	    	
    	//create a new datetime value for the first day of the month
    	value = new DateTimeValue(value.getYear(), value.getMonth(), 1);

    	//Subtract 1 from the day for the last day of the previous month.
    	value.addDays(-1);    	
    	return value;      
    }




}
