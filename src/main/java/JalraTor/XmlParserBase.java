package JalraTor;

import java.util.Vector;

/**
 * Push parser of the XML stream classes. Text handed to parseChars in pieces is cut into markup
 * tokens: start and end tags, text, comments, CDATA sections, processing instructions, the XML
 * declaration and the document type. Each is raised to its on* hook while getCurrentPath holds
 * the token's raw text, so a subclass can write the document through as it was read. Every open
 * element has a scope with its qualified name, its namespace declarations and its attributes.
 */
abstract class XmlParserBase extends SettingsBase {

    /**
     * The text read but not yet cut into tokens; null until the first piece of a document.
     */
    protected StringBuilder parseContext;

    private MllpListener listener;
    private boolean buildDom;
    private boolean validate;
    private boolean fireEvents;
    private String currentText = "";
    private Vector scopes = new Vector();
    private Vector attributeNames = new Vector();
    private Vector attributeValues = new Vector();
    private ShellOutput logger;
    private boolean tracing;
    private StringBuilder loggedInput = new StringBuilder();
    private long bytesProcessed;
    private int progressMin = 0;
    private int progressMax = 100;

    protected XmlParserBase(Object listener, Object metaData) {
        super(metaData);
        if (listener instanceof MllpListener) {
            this.listener = (MllpListener) listener;
        }
    }

    public abstract void onCharacters(String text);

    public abstract void onStartPrefixMapping(String prefix, String uri);

    public abstract void onEndPrefixMapping(String prefix);

    public abstract void onComment(String text);

    public abstract void onResolveEntity(String name, StringBuffer value);

    public abstract void onStartElement(String namespaceUri, String localName, String qName, boolean isEmpty);

    public abstract void onEndElement(String namespaceUri, String localName, String qName, boolean isEmpty);

    public abstract void onIgnorableWhitespace(String text);

    public abstract void onSpecialSection(String text);

    public abstract void onProcessingInstruction(String target, String data);

    public abstract void onMeta(String text);

    public void reset() {
        this.parseContext = null;
        this.bytesProcessed = 0;
        this.currentText = "";
        this.scopes.clear();
        this.attributeNames.clear();
        this.attributeValues.clear();
    }

    /**
     * Puts the settings back to their defaults; the base has only the parser state to reset.
     */
    public void resetDefaults() {
        reset();
    }

    /**
     * With buildDom on, the attributes of each start tag are kept for getAttribute.
     */
    public void setBuildDom(boolean buildDom) {
        this.buildDom = buildDom;
    }

    /**
     * With validate on, an end tag that does not close the open element, or an element left open
     * at the end, is an error; otherwise it is only reported to onError.
     */
    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    /**
     * With fireEvents off, the document is still read but no hook is called.
     */
    public void setFireEvents(boolean fireEvents) {
        this.fireEvents = fireEvents;
    }

    public void setListener(MllpListener listener) {
        this.listener = listener;
    }

    public MllpListener getMllpListener() {
        return this.listener;
    }

    /**
     * The raw text of the token being raised.
     */
    public String getCurrentPath() {
        return this.currentText;
    }

    /**
     * The number of open elements.
     */
    public int getDepth() {
        return this.scopes.size();
    }

    /**
     * The scope of the innermost open element, with its qualified name as current and its
     * namespace declarations by attribute name ("xmlns", "xmlns:ds"); null outside the document
     * element.
     */
    public KeyValueStore getHierarchy() {
        return getCurrentScope();
    }

    public KeyValueStore getCurrentScope() {
        return this.scopes.size() == 0 ? null : (KeyValueStore) this.scopes.lastElement();
    }

    /**
     * Whether the innermost open element, the one whose event is being raised, has the local name
     * and namespace given; name may be the element's local or qualified name.
     */
    public boolean isElement(String name, String localName, String namespaceUri) {
        KeyValueStore scope = getCurrentScope();
        return scope != null && localNameOf(name).equals(localName) && namespaceOf(scope.getCurrent()).equals(namespaceUri);
    }

    /**
     * The URI of a namespace declaration ("xmlns" or "xmlns:prefix") of the innermost open
     * element, or with inherited set, of the nearest open element declaring it; "" when none does.
     */
    public String lookupNamespace(String declaration, boolean inherited) {
        TextBuffer uri = new TextBuffer();
        int last = inherited ? 0 : this.scopes.size() - 1;
        for (int i = this.scopes.size() - 1; i >= last && i >= 0; i--) {
            if (((KeyValueStore) this.scopes.get(i)).findValue(declaration, uri)) {
                return uri.getText();
            }
        }
        return "";
    }

