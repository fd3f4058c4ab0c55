/*
 * Adapts a single-value formatter to array input: format2 requires exactly one value, passes it
 * with the format arguments to the subclass's formatValue, and rewraps any failure as a
 * ConnectorException tagged with the formatter's class.
 */
package JalraTor;

public abstract class AttributeFormatter {
    public abstract String formatValue(String value, String[] format) throws ConnectorException;

    public String format2(String[] values, String[] format) throws ConnectorException {
        try {
            if (values.length > 1) {
                throw new ConnectorException(StringUtils3.getClassName(this), "This formatter accepts only single valued attributes.");
            }
            if (values.length < 1) {
                throw new ConnectorException(StringUtils3.getClassName(this), "Attribute value is required.");
            }
            return formatValue(values[0], format);
        } catch (Exception e) {
            throw new ConnectorException(StringUtils3.getClassName(this), StringUtils3.getMessage(e));
        }
    }
}
