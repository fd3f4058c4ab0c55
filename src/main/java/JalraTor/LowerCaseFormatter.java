package JalraTor;

public class LowerCaseFormatter extends AttributeFormatter2 implements SqlNameMapper{

    @Override
    public String describe() {
        String name = "[rss:attr | tolower()]";
        String desc = "Returns the string represented by the attribute value with all characters converted to lowercase.";

        // The block is assembled as plain text; title and desc are inserted without escaping, so
        // they must not contain single quotes.
        StringBuilder sb = new StringBuilder();

        sb.append("<rsb:info");
        sb.append(" title='").append(name).append("'");
        sb.append(" desc='").append(desc).append("'");
        sb.append(">");
        sb.append("<ns prefix=String         name=http://www.rssbus.com/formatters/string />");
        sb.append("<output desc='A lowercase version of the attribute value.'/>");
        sb.append("</rsb:info>");

        return sb.toString();
    }

    @Override
    public String formatSingle(String value, String[] options) throws ConnectorException {
        return StringUtils3.toLowerCase(value);
    }

}
