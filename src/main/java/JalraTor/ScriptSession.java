package JalraTor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Stack;

/**
 * One script, read from its file or given as text: its elements as a tree under a script element,
 * each with the keyword that ParserFactory made of it, ready to run against a request context.
 * Only the rsb, api and arc elements become nodes; any other markup is text of the element that
 * holds it.
 */
public class ScriptSession {
    /** The script element that holds the whole script; its keyword is ref. */
    public XmlNode root;
    /** The element tree the script's settings are read from: the same tree as root. */
    public XmlNode config;
    public ElementKind ref;
    /** Whether parse reads the path as a file only, rather than as a resource first. */
    public boolean useFile = true;

    private String path;
    private String location;

    public ScriptSession(String path) {
        this.path = path;
        this.location = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Reads the script at the path given to the constructor and parses it.
     */
    public void parse() throws ConnectorException {
        String text;
        if (this.useFile) {
            try {
                text = new String(Files.readAllBytes(Paths.get(this.path)), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                throw new ConnectorException("rsb:import", "The script " + this.path + " could not be read: " + ex.getMessage(), ex);
            }
        } else {
            text = StringMatch.readResource(this.path);
        }
        load(StringUtils3.getDirectoryName(this.path), StringUtils3.getFileName(this.path), text, null, this.location);
    }

    /**
     * Parses the script text of the named script in the given folder (either may be null). The
     * tree is added under parent when one is given; location names the script in error reports and
     * defaults to its path.
     */
    public void load(String directory, String name, String text, XmlNode parent, String location) throws ConnectorException {
        if (name != null) {
            this.path = directory == null ? name : StringUtils3.joinPath(directory, name);
        }
        this.location = location != null ? location : this.path;
        this.root = new XmlNode(parent, "rsb", "script");
        this.root.source = text;
        this.root.location = this.location;
        this.root.start = 0;
        this.root.end = text.length();
        readElements(text, this.root);
        createKeywords(this.root);
        this.ref = (ElementKind) this.root.element;
        this.config = this.root;
    }

    /**
     * Runs the script against the context, from its script element.
     */
    public void run(RequestContext context) throws ConnectorException {
        if (this.ref == null) {
            throw new ConnectorException("rsb:script", "The script " + this.location + " has not been loaded.");
        }
        context.setLocation(this.location);
        this.ref.execute(context);
    }

    private static void createKeywords(XmlNode node) throws ConnectorException {
        ParserFactory.createParser(node);
        Object[] children = node.getChildren().toArray();
        for (int i = 0; i < children.length; i++) {
            createKeywords((XmlNode) children[i]);
        }
    }

    private void readElements(String text, XmlNode top) throws ConnectorException {
        Stack open = new Stack();
        XmlNode current = top;
        int contentStart = 0;
        int pos = 0;
        while ((pos = text.indexOf('<', pos)) != -1) {
            if (text.startsWith("<!--", pos)) {
                pos = skipPast(text, pos, "-->");
                continue;
            }
            if (text.startsWith("<![CDATA[", pos)) {
                pos = skipPast(text, pos, "]]>");
                continue;
            }
            if (text.startsWith("<?", pos)) {
                pos = skipPast(text, pos, "?>");
                continue;
            }
            boolean closing = text.startsWith("</", pos);
            int nameStart = pos + (closing ? 2 : 1);
            int nameEnd = nameStart;
            while (nameEnd < text.length() && !Character.isWhitespace(text.charAt(nameEnd))
                    && text.charAt(nameEnd) != '>' && text.charAt(nameEnd) != '/') {
                nameEnd++;
            }
            String qualifiedName = text.substring(nameStart, nameEnd);
            if (!OperatorDef.hasPrefix(qualifiedName)) {
                pos = nameEnd;
                continue;
            }
            int colon = qualifiedName.indexOf(':');
            String type = qualifiedName.substring(0, colon);
            String name = qualifiedName.substring(colon + 1);

            if (closing) {
                int tagEnd = text.indexOf('>', nameEnd);
                if (current == top || !qualifiedName.equals(current.getQualifiedName())) {
                    throw new ConfigurationException("rsb:parse", "The closing tag </" + qualifiedName + "> at line "
                            + lineOf(text, pos) + " does not match the open element.", current);
                }
                current.text = text.substring(contentStart, pos);
                current.end = tagEnd == -1 ? text.length() : tagEnd + 1;
                pos = current.end;
                current = (XmlNode) open.pop();
                contentStart = ((Integer) open.pop()).intValue();
                continue;
            }

            XmlNode node = new XmlNode(current, type, name);
            node.source = text;
            node.start = pos;
            node.line = lineOf(text, pos);
            node.location = this.location + ":" + node.line;
            pos = readAttributes(text, nameEnd, node);
            if (text.startsWith("/>", pos)) {
                node.text = "";
                node.end = pos + 2;
                pos += 2;
            } else {
                pos++;
                open.push(Integer.valueOf(contentStart));
                open.push(current);
                current = node;
                contentStart = pos;
            }
        }
        if (current != top) {
            throw new ConfigurationException("rsb:parse", "The element " + current.getQualifiedName() + " at line "
                    + current.line + " is not closed.", current);
        }
        top.text = text;
    }

    /**
     * Reads the attributes of an open tag up to its '>' or '/>' and returns where that stands.
     * Values may be quoted with ' or "; the five XML entities in them are decoded.
     */
    private static int readAttributes(String text, int pos, XmlNode node) throws ConnectorException {
        int length = text.length();
        while (pos < length) {
            char c = text.charAt(pos);
            if (c == '>' || text.startsWith("/>", pos)) {
                return pos;
            }
            if (Character.isWhitespace(c)) {
                pos++;
                continue;
            }
            int nameStart = pos;
            while (pos < length && text.charAt(pos) != '=' && text.charAt(pos) != '>'
                    && !Character.isWhitespace(text.charAt(pos)) && !text.startsWith("/>", pos)) {
                pos++;
            }
            String name = text.substring(nameStart, pos);
            while (pos < length && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            String value = "";
            if (pos < length && text.charAt(pos) == '=') {
                pos++;
                while (pos < length && Character.isWhitespace(text.charAt(pos))) {
                    pos++;
                }
                char quote = pos < length ? text.charAt(pos) : ' ';
                if (quote != '"' && quote != '\'') {
                    throw new ConfigurationException("rsb:parse", "The value of attribute " + name + " at line "
                            + lineOf(text, pos) + " is not quoted.", node);
                }
                int valueEnd = text.indexOf(quote, pos + 1);
                if (valueEnd == -1) {
                    throw new ConfigurationException("rsb:parse", "The value of attribute " + name + " at line "
                            + lineOf(text, pos) + " is not closed.", node);
                }
                value = decodeEntities(text.substring(pos + 1, valueEnd));
                pos = valueEnd + 1;
            }
            if (name.startsWith("xmlns")) {
                continue;
            }
            int colon = name.indexOf(':');
            node.attributes.add(new XmlAttribute(colon == -1 ? "" : name.substring(0, colon), name.substring(colon + 1), value));
        }
        throw new ConfigurationException("rsb:parse", "The element " + node.getQualifiedName() + " at line "
                + node.line + " is not closed.", node);
    }

    private static String decodeEntities(String value) {
        if (value.indexOf('&') == -1) {
            return value;
        }
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static int skipPast(String text, int pos, String end) {
        int found = text.indexOf(end, pos);
        return found == -1 ? text.length() : found + end.length();
    }

    private static int lineOf(String text, int pos) {
        int line = 1;
        for (int i = 0; i < pos; i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }
}
