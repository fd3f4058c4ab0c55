/*
 * Writes one Atom entry element for the current result row: a title and content taken from the row
 * with fallbacks, then category and link elements built from row attributes named with optional
 * @attribute and #index suffixes. The base writer supplies the current row, the fallback text, the
 * tag helpers and the prefix list, and calls writeEntry for the body.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStreamWriter;

class AtomEntryWriter extends RssItemWriter {

    public AtomEntryWriter() {
        super();

        // Adds the two prefixes that appendElements later reads from each row to the inherited
        // acceptedPrefixes list.
        acceptedPrefixes.add("atom:category");
        acceptedPrefixes.add("atom:link");
    }

    @Override
    protected String getElementName() {
        return "entry";
    }

    @Override
    protected String getRootName() {
        return "atom";
    }

    @Override
    protected void writeEntry(OutputStreamWriter writer) throws ConnectorException, IOException {
        ResultRow row = getCurrent().getRow();
        String content = row.getAttribute("atom:content");
        String title = row.getAttribute("atom:title");

        // Content falls back to rss:description and then to fallbackText. The title falls back to
        // rss:title and then to "Untitled Item".
        if (content == null || content.equals("")) {
            content = row.getAttribute("rss:description");
        }

        if (content == null || content.equals("")) {
            content = fallbackText.toString();
        }

        if (title == null || title.equals("")) {
            title = row.getAttribute("rss:title");
        }

        if (title == null || title.equals("")) {
            title = "Untitled Item";
        }

        // Output order is fixed: title, content, every category, then every link, all built in one
        // buffer so the writer gets a single write call.
        StringBuffer sb = new StringBuffer();
        appendElement(sb, "title", title);
        appendElement(sb, "content", content);
        appendElements(row, sb, "atom:category", new String[] { "label",  "scheme" , "term"});
        appendElements(row, sb, "atom:link", new String[] { "href",  "rel" , "type", "title"});

        writer.write(sb.toString());
    }

    private void appendElements(ResultRow row, StringBuffer sb, String name, String[] attributes) throws ConnectorException {
        int count = row.getAttributeCount(name);

        // A count of 0 or 1 takes the unsuffixed branch; above that, indices run from 1 to count,
        // so a count of 3 reads atom:category#1, #2 and #3.
        if (count > 1) {
            for (int i = 1; i <= count; ++i) {
                appendElement(row, sb, name, attributes, i);
            }
        } else {
            appendElement(row, sb, name, attributes, 0);
        }
    }

    private void appendElement(ResultRow row, StringBuffer sb, String name, String[] attributes, int sub) throws ConnectorException {
        // Drops the five-character prefix, so atom:link becomes the tag link.
        String tagName = name.substring(5);
        String value;

        if (sub > 0) {
            value = row.getAttribute(name + "#" + sub);
        } else {
            value = row.getAttribute(name);
        }

        sb.append("<" + tagName);

        for(int i = 0; i < attributes.length; ++i) {
            String attr;

            if (sub > 0) {
                attr = row.getAttribute(name + "@" + attributes[i] + "#" + sub);
            } else {
                attr = row.getAttribute(name + "@" + attributes[i]);
            }

            // Empty or missing attributes are left out; with sub 2 and only atom:link@href#2 set,
            // this builds <link href="..." > followed by the value and the closing tag.
            if (attr != null && !attr.equals("")) {
                sb.append(" " + attributes[i] + "=\"" + escape(attr) + "\" ");
            }
        }

        sb.append(">");
        sb.append(value);
        sb.append("</" + tagName + ">");
    }
}
