package JalraTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML document held as a tree of XmlElement, read from text or a stream, or taken from an
 * element built in memory. While text is read, each element is also reported to startElement and
 * endElement, which subclasses override to pick out what they need, and to the event handler the
 * document was made with. Text may also be pushed in pieces through input and ended by flush.
 */
public class XmlDocument extends ElementBase {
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
    private boolean verbose;
    private boolean async;
    private String catalog = "";
    private String schema = "";
    private String defaultNamespace = "";
    private XmlElement reported;
    /**
     * The text last loaded by loadString; null after a stream or file.
     */
    private String source;
    /**
     * True while the owner applies its defaults.
     */
    public boolean initializing;
    private XmlDocumentHandler handler;
    private Hashtable settings = new Hashtable();
    private PushReader pushed;
    private Thread pushThread;
    private ProtocolException pushError;
    private Locator position;

    /**
     * An owner that is a XmlDocumentHandler receives the parse events; the context is not kept.
     */
    public XmlDocument(Object owner, Object context) {
        if (owner instanceof XmlDocumentHandler) {
            handler = (XmlDocumentHandler) owner;
        }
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

    public boolean isBuildDom() {
        return buildDom;
    }

    public boolean isValidating() {
        return validating;
    }

    /**
     * With verbose on, the warnings and errors the parser recovers from go to the handler's
     * onParseError, 0 for a warning and 1 for an error, with the line in the message; otherwise
     * they are dropped.
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * The XML catalog files, separated by ';', through which external DTDs and entities are
     * resolved; an identifier that no catalog names is read from where it points.
     */
    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog == null ? "" : catalog;
    }

