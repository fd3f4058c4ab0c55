/*
 * Implements a FROM_UNIXTIME SQL function. describe returns its XML help text, and format3 turns a
 * numeric timestamp argument into formatted date-time text, using toDate to build the
 * DateTimeValue.
 */
package JalraTor;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Formats a unix timestamp for a date/time.
 */
public class FromUnixTimeFunction extends NamespaceFormatter implements SqlNameMapper {

  public FromUnixTimeFunction() {
    super();
  }

  @Override
  public String describe() {
return "<rsb:info title='FROM_UNIXTIME(time, format, issecond)' desc='Returns a representation of the unix_timestamp argument as a value in 'YYYY-MM-DD HH:MM:SS' or YYYYMMDDHHMMSS format.  The default format value is expressed in the current time zone'>" +
  "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />"+
  "<input name='time' desc='The time stamp value from epoch time, milliseconds is accepted.' required='true'/>"+
  "<input name='format' desc='The format of output.'/>"+
  "<input name='issecond' desc='Indicate the time stamp value is milliseconds to epoch time.'/>"+
  "<output desc='Returns a representation of the unix_timestamp argument as a value in 'YYYY-MM-DD HH:MM:SS' or YYYYMMDDHHMMSS format.' xsi:type='string'/>" +
"</rsb:info>";
  }

  @Override
  public String format3(String[] params) throws ConnectorException {
    if(params.length<1)
      throw ErrorFactory4.create("FROM_UNIXTIME", "You must set at least one parameter.");
    
    // An unparsable first argument becomes -1 instead of raising an error.
    long time = StringUtils3.parseLong(params[0], -1L);
    String format = "";
    if(params.length>1)
    {
      format=params[1];
    }
    // Seconds are the default: unless the third argument parses to false, the value is multiplied
    // by 1000, so 1 becomes 1000 ms.
    boolean issecond=true;
    if(params.length>2)
    {
      issecond=StringUtils3.toBoolean(params[2], true);
    }
    
    if(issecond)
    {
      time  = time*1000;
    }
    DateTimeValue dateTimeValue=toDate(time);
    // With no format argument, or an empty one, the output pattern is yyyy-MM-dd HH:mm:ss.
    if(StringUtils.isEmpty(format))
    {
      return dateTimeValue.format("yyyy-MM-dd HH:mm:ss");
    }
    else
    {
      return dateTimeValue.format(format);
    }
  }
  
  public DateTimeValue toDate(long date)
  throws ConnectorException{
      // The argument is taken as milliseconds since the epoch; any failure building the value is
      // rethrown as DataFormatException wrapping the cause.
      try {
        GregorianCalendar gc=new GregorianCalendar();
        gc.setTimeZone(TimeZone.getTimeZone("GMT"));
        gc.setTimeInMillis(date);
        
        return new DateTimeValue(gc.getTime());
      } catch (Exception ex) {
        throw new DataFormatException(ex);
      }
    }
}
