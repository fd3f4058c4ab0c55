package JalraTor;

public class ToDateFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | todate([outputformat][, inputformat])]' desc='Reads the attribute value as a date, with the input format when one is given, and returns it in the output format.'>"
                + "<ns prefix=Date             name=http://www.rssbus.com/formatters/date />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        String outputFormat = (args != null && args.length > 0) ? args[0] : null;
        String inputFormat = (args != null && args.length > 1) ? args[1] : null;
        DateTimeValue date = (inputFormat == null || inputFormat.isEmpty())
                ? DateTimeValue.parse(value)
                : DateTimeValue.parse(value, inputFormat);
        return date.format(outputFormat);
    }
}
