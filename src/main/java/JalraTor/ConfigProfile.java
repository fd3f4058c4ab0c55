package JalraTor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML document held as a tree of XmlElement, read from text or a stream, or taken from an
 * element built in memory. While text is read, each element is also reported to startElement and
 * endElement, which subclasses override to pick out what they need.
 */
public class ConfigProfile extends ElementBase {
    /**
     * The document element; null until a document is loaded.
     */
    public XmlElement root;
    public XmlElement current;
    /**
     * The attributes (AtomAttribute) of the element being reported to startElement or endElement.
     */
    public Vector attributes = new Vector();
    private boolean readOnly;
    private boolean validating;
    private boolean buildDom = true;
    private boolean lenient;
    private XmlElement reported;
    /**
     * The text last loaded by loadString; null after a stream or file.
     */
    private String source;

    /**
     * The owner and context of the caller are not kept: the document stands on its own.
     */
    public ConfigProfile(Object owner, Object context) {
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * With validation on, text must be valid against the DTD it names.
     */
    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    /**
     * Without the tree, text that is read is only reported to startElement and endElement.
     */
    public void setBuildDom(boolean buildDom) {
        this.buildDom = buildDom;
    }

    public void reset() {
        root = null;
        current = null;
        reported = null;
        source = null;
        attributes = new Vector();
    }

    public void load(XmlElement element) {
        root = element;
        current = element;
    }

    public void loadString(String xml) throws ProtocolException {
        read(new InputSource(new StringReader(xml)), xml);
    }

    public void parseDocument(String xml) throws ProtocolException {
        loadString(xml);
    }

    public void parse(String xml, boolean buildDom) throws ProtocolException {
        setBuildDom(buildDom);
        loadString(xml);
    }

    public void setInput(String xml) throws ProtocolException {
        loadString(xml);
    }

    public void loadStream(InputStream stream) throws ProtocolException {
        read(new InputSource(stream), null);
    }

    public void loadFile(String path) throws ProtocolException {
        InputStream stream = null;
        try {
            stream = new FileInputStream(path);
            loadStream(stream);
        } catch (IOException ex) {
            throw new ProtocolException(ex);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Makes the element the path selects current, with its attributes in attributes. A path that
     * starts with "/" begins at the document element ("/" alone selects it), any other at the
     * current element; a step is a name, "..", "." or a 1-based "[n]", as XmlElement selects.
     */
    public void setXPath(String path) throws ProtocolException {
        XmlElement found = find(path);
        if (found == null) {
            throw new ProtocolException("No element at the XPath " + path + ".");
        }
        current = found;
        attributes = found.getAttributes();
    }

    public boolean hasXPath(String path) {
        return find(path) != null;
    }

    /**
     * With lenient on, readValue leaves its buffer as it was where the path selects no element;
     * otherwise that is an error.
     */
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    /**
     * Sets the buffer to the text of the element the path selects, without moving current.
     */
    public void readValue(String path, TextBuffer value) throws ProtocolException {
        XmlElement found = find(path);
        if (found != null) {
            value.setString(found.getText());
        } else if (!lenient) {
            throw new ProtocolException("No element at the XPath " + path + ".");
        }
    }

    private XmlElement find(String path) {
        if (root == null) {
            return null;
        }
        StringTokenizer steps = new StringTokenizer(path, "/");
        if (!path.startsWith("/")) {
            return steps.hasMoreTokens() ? current.select(steps) : current;
        }
        if (!steps.hasMoreTokens()) {
            return root;
        }
        String first = steps.nextToken();
        int bracket = first.indexOf('[');
        String name = bracket < 0 ? first : first.substring(0, bracket).trim();
        String selector = bracket < 0 ? "" : first.substring(bracket + 1, first.indexOf(']', bracket)).trim();
        if (!root.matchesName(name) || (selector.length() > 0 && !selector.equals("1"))) {
            return null;
        }
        return steps.hasMoreTokens() ? root.select(steps) : root;
    }

    /**
     * The element at the path, read without moving current.
     */
    public XmlElement getElement(String path) throws ProtocolException {
        XmlElement found = find(path);
        if (found == null) {
            throw new ProtocolException("No element at the XPath " + path + ".");
        }
        return found;
    }

    /**
     * The markup that loadString read for an element, from its offset (an element's depth) over
     * its length (its count).
     */
    public String getRange(int offset, int length) throws ProtocolException {
        if (source == null) {
            throw new ProtocolException("The XML text is kept only when it is loaded as a string.");
        }
        return source.substring(offset, offset + length);
    }

    /**
     * The markup inside the element at that range, without its start and end tags.
     */
    public String getInnerXml(int offset, int length) throws ProtocolException {
        String markup = getRange(offset, length);
        if (markup.endsWith("/>")) {
            return "";
        }
        return markup.substring(markup.indexOf('>') + 1, markup.lastIndexOf("</"));
    }

    public String getCurrentName() {
        return current.getName();
    }

    public String getText() {
        return current.getText();
    }

    public String getXText() {
        return getText();
    }

    public int getChildCount() {
        return current.getChildCount();
    }

    public Vector getChildren() {
        return current.getChildren();
    }

    /**
     * Called as each element opens, with its attributes in attributes. The names are reported
     * namespace aware: localName without its prefix, qName as written.
     */
    public void startElement(String uri, String localName, String qName, boolean namespaceAware) {
    }

    /**
     * Called as each element closes; getElementText then gives its text.
     */
    public void endElement(String uri, String localName, String qName, boolean namespaceAware) {
    }

    /**
     * The text directly inside the element being reported.
     */
    public String getElementText() {
        return reported == null ? "" : reported.getText();
    }

    /**
     * The value of the named attribute of the element being reported, or "" when it has none.
     */
    public String getAttribute(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            AtomAttribute attr = (AtomAttribute) attributes.get(i);
            if (attr.getName().equals(name)) {
                return attr.getValue();
            }
        }
        return "";
    }

    /**
     * Element and attribute names keep their prefix; an element's text is the character data
     * directly inside it, and white space between child elements is dropped. Each element holds
     * the namespaces it declares, and, for text, where its markup stands: depth is its offset and
     * count its length.
     */
    private void read(InputSource input, String text) throws ProtocolException {
        source = text;
        TreeBuilder builder = new TreeBuilder();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(validating);
            factory.newSAXParser().parse(input, builder);
        } catch (Exception ex) {
            throw new ProtocolException(ex, 1044, "Error while reading XML: " + ex.getMessage());
        }
        load(buildDom ? builder.top : null);
    }

    private class TreeBuilder extends DefaultHandler {
        XmlElement top;
        private XmlElement open;
        private Locator locator;
        private Vector lineStarts;
        private Vector declared = new Vector();

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
            declared.add(new XmlAttribute2(uri, prefix));
        }

        /**
         * Where the parser stands in the source text: just past the tag it last read.
         */
        private int offset() {
            if (source == null || locator == null) {
                return 0;
            }
            if (lineStarts == null) {
                lineStarts = new Vector();
                lineStarts.add(Integer.valueOf(0));
                for (int i = 0; i < source.length(); i++) {
                    char ch = source.charAt(i);
                    if (ch == '\n' || (ch == '\r' && (i + 1 == source.length() || source.charAt(i + 1) != '\n'))) {
                        lineStarts.add(Integer.valueOf(i + 1));
                    }
                }
            }
            return ((Integer) lineStarts.get(locator.getLineNumber() - 1)).intValue() + locator.getColumnNumber() - 1;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            Vector elementAttributes = new Vector();
            for (int i = 0; i < atts.getLength(); i++) {
                String name = atts.getQName(i);
                int colon = name.indexOf(':');
                String prefix = colon > 0 ? name.substring(0, colon) : "";
                elementAttributes.add(new AtomAttribute(colon > 0 ? name.substring(colon + 1) : name, prefix,
                        atts.getURI(i), atts.getValue(i)));
            }
            int colon = qName.indexOf(':');
            String prefix = colon > 0 ? qName.substring(0, colon) : "";
            XmlElement element = new XmlElement(open, new ResourceName(uri, localName, prefix, qName),
                    elementAttributes, declared, 0, source == null ? 0 : source.lastIndexOf('<', offset() - 1));
            declared = new Vector();
            if (open == null) {
                top = element;
            } else {
                open.appendChild(element);
            }
            open = element;
            report(element);
            ConfigProfile.this.startElement(uri, localName, qName, true);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (open != null) {
                open.appendText(new String(ch, start, length));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (open.getChildCount() > 0 && open.getText().trim().length() == 0) {
                open.setText("");
            }
            open.count = offset() - open.depth;
            report(open);
            ConfigProfile.this.endElement(uri, localName, qName, true);
            open = open.getParent();
        }

        private void report(XmlElement element) {
            reported = element;
            attributes = element.getAttributes();
        }
    }
}
