/*
 * Implements the SQL function DATETIME2FROMPARTS, returning a DateTimeValue built from year,
 * month, day, hour, minute, second, a fraction value and a precision. All eight arguments are
 * first converted to int, each with its own error message. The fraction is then cut or padded to
 * precision digits, and only after that are the field ranges checked.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class Datetime2FromPartsFunction extends BaseFunction {
    
    public Datetime2FromPartsFunction() {
        // Registers the function name with a TIMESTAMP result type.
        super("DATETIME2FROMPARTS", Types.TIMESTAMP, 8, 8);
    }
    
    @Override
    public Object evaluate(FunctionEvaluationContext functCtx, Object[] theArgs) throws Exception {   
        // Arguments are read by position: 0 year, 1 month, 2 day, 3 hour, 4 minutes, 5 seconds, 6
        // fraction, 7 precision.
        checkArgCount(theArgs);    
        int year;
        try{
        	year = sharedUtils.getValueAsInt(theArgs[0], 0);
        }catch(Exception ex){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Year is not a valid value."));
        }
        
        int month;
        try{
        	month = sharedUtils.getValueAsInt(theArgs[1], 0);
        }catch(Exception ex){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Month is not a valid value."));
        }
        
        int day;
        try{
        	day = sharedUtils.getValueAsInt(theArgs[2], 0);
        }catch(Exception ex){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Day is not a valid value."));
        }

        int hour;
        try{
        	hour = sharedUtils.getValueAsInt(theArgs[3], 0);
        }catch(Exception ex){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Hour is not a valid value."));
        }

        int min;
        try{
        	min = sharedUtils.getValueAsInt(theArgs[4], 0);
        }catch(Exception ex){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Minutes is not a valid value."));
        }
        
        int sec;
        try{
        	sec = sharedUtils.getValueAsInt(theArgs[5], 0);
        }catch(Exception ex){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Seconds is not a valid value."));
        }

        int fractions;
        try{
        	fractions = sharedUtils.getValueAsInt(theArgs[6], 0);
        }catch(Exception ex){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Fraction is not valid."));
        }
        
        int precision;
        try{
        	precision = sharedUtils.getValueAsInt(theArgs[7], 0);
        }catch(Exception ex){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Precision parameter is not valid."));
        }
        
        // Negative precision is rejected here, before it could reach substring, which would throw
        // on a negative end index.
        if(precision < 0){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Precision parameter is not valid."));
        }

        // The fraction is scaled as a digit string. Fraction 5 with precision 3 is padded to
        // "500". Fraction 12345 with precision 3 is cut to "123". When the precision equals the
        // digit count, the digits are kept as they are.
        String fraction = fractions + ""; 
        if(precision > fraction.length()){
        	int toAdd = precision - fraction.length();
        	while(toAdd > 0){
        		fraction += "0";
        		toAdd--;
        	}
        }else if(precision <= 0){
        	fraction = "";
        }else{
        	fraction = fraction.substring(0, precision);
        }

        long fractionLong = 0;
        try{
        	// If the digit string cannot be converted, the fraction becomes 0 instead of failing.
        	fractionLong = sharedUtils.getValueAsInt(fraction, 0);
        }catch(Exception ex){
        	fractionLong = 0;
        }
        
        if(year < 0){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Year is not a valid value."));
        }
        
        if(month < 1 || month > 12){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Month is not a valid value."));        
        }

        // The day is only checked against 1..31 here, not against the length of the month.
        if(day < 1 || day > 31){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Day is not a valid value."));        
        }

        if(hour < 0 || hour > 23){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Hour is not a valid value."));
        }

        if(min < 0 || min > 59){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Minutes is not a valid value."));
        }

        if(sec < 0 || sec > 59){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Seconds is not a valid value."));
        }

        // A negative fraction fails here after padding; -5 with precision 3 becomes "-50", which
        // is -50.
        if(fractionLong < 0){
        	throw ErrorFactory4.error("Function", ErrorFactory4.message("Fraction is not valid."));
        }
        
        // The fraction is applied after the date and time fields are set.
        DateTimeValue date = new DateTimeValue(year, month, day, hour, min, sec);
        date.setFraction(fractionLong);
        return date;
    }
}
