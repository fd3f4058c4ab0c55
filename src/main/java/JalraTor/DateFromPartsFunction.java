/*
 * Implements a DATEFROMPARTS formatter. describe returns an info markup block that declares three
 * required integer inputs and a datetime output. format3 parses the three argument strings as
 * integers in the order year, month, day, builds a DateTimeValue from them and returns its
 * date-time string. A parse failure for any part is raised through ErrorFactory4 with a message
 * naming that part.
 */
package JalraTor;

public class DateFromPartsFunction extends NamespaceFormatter implements SqlNameMapper {
  
  @Override
  public String describe() {
    String exp = "<rsb:info title='DATEFROMPARTS(integer_year, integer_month, integer_day)' desc='Returns the datetime value for the specified year, month, and day.'>" + 
      "<ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string />" + 
      "<input name='year' desc='The integer expression specifying the year.' req='true'/><input name='month' desc='The integer expression specifying the month.' req='true'/><input name='day' desc='The integer expression specifying the day.' req='true'/>" + 
      "<output desc='The datetime expression for the specified year, month, and day.' xs:type='datetime'/>" + 
      "</rsb:info>";
    
    return exp;
  }
  
  @Override
  public String format3(String[] arr) throws ConnectorException{
  	// Only argument counts from one to three get past this guard; more than three, or none at all,
  	// are rejected here.
  	if (arr.length < 1 || arr.length > 3){
  		throw ErrorFactory4.create(StringUtils3.getClassName(this), "You must set three parameters.", new Object[0]);
  	}
  	int year;
  	try {
  		// Integer.parseInt accepts only an optionally signed run of digits that fits in an int:
  		// "12" gives 12, but "12.0", " 12" or a null entry throw, and the catch turns that into
  		// the year error.
  		year = Integer.parseInt(arr[0]);
    } catch (Exception e){
    	throw ErrorFactory4.create(StringUtils3.getClassName(this), "Year is not a valid value.", new Object[0]);
    }
  	int month;
  	try {
  		month = Integer.parseInt(arr[1]);
    } catch (Exception e){
    	throw ErrorFactory4.create(StringUtils3.getClassName(this), "Month is not a valid value.", new Object[0]);
    }
  	int day;
  	try {
  		day = Integer.parseInt(arr[2]);
    } catch (Exception e){
    	throw ErrorFactory4.create(StringUtils3.getClassName(this), "Day is not a valid value.", new Object[0]);
    }
  	
  	// The parsed month and day reach DateTimeValue without any range check in this method.
  	DateTimeValue dt = new DateTimeValue(year, month, day);
  	
  	return dt.toDateTimeString();
  }
}
