package JalraTor;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The XML counterpart of JsonParser's record reading: parses the text and hands each element found
 * at a record path ("/Row", "/Data/Row") to the collector through the context, the text of each
 * child element stored under the child's name. When not strict, the text may be a fragment of
 * several top-level elements, after an optional XML declaration.
 */
public class XmlParser {
    private final OperationContext context;
    private ParseListener collector;
    private boolean strict = true;

    public XmlParser(OperationContext context) {
        this.context = context;
    }

    public void setCollector(ParseListener collector) {
        this.collector = collector;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void parse(String text, String recordPath) throws ConnectorException {
        String[] names = recordPath.replaceFirst("^/+", "").split("/");
        Node top;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            String source = strict ? text : "<fragment>" + text.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</fragment>";
            Document document = builder.parse(new InputSource(new StringReader(source)));
            top = strict ? document : document.getDocumentElement();
        } catch (Exception ex) {
            throw new ConnectorException("xml", "The input is not well-formed XML: " + ex.getMessage(), ex);
        }
        if (collector != null && context != null) {
            emitRecords(top, names, 0);
        }
    }

    private void emitRecords(Node parent, String[] names, int depth) throws ConnectorException {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE || !child.getNodeName().equals(names[depth])) {
                continue;
            }
            if (depth + 1 < names.length) {
                emitRecords(child, names, depth + 1);
            } else {
                emitRecord((Element) child);
            }
        }
    }

    private void emitRecord(Element record) throws ConnectorException {
        ResultRow row = context.getSchema();
        row.removeAttribute("*");
        for (Node field = record.getFirstChild(); field != null; field = field.getNextSibling()) {
            if (field.getNodeType() == Node.ELEMENT_NODE) {
                context.putString(field.getNodeName(), field.getTextContent());
            }
        }
        collector.onRecord(context);
        row.removeAttribute("*");
    }
}
