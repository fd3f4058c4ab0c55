/*
 * Sums numbers picked out of a JSON document by a simplified JSONPath. format3 checks its
 * arguments, and selectValues splits the path into a parser path prefix, a bracket selector and a
 * suffix. It then walks the children under the prefix and returns the text found at each chosen
 * child, which format3 adds up and formats.
 */
package JalraTor;

import java.util.Vector;

public class JsonSumFunction extends NamespaceFormatter implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='JSON_SUM(json, jsonpath)' desc='Compute the summary value in json according to the JSONPath expression. "
                + "Return value is numeric or null.'>"
                + "<ns prefix=SqlString         name=http://www.acme.example/formatters/string />"
                + "<input name='json' desc='The JSON document to compute.' required='true'/><input name='jsonpath' desc='The JSONPath used to select the nodes, "
                + "[x], [2..], [..8] or [1..12] are accepted.'/><output desc='Compute the summary value in json according to the JSONPath expression. "
                + "Return value is numeric or null.' xsi:type='string'/>" + "</rsb:info>";
    }

    @Override
    public String format3(String[] args) throws ConnectorException {
        // The JSON argument is required, but a null document gives a null result rather than zero.
        if (args.length < 1)
            throw ErrorFactory4.newError("JSON_SUM", "You must set at least one parameter.");
        if (args[0] == null)
            return null;

        Vector selectValues = selectValues(args);
        double sum = 0;
        for (Object object : selectValues) {
            String value = (String) object;
            try {
                // An entry is null when a selected child lacked the suffix path; it still goes to
                // parseDouble with 0.0 as default, and any exception becomes a DataFormatException
                // naming the value.
                sum += StringUtils3.parseDouble(value, 0.0);
            } catch (Exception ex) {
                throw new DataFormatException("The value " + object + " is not a numeric.");
            }
        }
        return StringUtils3.formatNumber(sum);
    }

    public static Vector selectValues(String[] args) throws ConnectorException {
        try {
            String json = args[0];
            String path = "";

            if (args.length >= 2) {
                path = args[1];
            }

            boolean isRelativePath = false;
            // A path not starting with "/" counts children from 0, so "a[1]" picks the second
            // child while "/a[1]" picks the first.
            if (!path.startsWith("/")) {
                isRelativePath = true;
            }

            // The "$" is stripped after the relative check, so "$"-paths count from 0.
            if (path.startsWith("$")) {
                path = path.substring(1);
            }

            StringBuffer prePath = new StringBuffer();
            StringBuffer subPath = new StringBuffer();
            String index = "";

            prePath.append("/json/");

            int pos1 = path.indexOf("[");
            int pos2 = path.indexOf("]");
            String temp;

            // Only the first "[" and first "]" split the path. For "items[1..3].price", dots
            // become slashes, giving prefix "/json/items/", suffix "/price" and selector "1..3".
            // Without brackets the prefix stays "/json/" and every child is taken.
            if (pos1 != -1 && pos2 != -1) {
                temp = path.substring(0, pos1);
                temp = temp.replace('.', '/');
                prePath.append(temp);
                if (!temp.endsWith("/") && temp.length() > 0)
                    prePath.append("/");

                temp = path.substring(pos2 + 1);
                temp = temp.replace('.', '/');
                if (!temp.startsWith("/") && temp.length() > 0)
                    subPath.append("/");
                subPath.append(temp);

                index = path.substring(pos1 + 1, pos2);
            }

            boolean isAll = false;
            boolean isRange = false;
            int fromSeq = -1;
            int toSeq = -1;
            try {
                if (index.length() > 0) {
                    int pos0 = index.indexOf("..");
                    // Each side of "a..b" goes through toInt with -1 as default. An upper bound of
                    // -1 means no limit, so "[2..]" takes 2 onward, and a lower bound of -1
                    // excludes nothing.
                    if (pos0 > -1) {
                        isRange = true;
                        fromSeq = StringUtils3.toInt(index.substring(0, pos0), -1);
                        toSeq = StringUtils3.toInt(index.substring(pos0 + 2), -1);
                    } else {
                        if (index.equalsIgnoreCase("x")) {
                            isAll = true;
                        } else {
                            fromSeq = StringUtils3.toInt(index, -1);
                        }
                    }
                } else {
                    // [], equal to[x].
                    isAll = true;
                }
            } catch (ConnectorException ex) {
                throw new DataFormatException("Invalid path : " + path + ", " + ErrorMessages.getMessage(ex));
            }

            JsonParser jh = new JsonParser(null, new Object());
            jh.setStrict(false);
            jh.parseText(json);
            // Zero-basing is set after parsing and must agree with the seq numbering below,
            // because seq is written into the lookup path's bracket.
            jh.setXPathZeroBased(isRelativePath);

            Vector result = new Vector();
            JsonPathNode node = jh.getNode(prePath.toString());
            if (node != null) {
                int count = node.getChildCount();
                for (int i = 0; i < count; i++) {
                    // seq is i for relative paths and i + 1 for absolute ones.
                    int seq = i;
                    if (!isRelativePath)
                        seq++;

                    boolean isSelected = false;

                    if (isRange) { // range.
                        if (seq >= fromSeq && (seq <= toSeq || toSeq == -1)) {
                            isSelected = true;
                        }
                    } else if (isAll) { // all.
                        isSelected = true;
                    } else { // index.
                        if (seq == fromSeq) {
                            isSelected = true;
                        }
                    }

                    if (isSelected) {
                        String json0 = null;
                        // This builds a path such as "/json/items/[2]/price"; the text is read
                        // only after hasPath succeeds, else null keeps one entry per selected
                        // child.
                        if (jh.hasPath(prePath.toString() + "[" + seq + "]" + subPath.toString())) {
                            json0 = jh.getTextValue();
                        }
                        result.add(json0);
                    }
                }
            }

            return result;
        } catch (Exception ex) {
            // Every failure, including the DataFormatExceptions raised above, is rethrown as a
            // DataFormatException carrying the message.
            throw new DataFormatException(ErrorMessages.getMessage(ex));
        }
    }
}
