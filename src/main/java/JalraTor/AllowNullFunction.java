/*
 * Returns the attribute value exactly as given, so a missing (null) value stays null; describe
 * supplies a fixed info markup string with the title, namespace and output description.
 */
package JalraTor;

public class AllowNullFunction extends AttributeFormatter implements SqlNameMapper {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | allownull()]' desc='Returns NULL if the attribute does not exist or the value if it does.'><ns prefix=" + "String         " + "name=" + "http://www.formatters.example/formatters/string" + " /><output desc='Returns NULL if the attribute does not exist or the value if it does.'/></rsb:info>";
    }

    @Override
    public String formatValue(String value, String[] arguments) throws ConnectorException {
        // The arguments are ignored, and null and non-null input both come back unchanged.
        if (value == null) {
            return null;
        }
        return value;
    }
}
