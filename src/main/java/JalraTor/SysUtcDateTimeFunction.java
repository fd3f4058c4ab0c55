/*
 * Formats the current instant as a UTC timestamp string, accepting no arguments.
 */
package JalraTor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SysUtcDateTimeFunction extends NamespaceFormatter implements SqlNameMapper
{
  @Override
  public String describe()
  {
    return
     "<rsb:info "
   + "title='SYSUTCDATETIME()' "
   + "desc='Returns the current system date and time as a UTC datetime value. It is equal to GETUTCDATE.'>"
   + "<ns prefix=SqlDate     "
   + "    name=http://www.formatters.example/formatters/string"
   + " />"
   + "<output desc='The current system date formatted as specified.' xs:type='datetime'/>"
   + "</rsb:info>"
   ;
  }

  @Override
  public String format3(String[] args)
    throws ConnectorException
  {
    // Exactly zero arguments are accepted; any argument throws.
    if (args.length != 0)
      throw ErrorFactory4.create(StringUtils3.nameOf(this), "No parameters are accepted.");

    // A Date holds an instant with no zone, so the Calendar's zone does not affect the result.
    Date now = Calendar.getInstance().getTime();
    // The pattern yields UTC time with its zone offset, e.g. 2000-01-02 03:04:05 +0000.
    SimpleDateFormat formatter
      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    // Without this the formatter would use the JVM default zone and the output would not be UTC.
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    
    return formatter.format(now);
  }
}
