package JalraTor;

public class HighlightFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | highlight([color])]' desc='Renders the attribute value with a highlighted background, yellow by default.'>"
                + "<ns prefix=HTML             name=http://www.rssbus.com/formatters/html />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        String color = (args != null && args.length > 0 && args[0] != null && !args[0].isEmpty()) ? args[0] : "#FFFF00";
        return "<span style='background-color:" + color + "'>" + value + "</span>";
    }
}
