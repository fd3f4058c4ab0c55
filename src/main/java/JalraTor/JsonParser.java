package JalraTor;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * JSON engine behind JsonWriter: parses text into a tree of JsonPathNode under a root element
 * (named "json" unless set otherwise), fires element events to a JsonParserEvents listener,
 * navigates the tree by XPath ("/json/a/[2]/b") or JSONPath ("$['a'][1]") and writes the tree back
 * as compact or indented JSON. With an OperationContext and a collector it hands each record found
 * under a path to the collector instead.
 */
public class JsonParser extends SettingsBase {

    // Value kinds, as JsonWriter.writeToken numbers them: 0 object, 1 array, 2 string, 3 number,
    // 4 boolean, 5 null, 6 raw text.
    static final int OBJECT = 0;
    static final int ARRAY = 1;
    static final int STRING = 2;
    static final int NUMBER = 3;
    static final int BOOLEAN = 4;
    static final int NULL = 5;
    static final int RAW = 6;

    // StringProcessingOptions bits
    static final int DECODE_ESCAPES = 1;
    static final int TRIM_VALUES = 2;

    JsonPathNode root;
    private JsonPathNode current;
    private JsonParserEvents events;
    private OperationContext context;
    private ParseListener collector;

    private final IdentityHashMap<JsonPathNode, Integer> kinds = new IdentityHashMap<JsonPathNode, Integer>();
    private final IdentityHashMap<JsonPathNode, int[]> spans = new IdentityHashMap<JsonPathNode, int[]>();
    private final NameTable table = new NameTable();
    private final StringBuilder pending = new StringBuilder();
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    private byte[] leftover = new byte[0];
    private String source = "";
    private int pos;
    private int scanned;
    private int scanDepth;
    private boolean scanInString;
    private boolean scanEscaped;

    private String rootName = "json";
    private boolean buildDom = true;
    private boolean streaming;
    private boolean strict = true;
    private boolean cacheContent;
    private boolean ignoreExtraChars = true;
    private boolean fireOnBrackets;
    private boolean fireElementEvents = true;
    private boolean fireEndElement;
    private boolean xPathZeroBased;
    private boolean trackNameStackIndexes;
    private boolean showXTextForComplexElement;
    private int stringOptions = DECODE_ESCAPES;
    private int inputFormat;
    private int xpathNotation;
    private String recordStart = "";
    private String recordEnd = "";

    /**
     * @param listener   receives the element events when it is a JsonParserEvents
     * @param syncObject object the session synchronizes on
     */
    public JsonParser(Object listener, Object syncObject) {
        super(syncObject);
        if (listener instanceof JsonParserEvents) {
            events = (JsonParserEvents) listener;
        }
        clear();
    }

    /**
     * A parser that hands the records it finds to its collector through the context.
     */
    public JsonParser(OperationContext context) {
        this(null, new Object());
        this.context = context;
    }

    // Settings

    public boolean isBuildDom() { return buildDom; }
    public void setBuildDom(boolean buildDom) { this.buildDom = buildDom; }
    public void setStoreValues(boolean storeValues) { setBuildDom(storeValues); }
    public void setStreaming(boolean streaming) { this.streaming = streaming; }
    public void setStrict(boolean strict) { this.strict = strict; }
    public void setCollector(ParseListener collector) { this.collector = collector; }
    public boolean isCacheContent() { return cacheContent; }
    public void setCacheContent(boolean cacheContent) { this.cacheContent = cacheContent; }
    public boolean isIgnoreExtraChars() { return ignoreExtraChars; }
    public void setIgnoreExtraChars(boolean ignoreExtraChars) { this.ignoreExtraChars = ignoreExtraChars; }
    public boolean isFireOnBrackets() { return fireOnBrackets; }
    public void setFireOnBrackets(boolean fireOnBrackets) { this.fireOnBrackets = fireOnBrackets; }
    public boolean isFireEventsForXml() { return fireElementEvents; }
    public void setFireElementEvents(boolean fireElementEvents) { this.fireElementEvents = fireElementEvents; }
    public boolean isFireEndElement() { return fireEndElement; }
    public void setFireEndElement(boolean fireEndElement) { this.fireEndElement = fireEndElement; }
    public boolean isXPathZeroBased() { return xPathZeroBased; }
    public void setXPathZeroBased(boolean xPathZeroBased) { this.xPathZeroBased = xPathZeroBased; }
    public boolean isTrackNameStackIndexes() { return trackNameStackIndexes; }
    public void setTrackNameStackIndexes(boolean track) { this.trackNameStackIndexes = track; }
    public boolean isShowXTextForComplexElement() { return showXTextForComplexElement; }
    public void setShowXTextForComplexElement(boolean flag) { this.showXTextForComplexElement = flag; }
    public int getXpathNotation() { return xpathNotation; }
    public void setXpathNotation(int notation) { this.xpathNotation = notation; }
    public String getRecordStart() { return recordStart; }
    public void setRecordStart(String delimiter) { this.recordStart = delimiter == null ? "" : delimiter; }
    public String getRecordEnd() { return recordEnd; }
    public void setRecordEnd(String delimiter) { this.recordEnd = delimiter == null ? "" : delimiter; }
    public int getInputFormat() { return inputFormat; }
    public void setInputFormat(int format) { this.inputFormat = format; }
    public int getXPathBase() { return xPathZeroBased ? 0 : 1; }
    public NameTable getTable() { return table; }