    /**
     * The W3C XML Schema file that documents are validated against, none when empty; a document
     * that breaks it is an error.
     */
    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema == null ? "" : schema;
    }

    /**
     * The seconds that input and flush wait for the parser to read the text pushed to it, set by
     * config("Timeout=n"); 0 waits without end.
     */
    public int getTimeout() {
        String value = config("Timeout");
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    /**
     * With async on, input returns as soon as the text is handed to the parser, and the errors
     * it meets come out of flush.
     */
    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * The namespace URI that elements read without one are given.
     */
    public void setDefaultNamespace(String uri) {
        defaultNamespace = uri == null ? "" : uri;
    }

    /**
     * Lets go of the document and of any text still being pushed.
     */
    public void release() {
        close();
        reset();
    }

    /**
     * "Name=Value" stores a setting and returns ""; "Name" returns the stored value, "" when unset.
     * Names are matched without case. PreserveWhitespace=true keeps white space between child
     * elements in an element's text.
     */
    public String config(String setting) {
        int eq = setting.indexOf('=');
        if (eq < 0) {
            Object value = settings.get(setting.trim().toLowerCase());
            return value == null ? "" : (String) value;
        }
        settings.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
        return "";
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

    public void parse(String xml) throws ProtocolException {
        parseDocument(xml);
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
     * Moves to the element the path selects, if there is one.
     */
    public boolean tryXPath(String path) throws ProtocolException {
        if (!hasXPath(path)) {
            return false;
        }
        setXPath(path);
        return true;
    }

    /**
     * The path of the current element, by position from the document element: "/[1]/[2]" is the
     * second child of the document element.
     */
    public String getXPath() {
        String path = "";
        for (XmlElement element = current; element.getParent() != null; element = element.getParent()) {
            path = "/[" + (element.getParent().getChildren().indexOf(element) + 1) + "]" + path;
        }
        return "/[1]" + path;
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

    /**
     * Where the parser stands in the text it reads, 1-based; 0 before any text is read.
     */
    public int getLine() {
        return position == null ? 0 : position.getLineNumber();
    }

    public int getColumn() {
        return position == null ? 0 : position.getColumnNumber();
    }

    public String getCurrentName() {
        return current.getName();
    }

    /**
     * The markup of the current element with its namespace declarations, attributes, text and
     * children; an element's text is written before its children.
     */
    public String getCurrentXml() {
        StringBuilder out = new StringBuilder();
        writeXml(current, out);
        return out.toString();
    }

    private static void writeXml(XmlElement element, StringBuilder out) {
        out.append('<').append(element.getName());
        Vector namespaces = element.getNamespaces();
        for (int i = 0; i < namespaces.size(); i++) {
            XmlAttribute2 namespace = (XmlAttribute2) namespaces.get(i);
            out.append(namespace.getName().length() == 0 ? " xmlns" : " xmlns:" + namespace.getName());
            out.append("=\"").append(StringUtils3.xmlEncode(namespace.getValue(), true)).append('"');
        }
        Vector attributes = element.getAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            AtomAttribute attr = (AtomAttribute) attributes.get(i);
            out.append(' ').append(attr.getPrefix().length() == 0 ? attr.getName() : attr.getPrefix() + ":" + attr.getName());
            out.append("=\"").append(StringUtils3.xmlEncode(attr.getValue(), true)).append('"');
        }
        if (element.getChildCount() == 0 && element.getText().length() == 0) {
            out.append("/>");
            return;
        }
        out.append('>').append(StringUtils3.xmlEncode(element.getText(), false));
        Vector children = element.getChildren();
        for (int i = 0; i < children.size(); i++) {
            writeXml((XmlElement) children.get(i), out);
        }
        out.append("</").append(element.getName()).append('>');
    }

    public String getText() {
        return current.getText();
    }

    public void setText(String text) throws ProtocolException {
        if (readOnly) {
            throw new ProtocolException("The document is read-only.");
        }
        current.setText(text);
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
     * The namespaces (XmlAttribute2, prefix and URI) that the current element declares.
     */
    public Vector getNamespaces() {
        return current.getNamespaces();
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
     * Reads the next piece of text of a document pushed in pieces: the elements complete by its end
     * are reported before this returns. The document ends with its document element, or at flush.
     */
    public void input(char[] text, int offset, int length) throws ProtocolException {
        if (pushed == null) {
            final PushReader reader = new PushReader();
            pushed = reader;
            pushError = null;
            pushThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        read(new InputSource(reader), null);
                    } catch (ProtocolException ex) {
                        pushError = ex;
                    } finally {
                        reader.finish();
                    }
                }
            });
            pushThread.setDaemon(true);
            pushThread.start();
        }
        push(text, offset, length, false);
    }

    /**
     * Ends a document pushed through input; nothing is done when none is open.
     */
    public void flush() throws ProtocolException {
        if (pushed != null) {
            push(new char[0], 0, 0, true);
        }
    }

    /**
     * Drops a document pushed through input without ending it: its parser's thread stops and
     * nothing more of it is reported.
     */
    public void close() {
        if (pushed != null) {
            pushThread.interrupt();
            try {
                pushThread.join();
            } catch (InterruptedException ignored) {
            }
            pushed = null;
            pushThread = null;
            pushError = null;
        }
    }

    private void push(char[] text, int offset, int length, boolean last) throws ProtocolException {
        PushReader reader = pushed;
        long timeout = getTimeout() * 1000L;
        try {
            if (!reader.feed(text, offset, length, last, async && !last, timeout)) {
                close();
                throw new ProtocolException("The parser did not read the text within " + getTimeout() + " seconds.");
            }
            if (last) {
                pushThread.join();
            }
        } catch (InterruptedException ex) {
            throw new ProtocolException(ex);
        }
        if (last || reader.done) {
            pushed = null;
            pushThread = null;
        }
        if (pushError != null) {
            ProtocolException error = pushError;
            pushError = null;
            throw error;
        }
    }

    /**
     * The text pushed through input, handed to the parser's thread; feed returns once the parser
     * has read all of it and waits for more, or has stopped.
     */
    private static class PushReader extends Reader {
        private final StringBuilder pending = new StringBuilder();
        private boolean last;
        private boolean waiting;
        private boolean complete;
        volatile boolean done;

        /**
         * False when the timeout (milliseconds, 0 for none) passed before the parser read it.
         */
        synchronized boolean feed(char[] text, int offset, int length, boolean last, boolean async, long timeout)
                throws InterruptedException {
            pending.append(text, offset, length);
            this.last = last;
            waiting = false;
            notifyAll();
            long end = System.currentTimeMillis() + timeout;
            while (!async && !done && !(waiting && pending.length() == 0)) {
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    return false;
                }
                wait(timeout > 0 ? left : 0);
            }
            return true;
        }

        synchronized void complete() {
            complete = true;
        }

        synchronized void finish() {
            done = true;
            notifyAll();
        }

        @Override
        public synchronized int read(char[] buffer, int offset, int length) throws InterruptedIOException {
            while (pending.length() == 0 && !last && !complete) {
                waiting = true;
                notifyAll();
                try {
                    wait();
                } catch (InterruptedException ex) {
                    throw new InterruptedIOException();
                }
            }
            if (pending.length() == 0) {
                return -1;
            }
            int count = Math.min(length, pending.length());
            pending.getChars(0, count, buffer, offset);
            pending.delete(0, count);
            return count;
        }

        @Override
        public void close() {
        }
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
            if (schema.length() > 0) {
                factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(schema)));
            }
            javax.xml.parsers.SAXParser parser = factory.newSAXParser();
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
            if (catalog.length() > 0) {
                parser.setProperty("javax.xml.catalog.files", catalogUris());
                parser.setProperty("javax.xml.catalog.resolve", "continue");
            }
            parser.parse(input, builder);
        } catch (Exception ex) {
            throw new ProtocolException(ex, 1044, "Error while reading XML: " + ex.getMessage());
        }
        load(buildDom ? builder.top : null);
    }

    private String catalogUris() {
        StringBuilder uris = new StringBuilder();
        StringTokenizer files = new StringTokenizer(catalog, ";");
        while (files.hasMoreTokens()) {
            String file = files.nextToken().trim();
            uris.append(uris.length() == 0 ? "" : ";").append(file.indexOf(':') > 1 ? file : new File(file).toURI().toString());
        }
        return uris.toString();
    }

    private class TreeBuilder extends DefaultHandler implements LexicalHandler {
        XmlElement top;
        private XmlElement open;
        private Locator locator;
        private Vector lineStarts;
        private Vector declared = new Vector();

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
            position = locator;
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
            XmlElement element = new XmlElement(open, new ResourceName(uri.length() == 0 ? defaultNamespace : uri, localName, prefix, qName),
                    elementAttributes, declared, 0, source == null ? 0 : source.lastIndexOf('<', offset() - 1));
            declared = new Vector();
            if (open == null) {
                top = element;
            } else {
                open.appendChild(element);
            }
            open = element;
            report(element);
            XmlDocument.this.startElement(uri, localName, qName, true);
            if (handler != null) {
                handler.onStartElement(uri, localName, qName, emptyTag());
            }
        }

        @Override
        public void warning(SAXParseException ex) {
            recovered(0, ex);
        }

        @Override
        public void error(SAXParseException ex) throws SAXParseException {
            if (schema.length() > 0) {
                throw ex;
            }
            recovered(1, ex);
        }

        private void recovered(int level, SAXParseException ex) {
            if (verbose && handler != null) {
                handler.onParseError(level, "Line " + ex.getLineNumber() + ": " + ex.getMessage());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (open != null) {
                open.appendText(new String(ch, start, length));
            }
            if (handler != null) {
                handler.onText(new String(ch, start, length));
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) {
            if (handler != null) {
                handler.onIgnorableWhitespace(new String(ch, start, length));
            }
        }

        @Override
        public void processingInstruction(String target, String data) {
            if (handler != null) {
                handler.onProcessingInstruction(data.length() == 0 ? target : target + " " + data);
            }
        }

        public void comment(char[] ch, int start, int length) {
            if (handler != null) {
                handler.onComment(new String(ch, start, length));
            }
        }

        public void startCDATA() {
        }

        public void endCDATA() {
        }

        public void startDTD(String name, String publicId, String systemId) {
            if (handler != null) {
                handler.onDocType(name, systemId == null ? "" : systemId);
            }
        }

        public void endDTD() {
        }

        public void startEntity(String name) {
        }

        public void endEntity(String name) {
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (open.getChildCount() > 0 && open.getText().trim().length() == 0
                    && !config("PreserveWhitespace").equalsIgnoreCase("true")) {
                open.setText("");
            }
            open.count = offset() - open.depth;
            report(open);
            XmlDocument.this.endElement(uri, localName, qName, true);
            if (handler != null) {
                handler.onEndElement(uri, localName, qName, emptyTag());
            }
            open = open.getParent();
            if (open == null && pushed != null) {
                pushed.complete();
            }
        }

        /**
         * Whether the tag just read closes itself; known only for text loaded as a string.
         */
        private boolean emptyTag() {
            int end = offset();
            return end >= 2 && source.startsWith("/>", end - 2);
        }

        private void report(XmlElement element) {
            reported = element;
            attributes = element.getAttributes();
        }
    }
}
