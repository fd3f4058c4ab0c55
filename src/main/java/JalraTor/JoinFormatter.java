package JalraTor;

public class JoinFormatter implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | join(value[, ...])]' desc='Returns the attribute value followed by each parameter value, in order.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The joined string.'/></rsb:info>";
    }

    @Override
    public String format2(String[] values, String[] args) throws ConnectorException {
        if (values == null || values.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "Attribute value is required.");
        }
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(value == null ? "" : value);
        }
        if (args != null) {
            for (String arg : args) {
                sb.append(arg == null ? "" : arg);
            }
        }
        return sb.toString();
    }
}
