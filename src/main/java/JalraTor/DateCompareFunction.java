/*
 * Formatter that compares a date given as a parameter, or the current time, with the date in the
 * attribute value and returns the signed result as text. describe returns the help markup, and
 * formatSingle does the work, wrapping any failure in a ConnectorException named after the
 * function.
 */
package JalraTor;

public class DateCompareFunction extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
       return "<rsb:info title='[rss:attr | " + StringUtils3.getFunctionName(this) + 
	          "([value][, inputformat])]' desc='Returns a signed number indicating the relative values of dates represented by the attribute value and parameter value.'>"

	        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
    	
            + "<input name='value' desc='The optional string representation of the date that will be compared with the attribute value. Default is now.'/>"
            + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"

            + "<output desc='A signed number that will be less than 0 if date represented by attribute value is after the date represented by parameter value, 0 if they are they same, greater than 0 if  if date represented by attribute value is before the date represented by parameter value.'/>"
            + "</rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException{
       try {
          // args[0] replaces this default only when it is non-empty; args[1], if present, is the
          // input format used for both parses.
          DateTimeValue target = DateTimeValue.now();
          String fmt = null;
          if (args != null) {
            if (args.length > 1) fmt = args[1];
    	    if (args.length > 0) {
              if (!StringUtils.isEmpty(args[0])) target = DateTimeValue.parse(args[0], fmt);
	        }
          }
          // compareTo is called on the parameter date with the parsed attribute date as its
          // argument, and the integer result is turned into text.
          return StringUtils3.intToString(target.compareTo(StringUtils3.parseDate(value, DateTimeValue.now(), fmt)));
       }
       catch(Exception ex) { throw new ConnectorException(StringUtils3.getFunctionName(this), StringUtils3.exceptionMessage(ex)); }
    }
}