    /**
     * The StringProcessingOptions: bit 1 decodes the escapes of strings, bit 2 trims values.
     */
    public int getLevel() { return stringOptions; }
    public void setInputFormatCode(int options) { this.stringOptions = options; }

    /**
     * With the inverted ReturnRawString set, string escapes are decoded.
     */
    public boolean isRawStringOutput() { return (stringOptions & DECODE_ESCAPES) != 0; }

    public void setRawStringOutput(boolean decode) { setStringOption(DECODE_ESCAPES, decode); }
    public void setDecodeEscapes(boolean decode) { setStringOption(DECODE_ESCAPES, decode); }
    public void setTrimValues(boolean trim) { setStringOption(TRIM_VALUES, trim); }

    private void setStringOption(int bit, boolean on) {
        stringOptions = on ? stringOptions | bit : stringOptions & ~bit;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName == null || rootName.length() == 0 ? "json" : rootName;
        root.setKey(this.rootName);
    }

    // Input

    /**
     * Drops the tree, the pending input and the element stack.
     */
    public void clear() {
        root = new JsonPathNode(null, rootName, 0);
        current = root;
        kinds.clear();
        spans.clear();
        kinds.put(root, NULL);
        table.clear();
        pending.setLength(0);
        leftover = new byte[0];
        decoder.reset();
        source = "";
        scanned = 0;
        scanDepth = 0;
        scanInString = false;
        scanEscaped = false;
    }

    public void parseText(String text) {
        clear();
        appendChars(text.toCharArray(), 0, text.length());
        finish();
    }

    /**
     * Parses the text and hands each record found at recordPath to the collector.
     */
    public void parse(String text, String recordPath) {
        parseText(text);
        JsonPathNode node = find(recordPath);
        if (node == null || collector == null || context == null) return;
        if (kindOf(node) == ARRAY) {
            for (JsonPathNode item = node.getFirstChild(); item != null; item = item.getNextSibling()) {
                emitRecord(item);
            }
        } else {
            emitRecord(node);
        }
    }

    private void emitRecord(JsonPathNode record) {
        try {
            ResultRow row = context.getSchema();
            row.removeAttribute("*");
            for (JsonPathNode field = record.getFirstChild(); field != null; field = field.getNextSibling()) {
                row.setAttribute(field.getKey(), isComplex(field) ? toJson(field, false) : field.getValue());
            }
            collector.onRecord(context);
            row.removeAttribute("*");
        } catch (ConnectorException ex) {
            throw new ProtocolException(ex, ex.getMessage());
        }
    }

    /**
     * Adds UTF-8 bytes to the input; a character split between two calls is kept for the next.
     */
    public void feed(byte[] bytes) {
        byte[] all = new byte[leftover.length + bytes.length];
        System.arraycopy(leftover, 0, all, 0, leftover.length);
        System.arraycopy(bytes, 0, all, leftover.length, bytes.length);
        ByteBuffer in = ByteBuffer.wrap(all);
        CharBuffer out = CharBuffer.allocate(all.length);
        decoder.decode(in, out, false);
        leftover = new byte[in.remaining()];
        in.get(leftover);
        out.flip();
        char[] chars = new char[out.remaining()];
        out.get(chars);
        appendChars(chars, 0, chars.length);
    }

