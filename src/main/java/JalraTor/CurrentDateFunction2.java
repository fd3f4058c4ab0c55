/*
 * Formatter function that ignores its input value and parameters and returns the current date and
 * time in the "file" format of DateTimeValue.
 */
package JalraTor;

public class CurrentDateFunction2 extends AttributeFormatter implements SqlNameMapper {
	
	@Override
	public String describe() {
		StringBuilder b = new StringBuilder();
		// The title embeds this class's lower-cased type name followed by "()".
		b.append("<rsb:info title='[rss:attr | ").append(StringUtils3.getTypeName(this).toLowerCase())
			.append("()]' desc='Returns the date and time for the current system file time.'>")
			.append("<ns prefix='Date'           name=http://www.formatters.example/formatters/date />")
			.append("<output desc='Current system file time expressed as a date and time.'/></rsb:info>");
		return b.toString();
	}
	
	@Override
	public String formatValue(String value, String[] params) throws ConnectorException {
		return DateTimeValue.now().format("file");
    }
}
