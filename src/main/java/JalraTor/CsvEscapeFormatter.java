package JalraTor;

public class CsvEscapeFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | csvescape()]' desc='Converts the attribute value to a CSV field: a value holding a comma, a quote or a line break is quoted, and its quotes are doubled.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='A CSV-escaped version of the attribute value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (value == null) {
            return "";
        }
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