    /**
     * Adds text to the input. In streaming mode each top-level value is parsed as soon as it is
     * complete; otherwise the input is parsed when the tree is first read.
     */
    public void appendChars(char[] chars, int start, int length) {
        pending.append(chars, start, length);
        if (streaming) {
            while (scanned < pending.length()) {
                char c = pending.charAt(scanned++);
                if (scanInString) {
                    if (scanEscaped) scanEscaped = false;
                    else if (c == '\\') scanEscaped = true;
                    else if (c == '"') scanInString = false;
                } else if (c == '"') {
                    scanInString = true;
                } else if (c == '{' || c == '[') {
                    scanDepth++;
                } else if ((c == '}' || c == ']') && --scanDepth == 0) {
                    String text = pending.substring(0, scanned);
                    pending.delete(0, scanned);
                    scanned = 0;
                    parseDocument(text);
                }
            }
        }
    }

    public void flush() {
        String text = pending.toString();
        pending.setLength(0);
        scanned = 0;
        scanDepth = 0;
        scanInString = false;
        scanEscaped = false;
        if (text.trim().length() > 0) parseDocument(text);
    }

    /**
     * Ends the input: what is left is parsed, and an unfinished value is an error.
     */
    public void finish() {
        flush();
    }

    private void parseDocument(String text) {
        source = text;
        pos = 0;
        fireDocument(true);
        do {
            skipRecordDelimiter(recordStart);
            skipSpace();
            if (pos >= source.length()) break;
            JsonPathNode top = buildDom ? root : new JsonPathNode(null, rootName, 0);
            if (buildDom) top.clearChildren();
            parseValue(top, rootName);
            skipSpace();
            skipRecordDelimiter(recordEnd);
        } while (inputFormat != 0);
        skipSpace();
        if (pos < source.length() && !ignoreExtraChars) {
            throw error("Extra characters after the JSON value");
        }
        fireDocument(false);
        current = root;
    }

    private void skipRecordDelimiter(String delimiter) {
        skipSpace();
        if (delimiter.length() > 0 && source.startsWith(delimiter, pos)) pos += delimiter.length();
    }

    // Parsing

    private void parseValue(JsonPathNode node, String name) {
        skipSpace();
        if (pos >= source.length()) throw error("Unexpected end of JSON input");
        int begin = pos;
        boolean tracked = name != null;
        if (tracked) startElement(name, node);
        char c = source.charAt(pos);
        if (c == '{') {
            kinds.put(node, OBJECT);
            bracket("{");
            pos++;
            skipSpace();
            boolean first = true;
            while (peek() != '}') {
                if (!first) {
                    expect(',');
                    skipSpace();
                    if (peek() == '}' && !strict) break;
                }
                first = false;
                if (peek() != '"') throw error("Expected a property name");
                String key = readString();
                skipSpace();
                expect(':');
                JsonPathNode child = new JsonPathNode(node, key, node.getChildCount());
                parseValue(child, key);
                if (buildDom) node.addChild(child);
                skipSpace();
            }
            pos++;
            bracket("}");
        } else if (c == '[') {
            kinds.put(node, ARRAY);
            bracket("[");
            pos++;
            skipSpace();
            boolean first = true;
            while (peek() != ']') {
                if (!first) {
                    expect(',');
                    skipSpace();
                    if (peek() == ']' && !strict) break;
                }
                first = false;
                JsonPathNode child = new JsonPathNode(node, node.getChildCount());
                parseValue(child, node.getKey());
                if (buildDom) node.addChild(child);
                skipSpace();
            }
            pos++;
            bracket("]");
        } else if (c == '"') {
            kinds.put(node, STRING);
            setText(node, readString());
        } else {
            int end = pos;
            while (end < source.length() && ",}] \t\r\n".indexOf(source.charAt(end)) < 0) end++;
            String word = source.substring(pos, end);
            pos = end;
            if (word.equals("true") || word.equals("false")) kinds.put(node, BOOLEAN);
            else if (word.equals("null")) kinds.put(node, NULL);
            else if (isNumber(word)) kinds.put(node, NUMBER);
            else throw error("Invalid value '" + word + "'");
            setText(node, word);
        }
        if (cacheContent) spans.put(node, new int[] { begin, pos });
        if (tracked) endElement(name);
    }

    private void setText(JsonPathNode node, String text) {
        if ((stringOptions & TRIM_VALUES) != 0) text = text.trim();
        node.setValue(text);
        if (fireElementEvents && events != null) events.characters(text);
    }