    /**
     * Adds to names, once each, the namespace declarations that the innermost open element
     * inherits from the elements around it and does not declare again itself.
     */
    public void collectNamespacePrefixes(StringList names) {
        StringList own = new StringList();
        if (this.scopes.size() > 0) {
            getCurrentScope().copyNames(own);
        }
        for (int i = this.scopes.size() - 2; i >= 0; i--) {
            StringList declared = new StringList();
            ((KeyValueStore) this.scopes.get(i)).copyNames(declared);
            for (int j = 0; j < declared.size(); j++) {
                if (own.indexOf(declared.getItem(j)) < 0 && names.indexOf(declared.getItem(j)) < 0) {
                    names.add(declared.getItem(j));
                }
            }
        }
    }

    public ShellOutput getLogger() {
        return this.logger;
    }

    public void setLogger(ShellOutput logger) {
        this.logger = logger;
    }

    /**
     * With tracing on, the text read is kept for getLoggedInput.
     */
    public void setTracing(boolean tracing) {
        this.tracing = tracing;
    }

    public String getLoggedInput() {
        return this.loggedInput.toString();
    }

    public void setLoggedInput(String text) {
        this.loggedInput.setLength(0);
        this.loggedInput.append(text);
    }

    public String describe() {
        return getLoggedInput();
    }

    public void setInput(String text) {
        setLoggedInput(text);
    }

    /**
     * Messages go to the listener with their level: 1 for log, 2 for logDebug, 3 for logVerbose.
     */
    protected void log(String message) {
        if (this.listener != null) {
            this.listener.setAddress(message, 1);
        }
    }

    protected void logDebug(String message) {
        if (this.listener != null) {
            this.listener.setAddress(message, 2);
        }
    }

    protected void logVerbose(String message) {
        if (this.listener != null) {
            this.listener.setAddress(message, 3);
        }
    }

    /**
     * The range of the overall progress that the next reportProgress percentages cover.
     */
    public void setProgressMin(int progressMin) {
        this.progressMin = progressMin;
    }

