package JalraTor;

public class UtcNowFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | utcnow([format])]' desc='Returns the current date and time on the UTC clock in the given format; the attribute value is not used.'>"
                + "<ns prefix=Date             name=http://www.rssbus.com/formatters/date />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        String format = (args != null && args.length > 0) ? args[0] : null;
        return DateTimeValue.nowUtc().format(format);
    }
}