    private String readString() {
        StringBuilder sb = new StringBuilder();
        boolean decode = (stringOptions & DECODE_ESCAPES) != 0;
        pos++;
        while (true) {
            if (pos >= source.length()) throw error("Unterminated string");
            char c = source.charAt(pos++);
            if (c == '"') break;
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= source.length()) throw error("Unterminated string");
            char e = source.charAt(pos++);
            if (!decode) {
                sb.append('\\').append(e);
                continue;
            }
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (pos + 4 > source.length()) throw error("Invalid unicode escape");
                    try {
                        sb.append((char) Integer.parseInt(source.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("Invalid unicode escape");
                    }
                    pos += 4;
                    break;
                default:
                    if (strict && e != '"' && e != '\\' && e != '/') throw error("Invalid escape '\\" + e + "'");
                    sb.append(e);
            }
        }
        return sb.toString();
    }

    private static boolean isNumber(String word) {
        return word.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
    }

    private char peek() {
        if (pos >= source.length()) throw error("Unexpected end of JSON input");
        return source.charAt(pos);
    }

    private void expect(char c) {
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private void skipSpace() {
        while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) pos++;
    }

    private ProtocolException error(String message) {
        String text = message + " at position " + pos + ".";
        if (events != null) events.onError(10232, text);
        return new ProtocolException(10232, text);
    }

    // Events

    private void fireDocument(boolean start) {
        if (events == null || !fireElementEvents) return;
        if (start) events.startDocument();
        else events.endDocument();
    }

    private void bracket(String text) {
        if (fireOnBrackets && events != null) events.characters(text);
    }

    private void startElement(String name, JsonPathNode node) {
        table.push(name, trackNameStackIndexes ? node.index + getXPathBase() : 0);
        if (fireElementEvents && events != null) events.startElement(name);
    }

    private void endElement(String name) {
        if (!fireEndElement) table.pop();
        if (fireElementEvents && events != null) events.endElement(name);
        if (fireEndElement) table.pop();
    }

    // Navigation

    private JsonPathNode find(String path) {
        flush();
        if (path == null || path.length() == 0) return null;
        if (path.startsWith("$")) {
            PathParser2 parser = new PathParser2();
            parser.setPath(path);
            return parser.hasNext() ? root.navigateTo(parser) : null;
        }
        StringTokenizer tokens = new StringTokenizer(path, "/");
        if (!tokens.hasMoreTokens()) return path.startsWith("/") ? root : null;
        if (path.startsWith("/")) return root.navigatePath(tokens, true, xPathZeroBased);
        JsonPathNode node = current.navigatePath(tokens, false, xPathZeroBased);
        // At the document root a relative path may also start with the root's own name.
        if (node == null && current == root) node = root.navigatePath(new StringTokenizer(path, "/"), true, xPathZeroBased);
        return node;
    }

    public JsonPathNode getNode(String path) {
        return find(path);
    }

    /**
     * Moves to the path when it exists.
     */
    public boolean hasElement(String path) {
        return isNameKnown(path);
    }

    public boolean isNameKnown(String path) {
        JsonPathNode node = find(path);
        if (node == null) return false;
        current = node;
        return true;
    }

    public boolean hasPath(String path) {
        return isNameKnown(path);
    }

    public void setPath(String path) {
        JsonPathNode node = find(path);
        if (node == null) throw new ProtocolException(10233, "XPath not found: " + path);
        current = node;
    }

    /**
     * The children of the current element, detached.
     */
    public Vector getNameStack() {
        flush();
        return current.copyChildren();
    }

    public int getStackIndex() {
        flush();
        return current.getChildCount();
    }

    public String getNamePath() {
        return current.getKey();
    }

    public String getElementName() {
        return current.getParent() == null ? "" : current.getParent().getKey();
    }

    public String getElementValue() {
        return current.getSlashPath();
    }

    public int getElementKind() {
        flush();
        return kindOf(current);
    }

    public String getElementXPath() {
        return current.getPath(xpathNotation == 1);
    }

    /**
     * The JSON text of the current element and all it holds.
     */
    public String getTextValue() {
        flush();
        int[] span = spans.get(current);
        return span != null ? source.substring(span[0], span[1]) : toJson(current, false);
    }

    /**
     * The text of the current element; a complex element gives its JSON only when
     * ShowXTextForComplexElement is set.
     */
    public String getErrorMessage() {
        flush();
        if (isComplex(current)) return showXTextForComplexElement ? toJson(current, false) : "";
        return current.getValue();
    }

    public String getStringValue() {
        return getErrorMessage();
    }

    // Writing

