/*
 * Implements the SQL function JSON_COUNT: describe returns its metadata markup, and format3 counts
 * the non-null values that JsonSumFunction.selectValues picks from the JSON argument with the path
 * argument, returning the count as a number string.
 */
package JalraTor;

import java.util.Iterator;
import java.util.Vector;

/**
 * JSON_COUNT helper function.
 *
 */
public class JsonCountFunction2 extends NamespaceFormatter implements SqlNameMapper {

    /**
     * {@inheritDoc}
     */
    @Override
    public String describe() {
        return "<rsb:info "
                + "title='JSON_COUNT(json, jsonpath)' "
                + "desc='Returns the number of occurrences in json according to the JSONPath expression. Return value is numeric or null.'>"
                + "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />"
                + "<input name='json' desc='The JSON document to compute.' required='true'/>"
                + "<input name='jsonpath' desc='The JSONPath used to select the nodes, [x], [2..], [..8] or"
                + " [1..12] are accepted.'/>"
                + "<output desc='Returns the number of occurrences in json according to the JSONPath expression."
                + " Return value is numeric or null.' xsi:type='string'/>"
                + "</rsb:info>";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String format3(String[] in) throws ConnectorException {
        // The JSON argument is required, so an empty argument array raises an error.
        if (in.length < 1) {
            throw ErrorFactory4.create("JSON_COUNT", "You must set at least one parameter.", new Object[0]);
        }
        // A null JSON document yields SQL null rather than a count of zero.
        if (in[0] == null) {
            return null;
        }

        Vector values = JsonSumFunction.selectValues(in);
        int count = 0;

        for (Iterator itor = values.iterator(); itor.hasNext(); ) {
            Object value = itor.next();
            // Null selections are skipped: if three values are selected and one is null, the
            // result is 2.
            if (value != null) {
                count++;
            }
        }

        return StringUtils3.formatNumber(count);
    }
}
