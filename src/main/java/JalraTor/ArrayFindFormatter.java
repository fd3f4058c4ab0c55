package JalraTor;

public class ArrayFindFormatter implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | arrayfind(value)]' desc='Returns the index of the first element of the attribute array that equals the value, or -1 if no element does.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<input name='value' desc='The value to find.' required='true' />"
                + "<output desc='The zero-based index of the element, or -1.'/></rsb:info>";
    }

    @Override
    public String format2(String[] values, String[] parameters) throws ConnectorException {
        if (parameters == null || parameters.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (parameters[0] == null ? values[i] == null : parameters[0].equals(values[i])) {
                    return String.valueOf(i);
                }
            }
        }
        return "-1";
    }
}