    public void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
    }

    protected void setProgress(int percent, int blockSize) {
        reportProgress(percent, blockSize);
    }

    protected void updateProgress(long count, int blockSize) {
        addBytesProcessed(count, blockSize);
    }

    /**
     * Reports a percentage of the current step, with the bytes read so far, to the listener.
     */
    protected void reportProgress(int percent, int blockSize) {
        if (this.listener != null) {
            this.listener.onBlockProgress(this.bytesProcessed, this.progressMin, this.progressMax, percent, blockSize, new boolean[1]);
        }
    }

    /**
     * Counts bytes read and reports the new count to the listener.
     */
    protected void addBytesProcessed(long count, int blockSize) {
        this.bytesProcessed += count;
        if (this.listener != null) {
            this.listener.onChunkStatus(this.bytesProcessed, blockSize, new boolean[1]);
        }
    }

    /**
     * The value of an attribute of the last start tag read, or "" when it has none.
     */
    public String getAttribute(String name) {
        int index = this.attributeNames.indexOf(name);
        return index < 0 ? "" : (String) this.attributeValues.get(index);
    }

    /**
     * Lets other threads run between the blocks of a long read.
     */
    protected void doEvents() {
        Thread.yield();
    }

    protected int safeLength(String text) {
        return text == null ? 0 : text.length();
    }

    protected int textLength(String text) {
        return safeLength(text);
    }

    protected String concat(String first, String second) {
        return first + second;
    }

    protected int indexOf(String text, String part, int from) {
        return text == null ? -1 : text.indexOf(part, from);
    }

    /**
     * Fills items with every piece of text between separators, empty ones included, so that
     * items keep their positions; empty text gives no items.
     */
    protected void split(String text, String separator, StringList items) {
        items.clear();
        if (safeLength(text) == 0) {
            return;
        }
        for (String piece : text.split(java.util.regex.Pattern.quote(separator), -1)) {
            items.add(piece);
        }
    }

    /**
     * Replaces each "{n}" in the pattern with the text of the n-th argument.
     */
    protected String formatMessage(String pattern, Object... args) {
        return format(pattern, args);
    }

    protected String formatMessageWithArgs(String pattern, Object... args) {
        return format(pattern, args);
    }

    protected String format(String pattern, Object... args) {
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    /**
     * Reads the next piece of the document; the tokens complete by its end are raised before this
     * returns, and the rest waits for the next piece.
     */
    public void parseChars(char[] chars, int offset, int length) {
        if (this.parseContext == null) {
            this.parseContext = new StringBuilder();
        }
        this.parseContext.append(chars, offset, length);
        if (this.tracing) {
            this.loggedInput.append(chars, offset, length);
        }
        int position = 0;
        while (position < this.parseContext.length()) {
            int end = tokenEnd(this.parseContext, position);
            if (end < 0) {
                break;
            }
            raiseToken(this.parseContext.substring(position, end));
            position = end;
        }
        this.parseContext.delete(0, position);
    }

    /**
     * Ends the document: trailing text is raised, and the parser is ready for the next document.
     */
    public void finishParse() {
        if (this.parseContext != null && this.parseContext.length() > 0) {
            String rest = this.parseContext.toString();
            this.parseContext.setLength(0);
            if (rest.charAt(0) == '<') {
                fail(303, "The XML document ends inside markup.");
            } else {
                raiseToken(rest);
            }
        }
        if (this.scopes.size() > 0) {
            String name = ((KeyValueStore) this.scopes.lastElement()).getCurrent();
            this.scopes.clear();
            fail(303, format("The element \"{0}\" is not closed.", name));
        }
        this.parseContext = null;
    }

    /**
     * Where the token starting at position ends, or -1 when the text read so far does not hold
     * all of it. Text runs up to the next "<"; text at the end of what was read is held back,
     * since the next piece may continue it.
     */
    private static int tokenEnd(StringBuilder text, int position) {
        if (text.charAt(position) != '<') {
            return text.indexOf("<", position);
        }
        if (startsWith(text, position, "<!--")) {
            int close = text.indexOf("-->", position + 4);
            return close < 0 ? -1 : close + 3;
        }
        if (startsWith(text, position, "<![CDATA[")) {
            int close = text.indexOf("]]>", position + 9);
            return close < 0 ? -1 : close + 3;
        }
        if (startsWith(text, position, "<?")) {
            int close = text.indexOf("?>", position + 2);
            return close < 0 ? -1 : close + 2;
        }
        if (startsWith(text, position, "<!")) {
            // A document type may hold an internal subset in brackets, with ">" inside it.
            int brackets = 0;
            for (int i = position + 2; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '[') {
                    brackets++;
                } else if (c == ']') {
                    brackets--;
                } else if (c == '>' && brackets <= 0) {
                    return i + 1;
                }
            }
            return -1;
        }
        char quote = 0;
        for (int i = position + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i + 1;
            }
        }
        return -1;
    }

    private static boolean startsWith(StringBuilder text, int position, String prefix) {
        return text.length() >= position + prefix.length()
                && text.substring(position, position + prefix.length()).equals(prefix);
    }

    private void raiseToken(String token) {
        this.currentText = token;
        if (token.charAt(0) != '<') {
            raiseText(token);
        } else if (token.startsWith("<!--")) {
            if (this.fireEvents) {
                onComment(token.substring(4, token.length() - 3));
            }
        } else if (token.startsWith("<![CDATA[")) {
            if (this.fireEvents) {
                onSpecialSection(token.substring(9, token.length() - 3));
            }
        } else if (token.startsWith("<?")) {
            String body = token.substring(2, token.length() - 2);
            int space = indexOfSpace(body);
            String target = space < 0 ? body : body.substring(0, space);
            if (target.equals("xml")) {
                if (this.fireEvents) {
                    onMeta(token);
                }
            } else if (this.fireEvents) {
                onProcessingInstruction(target, space < 0 ? "" : body.substring(space).trim());
            }
        } else if (token.startsWith("<!")) {
            if (this.fireEvents) {
                onMeta(token);
            }
        } else if (token.startsWith("</")) {
            endElement(token.substring(2, token.length() - 1).trim(), false);
        } else {
            startElement(token);
        }
    }

    /**
     * Text outside the document element that is only whitespace is ignorable; other text is
     * raised with its character and entity references resolved.
     */
    private void raiseText(String token) {
        if (!this.fireEvents) {
            return;
        }
        if (this.scopes.size() == 0 && token.trim().length() == 0) {
            onIgnorableWhitespace(token);
        } else {
            onCharacters(decode(token));
        }
    }

    private void startElement(String token) {
        boolean isEmpty = token.endsWith("/>");
        String body = token.substring(1, token.length() - (isEmpty ? 2 : 1));
        int space = indexOfSpace(body);
        String qName = space < 0 ? body.trim() : body.substring(0, space);
        KeyValueStore scope = new KeyValueStore();
        scope.setCurrent(qName);
        this.attributeNames.clear();
        this.attributeValues.clear();
        int position = space < 0 ? body.length() : space;
        while (position < body.length()) {
            int equals = body.indexOf('=', position);
            if (equals < 0) {
                break;
            }
            String name = body.substring(position, equals).trim();
            int open = equals + 1;
            while (open < body.length() && Character.isWhitespace(body.charAt(open))) {
                open++;
            }
            if (open >= body.length()) {
                break;
            }
            int close = body.indexOf(body.charAt(open), open + 1);
            if (close < 0) {
                fail(303, format("The attribute \"{0}\" of \"{1}\" is not closed.", name, qName));
                break;
            }
            String value = decode(body.substring(open + 1, close));
            if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                scope.addPair(name, value);
            } else if (this.buildDom) {
                this.attributeNames.add(name);
                this.attributeValues.add(value);
            }
            position = close + 1;
        }
        this.scopes.add(scope);
        if (this.fireEvents) {
            StringList prefixes = new StringList();
            scope.copyNames(prefixes);
            for (int i = 0; i < prefixes.size(); i++) {
                TextBuffer uri = new TextBuffer();
                scope.findValue(prefixes.getItem(i), uri);
                onStartPrefixMapping(prefixOf(prefixes.getItem(i)), uri.getText());
            }
            onStartElement(namespaceOf(qName), localNameOf(qName), qName, isEmpty);
        }
        if (isEmpty) {
            // The start tag already holds the whole element, so its end is raised with no text.
            this.currentText = "";
            endElement(qName, true);
        }
    }

    private void endElement(String qName, boolean isEmpty) {
        if (this.scopes.size() == 0 || !((KeyValueStore) this.scopes.lastElement()).getCurrent().equals(qName)) {
            fail(303, format("The end tag \"{0}\" does not close the open element.", qName));
            return;
        }
        String namespaceUri = namespaceOf(qName);
        KeyValueStore scope = (KeyValueStore) this.scopes.lastElement();
        if (this.fireEvents) {
            onEndElement(namespaceUri, localNameOf(qName), qName, isEmpty);
        }
        this.scopes.remove(this.scopes.size() - 1);
        if (this.fireEvents) {
            StringList prefixes = new StringList();
            scope.copyNames(prefixes);
            for (int i = 0; i < prefixes.size(); i++) {
                onEndPrefixMapping(prefixOf(prefixes.getItem(i)));
            }
        }
    }

    /**
     * The namespace URI that the prefix of a qualified name stands for in the open scopes; "" when
     * none declares it.
     */
    private String namespaceOf(String qName) {
        int colon = qName.indexOf(':');
        return lookupNamespace(colon < 0 ? "xmlns" : "xmlns:" + qName.substring(0, colon), true);
    }

    private static String prefixOf(String declaration) {
        return declaration.equals("xmlns") ? "" : declaration.substring(6);
    }

    private static String localNameOf(String qName) {
        return qName.substring(qName.indexOf(':') + 1);
    }

    private static int indexOfSpace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Resolves character references and the predefined entities; any other entity is handed to
     * onResolveEntity and stays as written when that gives no text.
     */
    private String decode(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        int position = 0;
        while (position < text.length()) {
            int amp = text.indexOf('&', position);
            int semicolon = amp < 0 ? -1 : text.indexOf(';', amp);
            if (amp < 0 || semicolon < 0) {
                result.append(text, position, text.length());
                break;
            }
            result.append(text, position, amp);
            String name = text.substring(amp + 1, semicolon);
            if (name.startsWith("#x") || name.startsWith("#X")) {
                result.appendCodePoint(Integer.parseInt(name.substring(2), 16));
            } else if (name.startsWith("#")) {
                result.appendCodePoint(Integer.parseInt(name.substring(1)));
            } else if (name.equals("lt")) {
                result.append('<');
            } else if (name.equals("gt")) {
                result.append('>');
            } else if (name.equals("amp")) {
                result.append('&');
            } else if (name.equals("quot")) {
                result.append('"');
            } else if (name.equals("apos")) {
                result.append('\'');
            } else {
                StringBuffer value = new StringBuffer();
                if (this.fireEvents) {
                    onResolveEntity(name, value);
                }
                result.append(value.length() > 0 ? value.toString() : text.substring(amp, semicolon + 1));
            }
            position = semicolon + 1;
        }
        return result.toString();
    }

    public void reportError(int code, String message) {
        onError(code, message);
    }

    /**
     * A malformed document is an error when validating; otherwise it is reported to onError and
     * reading goes on.
     */
    private void fail(int code, String message) {
        if (this.validate) {
            throw new DriverException2(code, message);
        }
        if (this.fireEvents) {
            onError(code, message);
        }
    }
}