    /**
     * Adds an element of the kind under (flags 2, 3) or beside (flags 0, 1) the current one and
     * makes it current.
     */
    public void writeElement(String name, int kind, int flags) {
        JsonPathNode node = insert(name, kind, flags);
        current = node;
    }

    public void writeAttribute(String name, String value, int kind, int flags) {
        JsonPathNode node = insert(name, kind, flags);
        node.setValue(value == null ? "" : value);
    }

    /**
     * Appends text to the value of the current element, which takes the value kind.
     */
    public void appendToken(String value, int valueType) {
        current.setValue(current.getValue() + (value == null ? "" : value));
        kinds.put(current, valueType);
    }

    private JsonPathNode insert(String name, int kind, int flags) {
        flush();
        if (current == root && kinds.get(root) == NULL) kinds.put(root, name.length() == 0 ? ARRAY : OBJECT);
        JsonPathNode node = new JsonPathNode(current, name == null ? "" : name, current.getChildCount());
        kinds.put(node, kind);
        if (!current.insertAt(node, flags < 0 || flags > 3 ? 3 : flags)) {
            throw new ProtocolException(10232, "The root element has no siblings.");
        }
        return node;
    }

    public String getCompactDocument() {
        flush();
        return toJson(root, false);
    }

    public String getPrettyDocument() {
        flush();
        return toJson(root, true);
    }

    private int kindOf(JsonPathNode node) {
        Integer kind = kinds.get(node);
        return kind == null ? STRING : kind;
    }

    private boolean isComplex(JsonPathNode node) {
        int kind = kindOf(node);
        return kind == OBJECT || kind == ARRAY;
    }

    private String toJson(JsonPathNode node, boolean pretty) {
        StringBuilder sb = new StringBuilder();
        write(node, pretty, 0, sb);
        return sb.toString();
    }

    private void write(JsonPathNode node, boolean pretty, int depth, StringBuilder sb) {
        int kind = kindOf(node);
        if (kind == OBJECT || kind == ARRAY) {
            sb.append(kind == OBJECT ? '{' : '[');
            int n = 0;
            for (JsonPathNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (n++ > 0) sb.append(',');
                if (pretty) indent(sb, depth + 1);
                if (kind == OBJECT) sb.append('"').append(escapeString(child.getKey(), false, false)).append(pretty ? "\": " : "\":");
                write(child, pretty, depth + 1, sb);
            }
            if (pretty && n > 0) indent(sb, depth);
            sb.append(kind == OBJECT ? '}' : ']');
        } else if (kind == STRING) {
            sb.append('"').append(escapeString(node.getValue(), false, false)).append('"');
        } else if (kind == NULL) {
            sb.append("null");
        } else {
            sb.append(node.getValue());
        }
    }

    private static void indent(StringBuilder sb, int depth) {
        sb.append("\r\n");
        for (int i = 0; i < depth; i++) sb.append("  ");
    }

    // Text helpers

    /**
     * Escapes text for a JSON string: quotes, backslashes and control characters always, characters
     * above 127 and forward slashes when asked.
     */
    public static String escapeString(String value, boolean escape8BitAscii, boolean escapeForwardSlashes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '/':
                    sb.append(escapeForwardSlashes ? "\\/" : "/");
                    break;
                default:
                    if (c < 0x20 || (escape8BitAscii && c > 0x7f)) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The number literal for a value; anything that is not a JSON number is refused.
     */
    public static String toLiteral(String value) {
        String text = value == null ? "" : value.trim();
        if (!isNumber(text)) throw new ProtocolException(10232, "Invalid number value: '" + value + "'.");
        return text;
    }

    /**
     * The names of the elements open while parsing, outermost first, each with its index among its
     * siblings when TrackNameStackIndexes is set.
     */
    public static class NameTable {
        private final Vector<String> names = new Vector<String>();
        private final Vector<Integer> ranks = new Vector<Integer>();

        void push(String name, int rank) {
            names.add(name);
            ranks.add(rank);
        }

        void pop() {
            if (names.isEmpty()) return;
            names.remove(names.size() - 1);
            ranks.remove(ranks.size() - 1);
        }

        void clear() {
            names.clear();
            ranks.clear();
        }

        public int size() { return names.size(); }
        public String getNameAt(int i) { return i >= 0 && i < names.size() ? names.get(i) : ""; }
        public int getRankAt(int i) { return i >= 0 && i < ranks.size() ? ranks.get(i) : -1; }
    }
}
