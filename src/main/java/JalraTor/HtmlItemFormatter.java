/*
 * Renders a row as HTML: getName yields the closing tags, evaluate the opening tags, and
 * evaluateRow a two-column table of the row's attributes.
 */
package JalraTor;

import java.util.Arrays;

class HtmlItemFormatter implements ScalarFunction {
    public HtmlItemFormatter() {
    }

    @Override
    public String getName() throws ConnectorException {
        return "</body></html>";
    }

    @Override
    public String evaluate(ResultRow row, String[] args) throws ConnectorException {
        return "<html><body>";
    }

    @Override
    public String evaluateRow(ResultRow row) throws ConnectorException {
        String output = "<table>";
        String[] attrNames = row.getAllNames();
        // Sorting gives the table rows alphabetical attribute order.
        Arrays.sort(attrNames);

        for(int i = 0; i < attrNames.length; ++i) {
            // Reads each attribute's first value through the "#1" suffix; a null value is printed
            // as the text "null" by String.valueOf.
            String val = row.getAttribute(attrNames[i] + "#1");
            output = output + "<tr><td>" + encode(attrNames[i]) + "</td><td>" + encode(String.valueOf(val)) + "</td></tr>";
        }

        output = output + "</table>";
        return output;
    }

    /**
     * Empty text becomes an empty string; anything else goes through xmlEncode with its flag set
     * to true.
     */
    private static String encode(String text) throws ConnectorException {
        return StringUtils3.isEmpty(text) ? "" : StringUtils3.xmlEncode(text, true);
    }

    @Override
    public String getDescription() {
        return "<rsb:info title='[item.*]' descr='Formats the attributes of an item as a HTML table.'/>";
    }
}
