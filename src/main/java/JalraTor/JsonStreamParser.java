/*
 * Turns streamed JSON into rows. A JsonReader calls back into this object for each name, bracket
 * and value, a PathBuilder tracks the path of the current element, and a ColumnFlattener collects
 * columns under each configured row path until that group closes. configurePaths must run before
 * any input, through begin, beginPath, beginPaths or open. Text then arrives either whole through
 * processContent or in chunks through writeChars and the ContentSink methods, and finishParsing
 * ends the pass. The callbacks cannot throw, so they store an exception in parseError and skip
 * later events once it is set. processContent, writeChars and finishParsing call throwIfError
 * before going further. Finished rows are loaded into the context's schema row and then committed
 * or handed to an output handler.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

// Streams JSON through a JsonReader and emits rows through a PathBuilder and ColumnFlattener.
public class JsonStreamParser extends JsonBase implements ExtendedSink, ContentSink {
    public static int NEST_LIST           = ColumnFlattener.NEST_LIST;
    public static int NEST_CONCAT         = ColumnFlattener.NEST_CONCAT;
    public static int PATH_NONE           = ColumnFlattener.PATH_NONE;
    public static int PATH_PARENT         = ColumnFlattener.PATH_PARENT;
    public static int PATH_FULL           = ColumnFlattener.PATH_FULL;

    /**
     * Maps a path to a column name; the scalar text found at that path is stored under the mapped
     * column.
     */
    protected Hashtable valueMap          = null;
    protected boolean emitValues          = true;
    protected ArrayList<String> paths         = new ArrayList<String>();
    protected ArrayList<String> wildcardPaths = new ArrayList<String>();
    protected ArrayList<String> extraPaths    = new ArrayList<String>();
    protected ArrayList<String> nextPagePaths = new ArrayList<String>();
    /**
     * Maps a path to a column name whose column holds an element's name rather than its value.
     */
    protected Hashtable nameMap           = null;
    private   boolean repeatPaths         = false;
    protected int inputFormat             = 0;
    protected boolean rawValues           = false;
    private   TextAppender pageListener   = null;
    /**
     * Format applied to the captured next-page value before it is passed to the page provider.
     */
    protected String nextPageFormat       = "{0}";
    protected boolean firePageEvents      = true;
    protected boolean reuseKeys            = false;
    protected boolean outerValueEnabled    = false;
    protected boolean autoFlush            = true;

    /**
     * Holds the open row groups and the rows waiting to be emitted; most setters below configure
     * it directly.
     */
    protected ColumnFlattener pathStack     = new ColumnFlattener();
    /**
     * Text of the latest scalar token; it is cleared when a name or bracket starts and after each
     * end event is handled.
     */
    protected String currentValue           = null;
    protected PathIndex pathIndex;
    protected PathBuilder pathBuilder;
    /**
     * The builder's own buffer, handed to pageListener so the listener sees the live path.
     */
    protected StringBuilder pathBuffer;
    /**
     * These flags are cached so the per-token code need not inspect the maps and lists each time.
     */
    protected boolean hasValueMap          = false;
    protected boolean hasWildcards         = false;
    protected boolean useWildcard          = false;
    /**
     * Maps a concrete path to its matching wildcard pattern; it is filled by findMatchingPath, and
     * paths with no match are not stored.
     */
    protected Hashtable wildcardCache       = new Hashtable();
    private   boolean hasNameMap           = false;
    protected String wildcardPath          = "";
    /**
     * Set when an array opens and cleared by any text or further start, so at a closing bracket it
     * signals an array that received no values.
     */
    protected boolean inArray              = false;
    protected String nextPage              = null;
    /**
     * Keeps the page event to at most one firing; this class never clears it.
     */
    protected boolean pageFired            = false;
    /**
     * Set when the top-level value closes, which lets emitOutputs emit the outer-value row.
     */
    protected boolean rootSeen             = false;

    protected OperationContext context;
    protected JsonReader writer;   // the embedded JsonReader that streams parse events to us
    protected RowSink outputHandler;

    /**
     * A null context is rejected because every row is created through it.
     */
    public JsonStreamParser(OperationContext ctx) throws ConnectorException {
        if (ctx == null) {
            throw new ConnectorException("JsonStream", "The context must be specified for JsonStream to create items.");
        }
        this.context = ctx;
        // parseInt receives 2 as its fallback for the XPathHashingAlgorithm setting.
        int algo = StringUtils3.parseInt(this.context.getStringValue("XPathHashingAlgorithm"), 2);
        this.pathIndex   = new PathIndex(algo, 1);
        this.pathBuilder = new PathBuilder(this.pathIndex);
        this.pathBuffer  = this.pathBuilder.getBuffer();
    }

    public void begin(String json) throws ConnectorException {
        this.beginPath(json, "/json");
    }

    public void beginPath(String json, String rootPath) throws ConnectorException {
        ArrayList list = new ArrayList();
        // An empty root adds nothing, and configurePaths then falls back to /json.
        if (rootPath.length() > 0) list.add(rootPath);
        this.beginPaths(json, list);
    }

    public void beginPaths(String json, ArrayList<String> paths) throws ConnectorException {
        this.configurePaths(paths);
        // Whole-text path: configure, parse everything, then finish; streaming callers use open
        // and then write in chunks instead.
        this.processContent(json);
        this.finishParsing();
    }

    public void open(String rootPath) throws ConnectorException {
        ArrayList list = new ArrayList();
        if (rootPath.length() > 0) list.add(rootPath);
        this.configurePaths(list);
    }

    public void configurePaths(ArrayList<String> paths) throws ConnectorException {
        // A fresh reader is built on every call, with this object as its event sink.
        this.writer = new JsonReader(this);
        this.setWriterOptions();
        // Paths are appended rather than replaced, so repeated calls add to the earlier lists.
        // Each path is converted with the current reuseKeys, so setReuseKeysFlag must come first.
        // A wildcard after the first character sends the path to wildcardPaths.
        if (paths.size() == 0) {
            this.paths.add("/json");
        } else {
            for (String p : paths) {
                String jp = this.toJsonPath(p, this.reuseKeys);
                if (jp.indexOf(WILDCARD) > 0) {
                    this.wildcardPaths.add(jp);
                } else {
                    this.paths.add(jp);
                }
            }
        }
        this.pathStack.reset();
        // The flags are recomputed here so that maps set before configuration are taken into
        // account.
        this.hasValueMap      = (this.valueMap != null && this.valueMap.size() > 0);
        this.hasWildcards     = (this.wildcardPaths != null && this.wildcardPaths.size() > 0);
    }

    private void setWriterOptions() {
        this.writer.setBuildDom(false);
        this.writer.setOption("CacheContent=False");
        this.writer.setOption("TrackNameStackIndexes=True");
        this.writer.setOption("FireEndElementBeforeStackUpdate=True");
        // encoding and inputFormat are read at this point, so setInputFormat takes effect only if
        // it is called before configurePaths or resetWriter.
        this.writer.setOption("Charset=" + this.encoding);
        this.writer.setOption("InputFormat=" + this.inputFormat);
        this.writer.setOption("FireEventsOnBrackets=True");
    }

    /**
     * The options are applied again after the reset so each new document is read with the same
     * settings.
     */
    public void resetWriter() {
        this.writer.reset();
        this.setWriterOptions();
    }

    public void processContent(String json) throws ConnectorException {
        this.throwIfError();
        this.validateMarkup();
        this.writer.setInput(json);
        // The markup must contain rootName, or json when rootName is empty; otherwise parsing is
        // refused.
        if (this.markup != null && !this.markup.contains(StringUtils3.defaultIfEmpty(this.rootName, "json"))) {
            throw ErrorMessages.createException("500", "Invalid JSON markup. Expected json, but instead found [{0}].", new Object[]{this.markup});
        }
        try {
            this.writer.parse();
        } catch (Exception e) {
            String msg = StringUtils3.getMessage(e);
            // Reader messages containing Invalid JSON get a wording that names the expected
            // format; any other failure is wrapped with code 500.
            if (msg.contains("Invalid JSON")) {
                throw ErrorMessages.createException("500", "{0} Expected json, but could not parse the response.", new Object[]{StringUtils3.getMessage(e)});
            }
            throw new ConnectorException("500", StringUtils3.getMessage(e));
        }
    }

    public void writeChars(char[] cbuf, int off, int len) throws ConnectorException {
        this.throwIfError();
        this.validateMarkup();
        try {
            this.writer.write(cbuf, off, len);
        } catch (Exception e) {
            String msg = StringUtils3.getMessage(e);
            if (msg.contains("Invalid JSON")) {
                throw ErrorMessages.createException("500", "{0} Expected json, but could not parse the response.", new Object[]{StringUtils3.getMessage(e)});
            }
            throw new ConnectorException("500", StringUtils3.getMessage(e));
        }
    }

    public void finishParsing() throws ConnectorException {
        this.pathStack.reset();
        this.throwIfError();
    }

    /**
     * Always throws; the message points callers to a separate class for flattening.
     */
    public Hashtable<String, String> getFlattenedValues() throws ConnectorException {
        throw new ConnectorException("JsonStream", "Use JsonStreamFlatten for flattening functionality.");
    }

    public void setOutputHandler(RowSink out) { this.outputHandler = out; }

    public void setValueMap(Hashtable map) throws ConnectorException {
        // Keys are converted with the current lowercaseKeys and reuseKeys values, so those must be
        // set first.
        this.valueMap    = this.convertKeys(map, this.lowercaseKeys, this.reuseKeys);
        this.hasValueMap = (map != null && map.size() > 0);
    }

    public void setEmitValues(boolean b) { this.emitValues = b; }
    /**
     * This affects only the ColumnFlattener; setReuseKeysFlag is the setter that also changes how
     * paths are converted.
     */
    public void setReuseKeys(boolean b)  { this.pathStack.setReuseKeys(b); }
    public void setLowerCase(boolean b)  { this.pathStack.setLowerCase(b); }
    public void setPathMode(int mode)    { this.pathStack.setPathMode(mode); }
    public void setPathModeName(String mode) { this.pathStack.setPathMode(mode); }
    public void setPathDepth(int depth)  { this.pathStack.setPathDepth(depth); }
    public void setRowLimit(int limit)   { this.pathStack.setRowLimit(limit); }
    public void setNestMode(int mode)    { this.pathStack.setNestMode(mode); }
    public void setSeparator(char sep)   { this.pathStack.setSeparator(sep); }
    public void setDelimiter(String del) { this.pathStack.setDelimiter(del); }

    public void setNameMap(Hashtable map) throws ConnectorException {
        this.nameMap    = this.convertKeys(map, this.lowercaseKeys, this.reuseKeys);
        this.hasNameMap = (map != null && map.size() > 0);
    }

    public void setRepeatPaths(boolean b) { this.repeatPaths = b; }

    public void setInputFormat(String fmt) {
        // The four names are matched without case and select ENABLED_FLAG; any other name,
        // including json, selects the default flag.
        if (fmt.equalsIgnoreCase("ldjson") || fmt.equalsIgnoreCase("ndjson")
                || fmt.equalsIgnoreCase("jsonl") || fmt.equalsIgnoreCase("jsonlines")) {
            this.inputFormat = ENABLED_FLAG;
        } else {
            this.inputFormat = DEFAULT_FLAG;
        }
    }

    public void setReuseKeysFlag(boolean b) {
        this.reuseKeys = b;
        this.pathBuilder.setReuseKeys(b);
    }

    public void setNextPageFormat(String fmt) {
        if (StringUtils3.isNullOrEmpty(fmt)) this.nextPageFormat = "{0}";
        else this.nextPageFormat = fmt;
    }

    public void setNextPagePath(String path) {
        this.nextPagePaths = new ArrayList();
        // Replaces any earlier next-page paths, converted with the reuseKeys value current at this
        // call.
        this.nextPagePaths.add(this.toJsonPath(path, this.reuseKeys));
    }

    public void setNextPagePaths(ArrayList<String> paths) {
        this.nextPagePaths = new ArrayList();
        for (Iterator i = paths.iterator(); i.hasNext(); ) {
            this.nextPagePaths.add(this.toJsonPath((String) i.next(), this.reuseKeys));
        }
    }

    public void setFirePageEvents(boolean b)      { this.firePageEvents = b; }
    public String getNextPage()                   { return this.nextPage; }
    public void setRawValues(boolean b)           { this.rawValues = b; }
    public void setOuterValueEnabled(boolean b)    { this.outerValueEnabled = b; }
    public void setAutoFlush(boolean b)            { this.autoFlush = b; }
    public void setColumnMap(HashMap map)          { this.pathStack.setColumnIndex(map); }
    public void setColumnIndexMap(Hashtable<String, Integer> map) { this.pathStack.setNameIndices(map); }
    public void setPageListener(TextAppender listener) { this.pageListener = listener; }

    // ---- MessageSink callbacks ---------------------------------------

    @Override
    public void appendText(String text) {
        if (this.parseError != null) return;
        try {
            // A scalar's text becomes currentValue: one token type clears it, another is unescaped
            // unless rawValues is set, and the rest are kept as given.
            if (this.writer.getTokenType() == 5) {
                this.currentValue = null;
            } else if (this.writer.getTokenType() == 2) {
                if (this.rawValues) {
                    this.currentValue = text;
                } else {
                    this.currentValue = StringUtils3.unescape(text, true);
                }
            } else {
                this.currentValue = text;
            }
            // Any text means the enclosing array is not empty.
            this.inArray = false;
        } catch (Exception e) {
            this.parseError = e;
        }
    }

    protected boolean objectStarted = false;
    protected boolean arrayStarted  = false;

    @Override
    public void writeDebug(String token) {
        if (this.parseError != null) return;
        this.inArray = false;
        // A bracket or a name starts here: brackets may open a row group, and names extend the
        // path.
        String value = this.resolveValue(token);
        try {
            if (this.useWildcard) {
                this.wildcardPath = this.pathBuilder.toString() + "/*";
            }
            this.objectStarted = false;
            this.arrayStarted  = false;
            // Only names are pushed onto the path; brackets change only the start flags.
            if (value.equals("{"))        this.objectStarted = true;
            else if (value.equals("["))  { this.arrayStarted = true; this.inArray = true; }
            else                          this.pathBuilder.push(value);

            // Only container openings can start a row group, so with items as a row path,
            // {"items":[...]} starts its group at the bracket and not at the name.
            if (this.objectStarted || this.arrayStarted) {
                this.tryMatchPath(value);
            }
            // The listener receives the shared path buffer after the name, if any, has been added.
            if (this.pageListener != null) this.pageListener.append(this.pathBuffer);
            this.currentValue = null;
        } catch (Exception e) {
            this.parseError = e;
        }
    }

    @Override
    public void appendLine(String name) {
        if (this.parseError != null) return;
        if (this.pageListener != null) this.pageListener.append(this.pathBuffer, this.currentValue);
        String value = this.resolveValue(name);
        boolean isLiteral = false;
        // depth is the reader depth minus one, and 0 is treated as the end of the top-level value.
        int depth = this.writer.getDepth() - 1;

        // Closing brackets and the end of the top-level value take this branch, and it always
        // returns.
        if (value.equals("}") || value.equals("]") || depth == 0) {
            // An array still flagged as empty when it closes writes an empty value so that its
            // column exists.
            if (this.inArray && (!this.pathBuilder.equalsPath(this.pathStack.getCurrentPath()) || isPrecededByArrayOpen(this.writer, depth))) {
                try { this.writeValue(""); } catch (Exception e) { this.parseError = e; }
            }
            // The open row group closes once the path returns to the group's own path; for a
            // closing ] the isTwoPrecededByArrayOpen check must also fail.
            if (this.pathStack.hasParent() && this.pathBuilder.equalsPath(this.pathStack.getCurrentPath())
                    && (value.equals("}") || !isTwoPrecededByArrayOpen(this.writer, depth))) {
                try {
                    this.pathStack.exitGroup();
                    if (this.inArray && !this.pathStack.hasParent() && this.pathStack.hasPendingRows()
                            && !isPrecededByArrayOpen(this.writer, depth)) {
                        this.pathStack.nextPendingRow();
                    }
                } catch (Exception e) { this.parseError = e; }
            }
            this.inArray = false;
            // At the end of the top-level value, any open group is closed and all pending rows are
            // emitted before the root name is popped.
            if (depth == 0) {
                try {
                    this.rootSeen = true;
                    if (this.pathStack.hasParent()) this.pathStack.exitGroup();
                    this.emitOutputs();
                    this.pathBuilder.pop();
                } catch (Exception e) { this.parseError = e; }
            }
            return;
        }

        // isLiteral is set when neither the event nor the reader supplies a name; it decides below
        // whether a value is written and whether the path is popped.
        if (StringUtils3.isNullOrEmpty(value)) isLiteral = true;
        try {
            // Named ends of these two token types only drop their name from the path.
            if (!isLiteral && (this.writer.getTokenType() == 1 || this.writer.getTokenType() == 0)) {
                this.pathBuilder.pop();
                return;
            }
            // A named member with no scalar text whose path matches a row path ends a row: the
            // group is closed, the hook runs only under autoFlush, and without autoFlush the
            // pending row is advanced at top level.
            if (this.currentValue == null && !isLiteral && this.tryMatchPath(this.resolveValueAt(this.writer.getDepth() - 1, null))) {
                if (this.autoFlush) this.onPathMatched();
                this.pathStack.exitGroup();
                if (!this.autoFlush && !this.pathStack.hasParent()) {
                    this.pathStack.nextPendingRow();
                }
                this.pathBuilder.pop();
                return;
            }
            // A literal can itself start a row when the reader does not report it as preceded by
            // an array opening, or when its index at this depth is 0.
            if (isLiteral && (!isPrecededByArrayOpen(this.writer, depth) || this.writer.getIndexAt(depth) == 0)
                    && this.tryMatchPath(value)) {
                this.onPathMatched();
            }
            this.writeValue(value);
        } catch (Exception e) { this.parseError = e; }

        // A literal outside an array that leaves the path as long as the group's path closes that
        // group.
        if (isLiteral && this.pathBuilder.length() == this.pathStack.getCurrentPath().length()
                && !isPrecededByArrayOpen(this.writer, depth)) {
            try { this.pathStack.exitGroup(); } catch (Exception e) { this.parseError = e; }
        }

        this.currentValue = null;
        if (isLiteral) {
            // Array items pushed no name, so the path is popped only when the token at this depth
            // is not an array opening.
            String prevToken = this.writer.tokenAt(depth);
            if (!prevToken.equals("[")) this.pathBuilder.pop();
        } else {
            this.pathBuilder.pop();
        }
    }

    @Override
    public void flush() { }

    @Override
    public void setLevelText(int level, String text) { }

    @Override
    public void writeWarning(String text) { }

    @Override
    public void writeError(String text) { }

    @Override
    public void reset() { }

    private boolean tryMatchPath(String name) throws Exception {
        String path = this.pathBuilder.toString();
        // Wildcard patterns are tried first; when one matches, the exact paths are not consulted
        // at all.
        String wildcard = this.hasWildcards ? this.findMatchingPath(path) : null;

        if (this.hasWildcards && !StringUtils3.isNullOrEmpty(wildcard)) {
            // A pattern equal to the group already open returns false, so elements nested under it
            // do not start a new group.
            if (!PathBuilder.pathsEqual(this.pathStack.getCurrentPath(), wildcard)) {
                // At top level, rows still pending from the previous group are emitted before the
                // new group begins.
                if (!this.pathStack.hasParent()) this.emitOutputs();
                if (this.repeatPaths && !PathBuilder.pathsEqual(this.pathStack.getCurrentPath(), wildcard)) {
                    this.pathStack.beginGroup(wildcard);
                    StringBuilder repeat = new StringBuilder();
                    // The _repeatpath value joins every resolved name above the current point and
                    // skips brackets; names json, items and id with brackets between them give
                    // /json/items/id.
                    for (int i = 0; i < this.writer.getDepth(); i++) {
                        String v = this.resolveValueAt(i, this.writer.tokenAt(i));
                        if (!v.equals("[") && !v.equals("{")) repeat.append("/").append(v);
                    }
                    this.pathStack.addColumn(wildcard + "[_repeatpath]", "_repeatpath", repeat.toString());
                    this.pathStack.addColumn(wildcard + "[_wildcardrepeatpath]", "_wildcardrepeatpath", wildcard);
                } else {
                    this.pathStack.beginGroup(wildcard);
                }
                // From here on, the path is the pattern itself, so column paths under it are keyed
                // by the wildcard rather than the concrete names.
                this.pathBuilder.setPath(wildcard);
                if (this.hasNameMap && this.nameMap.containsKey(wildcard)) {
                    // The name column takes the nearest enclosing name, walking up from two levels
                    // below the reader depth past any bracket tokens.
                    int i = this.writer.getDepth() - 2;
                    String nameVal = this.writer.tokenAt(i);
                    while (nameVal.equals("[") || nameVal.equals("{")) {
                        i--;
                        nameVal = this.resolveValueAt(i, null);
                    }
                    this.pathStack.addColumn(wildcard + "[nameElement]", (String) this.nameMap.get(wildcard), nameVal);
                    return true;
                }
                return true;
            }
        } else if (this.paths.contains(path)) {
            if (!this.pathStack.hasParent()) this.emitOutputs();
            // For exact paths, the repeat column records the path itself, and a name-map column
            // records the name passed in.
            if (this.repeatPaths && !PathBuilder.pathsEqual(this.pathStack.getCurrentPath(), path)) {
                this.pathStack.beginGroup(path);
                this.pathStack.addColumn(path + "[_repeatpath]", "_repeatpath", path);
            } else {
                this.pathStack.beginGroup(path);
            }
            if (this.hasNameMap && this.nameMap.containsKey(path)) {
                this.pathStack.addColumn(path, (String) this.nameMap.get(path), name);
            }
            return true;
        }
        return false;
    }

    protected void writeValue(String name) throws ConnectorException {
        this.appendValue(name, false);
    }

    protected void appendValue(String value, boolean skipEmit) throws ConnectorException {
        String path = this.pathBuilder.toString();
        // The next-page value is taken from currentValue at a listed path until the page event has
        // fired; a later match overwrites an earlier one.
        if (!this.pageFired && this.nextPagePaths.size() > 0
                && PathBuilder.containsPath(this.nextPagePaths, path)) {
            this.nextPage = this.currentValue;
        }
        // Precedence: first a value-map entry for the exact path, then a name-map entry for the
        // group path plus wildcard, then a plain column, which is added only while emitValues is
        // on and a group is open.
        if (this.hasValueMap && this.valueMap.containsKey(path)) {
            this.pathStack.addColumn(path, (String) this.valueMap.get(path), this.currentValue);
        } else if (this.hasNameMap && PathBuilder.checkPath(this.pathStack.getCurrentPath(), this.reuseKeys)
                && this.nameMap.containsKey(this.pathStack.getCurrentPath() + "/" + WILDCARD)) {
            String wp = this.pathStack.getCurrentPath() + "/" + WILDCARD;
            boolean pushed = false;
            // If that wildcard is also a row path, a nested group is opened just for these columns
            // and closed again below.
            if (this.hasWildcards && this.wildcardPaths.contains(wp)) {
                this.pathStack.beginGroup(wp);
                pushed = true;
            }
            this.pathStack.addColumn(wp + "[nameElement]", (String) this.nameMap.get(wp), value);
            if (this.valueMap != null && this.valueMap.containsKey(wp)) {
                this.pathStack.addColumn(wp, (String) this.valueMap.get(wp), this.currentValue);
            }
            if (pushed) this.pathStack.exitGroup();
        } else if (this.emitValues && !skipEmit && this.pathStack.hasParent()) {
            this.pathStack.addColumn(path, this.currentValue);
        }
    }

    protected void emitOutputs() throws ConnectorException {
        boolean emitted = false;
        // Each pending row is loaded into the context's schema row and then committed, or passed
        // to outputHandler when one is set.
        while (this.pathStack.hasPendingRows()) {
            // The page event is attempted before every row but fires at most once.
            this.firePageEvent();
            ResultRow table = this.context.getSchema();
            table.setStructured(true);
            table.setAttributeList(this.pathStack.nextPendingRow());
            table.setAttributeMap(this.pathStack.getColumnIndex());
            emitted = true;
            if (this.outputHandler == null) {
                this.context.commit();
            } else {
                this.outputHandler.processRow(this.context);
            }
        }
        // When the whole document produced no row, a single row carrying @isoutervalue=true is
        // emitted, but only if outerValueEnabled is set.
        if (!emitted && this.rootSeen && this.outerValueEnabled) {
            ResultRow table = this.context.getSchema();
            this.pathStack.addColumn("/json/@isoutervalue", "@isoutervalue", "true");
            this.pathStack.exitGroupAndReset();
            table.setStructured(true);
            table.setAttributeMap(this.pathStack.getColumnIndex());
            table.setAttributeList(this.pathStack.nextPendingRow());
            if (this.outputHandler == null) {
                this.context.commit();
            } else {
                this.outputHandler.processRow(this.context);
            }
        }
    }

    protected String resolveValue(String name) {
        if (!StringUtils3.isNullOrEmpty(name)) return name;
        // An empty name is looked up from the reader at its depth minus one.
        return JsonBase.resolveValue(this.writer, this.writer.getDepth() - 1, name);
    }

    protected String resolveValueAt(int i, String name) {
        return JsonBase.resolveValue(this.writer, i, name);
    }

    protected void firePageEvent() throws ConnectorException {
        // Nothing is sent while nextPage is empty; the PAGEPROVIDER entry is cast to StringSink,
        // so it must hold one whenever firePageEvents is on.
        if (this.pageFired || StringUtils3.isNullOrEmpty(this.nextPage)) return;
        this.pageFired = true;
        if (this.firePageEvents) {
            StringSink slot = (StringSink) this.context.readValue("PAGEPROVIDER");
            slot.accept(StringUtils3.format(this.nextPageFormat, this.nextPage));
        }
    }

    private String findMatchingPath(String path) throws Exception {
        // Results are cached per concrete path, and the first pattern in list order that matches
        // wins.
        if (this.wildcardCache.containsKey(path)) {
            return (String) this.wildcardCache.get(path);
        }
        for (int i = 0; i < this.wildcardPaths.size(); i++) {
            // Patterns that end in the wildcard must also pass matchesWildcard in addition to
            // wildcardMatch.
            if (StringUtils3.wildcardMatch(this.wildcardPaths.get(i), path, true)
                    && (!this.wildcardPaths.get(i).endsWith(WILDCARD)
                        || PathBuilder.matchesWildcard(path, this.wildcardPaths.get(i), this.reuseKeys))) {
                this.wildcardCache.put(path, this.wildcardPaths.get(i));
                return this.wildcardPaths.get(i);
            }
        }
        return null;
    }

    /**
     * Called when a row path is matched; it does nothing in this class.
     */
    protected void onPathMatched() throws Exception {
        // hook for subclasses
    }

    // ---- ContentSink implementation ----
    @Override
    public void writeAll(char[] cbuf) throws Exception { this.writeChars(cbuf, 0, cbuf.length); }

    @Override
    public void writeRange(char[] cbuf, int off, int len) throws Exception { this.writeChars(cbuf, off, len); }

    @Override
    public void startDocument() { this.resetWriter(); }

    /**
     * Ending a document resets the group state and then calls throwIfError.
     */
    @Override
    public void endDocument() throws Exception { this.finishParsing(); }
}
