/*
 * Compares an attribute value against a first parameter and returns one of two strings, while
 * describe supplies the info markup that documents the parameters. formatSingle needs at least one
 * parameter; a second and third parameter, when present, replace the default results "true" and
 * "false".
 */
package JalraTor;

public class ArrayCompareFormatter extends AttributeFormatter2 implements SqlNameMapper {
    public ArrayCompareFormatter() {
    }

    @Override
    public String describe() {
        return new StringBuilder().append("<rsb:info title='[rss:attr | ").append(StringUtils3.nameOf(this)).append("(value[, ifequals][, ifnotequals])]' desc='Compares the attribute value with the first parameter value and returns true (or ifequals) if they are equal and false")
                .append(" (or ifnotequals) if they are not.'>").append("<ns prefix=String         name=http://www.rssbus.com/formatters/string />")
                .append("<input name='value' desc='The string to compare with the attribute value.' required='true' />").append("<input name='ifequals' desc='The optional value returned if the attribute value equals the value represented by the first parameter.' default= 'true' />")
                .append("<input name='ifnotequals' desc='The optional value returned if the attribute value does not equal the value represented by the first parameter.' default= 'false' />")
                .append("<output desc='The string true/false or equals/notequals as described.'/></rsb:info>").toString();
    }

    @Override
    public String formatSingle(String attributeValue, String[] parameters) throws ConnectorException {
        // These defaults apply when the caller passes only the comparison value.
        String ifEquals = "true";
        String ifNotEquals = "false";
        if (parameters.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set at least one parameter.");
        } else {
            if (parameters.length > 1) {
                ifEquals = parameters[1];
            }

            if (parameters.length > 2) {
                ifNotEquals = parameters[2];
            }

            // The comparison is an exact String.equals, so case and whitespace matter; for
            // example, parameters {"a", "yes"} give "yes" for attribute "a" and "false" for
            // attribute "A", since no third parameter was given.
            return attributeValue.equals(parameters[0]) ? ifEquals : ifNotEquals;
        }
    }
}
