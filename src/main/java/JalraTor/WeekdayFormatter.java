package JalraTor;

public class WeekdayFormatter extends AttributeFormatter2 implements SqlNameMapper {

    private static final String[] DAY_NAMES = {
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    };

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | weekday()]' desc='Returns the English name of the day of the week of the date in the attribute value.'>"
                + "<ns prefix=Date             name=http://www.rssbus.com/formatters/date />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        return DAY_NAMES[DateTimeValue.parse(value).getDayOfWeek()];
    }
}
