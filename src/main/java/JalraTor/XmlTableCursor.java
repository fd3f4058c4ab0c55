package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.SqlCrossApply;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the rows of XML_TABLE: each node that the root path (an XPath, "/*" when none is given)
 * selects in the source column's XML is a row, and its child elements and attributes are the
 * columns, a repeated name read as "name[2]".
 */
class XmlTableCursor extends BaseResultCursor {

    private XPath xpath;
    private NodeList rows;
    private Node current;

    public XmlTableCursor(IResultSet resultSet, int maxRows, SqlCrossApply crossApply) throws Exception {
        super(resultSet, maxRows, crossApply);
    }

    @Override
    protected String normalizeName(String rootPath) {
        return StringUtils3.isNullOrEmpty(rootPath) ? "/*" : rootPath;
    }

    @Override
    protected boolean[] parseValue(String value, String rootPath) {
        this.current = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(value)));
            this.xpath = XPathFactory.newInstance().newXPath();
            this.rows = (NodeList) this.xpath.evaluate(rootPath, document, XPathConstants.NODESET);
        } catch (Exception e) {
            this.rows = null;
        }
        int count = this.rows == null ? 0 : this.rows.getLength();
        return new boolean[] {count > 1, count == 0};
    }

    @Override
    protected void resetSource(boolean empty) throws Exception {
        if (empty) {
            this.rows = null;
        }
        this.current = null;
    }

    @Override
    protected boolean matchesRow(String rootPath, int position) {
        if (this.rows == null || position < 1 || position > this.rows.getLength()) {
            this.current = null;
            return false;
        }
        this.current = this.rows.item(position - 1);
        return true;
    }

    @Override
    protected String readColumnValue(String path) throws Exception {
        if (this.current == null) {
            return null;
        }
        if (StringUtils3.areEqual("##value", path)) {
            return this.current.getTextContent();
        }
        Node node = (Node) this.xpath.evaluate(path, this.current, XPathConstants.NODE);
        if (node == null && path.indexOf('[') < 0) {
            node = (Node) this.xpath.evaluate("@" + path, this.current, XPathConstants.NODE);
        }
        return node == null ? null : node.getTextContent();
    }

    @Override
    protected int getColumnCount() {
        return childNames().size();
    }

    @Override
    protected String getColumnName(int index) {
        return childNames().get(index);
    }

    private ArrayList<String> childNames() {
        ArrayList<String> names = new ArrayList<String>();
        if (this.current != null) {
            NodeList children = this.current.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    names.add(children.item(i).getNodeName());
                }
            }
        }
        return names;
    }
}
