/*
 * Writes JSON text token by token and also wraps a JsonParser engine that reads JSON from a
 * string, a file or a stream. The start, end, property and token methods all go through emit,
 * which checks each token against a scope stack, inserts commas and optional pretty-print
 * whitespace, and hands the text to write. write sends it to the output stream or to the in-memory
 * buffer. Output is opened by prepareOutput when the first token of a document arrives and closed
 * by finishOutput once the outermost value is complete. Parse events from the engine are relayed
 * to the listener given to the constructor, and processConfig reads and sets engine and writer
 * settings by name.
 */
package JalraTor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Class to write JSON strings
 *
 */
public class JsonWriter extends TimedSession implements JsonParserEvents {

    /**
     * Parser that does the reading, DOM and path work; most getters and setters delegate to it,
     * and it calls back into this object's event methods.
     */
    private JsonParser engine;
    /**
     * Text parsed by process when neither an input stream nor an input file is set.
     */
    private String sourceText = "";
    /**
     * In-memory JSON result, used by write only while no output stream is set.
     */
    private StringBuilder output = new StringBuilder();
    private String inputFile = "";
    private String outputFile = "";
    private boolean returnRawString;
    /**
     * True when process must close inputStream itself: always for a file it opened, and for a
     * caller's stream only when closeInputStreamAfterProcess is set.
     */
    private boolean inputOpened = false;
    /**
     * True when finishOutput must close outputStream: always for a file opened by prepareOutput,
     * and for a caller's stream only when closeOutputStreamAfterProcess is set.
     */
    private boolean outputOpened = false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private boolean closeInputStreamAfterProcess = true;
    private boolean closeOutputStreamAfterProcess = true;
    private boolean prettyPrint = false;
    
    private String xPath = "";
    private boolean ignoreExtraChars = true;
    private boolean escape8BitAscii = true;
    private boolean escapeForwardSlashes = true;
    /**
     * Scope stack driving emit: its current state decides which token is legal and whether a comma
     * is due, and its count tracks how many items the current scope already holds.
     */
    private ScopeStack state = new ScopeStack();

    private JsonWriterListener listener;

    /**
     * Ctor.
     * @param listener	The object for listening the parse events.
     * @param syncObject	Object passed to the base session.
     */
    public JsonWriter(Object listener, Object syncObject) {
        super(syncObject);
        // When the argument does not implement JsonWriterListener, listener stays null and every
        // event callback below becomes a no-op.
        if (listener instanceof JsonWriterListener) {
            this.listener = (JsonWriterListener) listener;
        }
        engine = new JsonParser(this, syncObject);
        // Input is decoded with the primary charset and output is encoded with the secondary
        // charset, both taken from these encoding settings.
        encodingSettings.setCharsetSpec("UTF-8");
        try {
            reset();
        } catch (ProtocolException e) {
        }
    }
    
    public boolean isBuildDom() {
        return engine.isBuildDom();
    }
    
    public void setBuildDom(boolean buildDom) {
        engine.setBuildDom(buildDom);
    }
    
    public String getSourceText() {
        return sourceText;
    }

    public void setSourceText(String sourceText) {
        this.sourceText = sourceText;
    }

    public String getOutput() {
        return output.toString();
    }

    /**
     * Returns the text written so far; with clearOutputLater true it also empties the buffer, so
     * the next document starts from nothing.
     */
    public String takeOutput(boolean clearOutputLater) {
        String retValue = output.toString();
        if (clearOutputLater) {
            output.setLength(0);
        }
        return retValue;
    }

    public void setOutput(String output) {
        // Replaces the buffer rather than appending to it, so later tokens follow the given text.
        this.output = new StringBuilder();
        this.output.append(output);
    }

    public String getInputFile() {
        return inputFile;
    }

    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public boolean getReturnRawString() {
        return returnRawString;
    }

    public void setReturnRawString(boolean returnRawString) {
        this.returnRawString = returnRawString;
    }

    public boolean isIgnoreExtraChars() {
        return ignoreExtraChars;
    }

    public void setIgnoreExtraChars(boolean ignoreExtraChars) {
        this.ignoreExtraChars = ignoreExtraChars;
    }

    public Vector getNameStack() {
        return engine.getNameStack();
    }
    
    public int getStackIndex() {
        return engine.getStackIndex();
    }

    public String getNamePath() {
        return engine.getNamePath();
    }

    /**
     * Accepts only an empty value; any other value raises error 702.
     */
    public void setUnsupportedOption(String optionValue) {
        if (!ByteUtil.isEmpty(optionValue)) {
            throw new ProtocolException(702, "Not yet implemented.");
        }
    }
    
    public JsonPathNode getEngineConfig() {
        return engine.root;
    }

    public int getXPathBase() {
        return engine.getXPathBase();
    }

    public String getXPath() {
        return xPath;
    }

    public void setXPath(String xPath) {
        this.xPath = xPath;
    }

    public String getElementName() {
        return engine.getElementName();
    }

    public String getElementValue() {
        return engine.getElementValue();
    }

    public void setPath(String path) throws ProtocolException {
        engine.setPath(path);
    }

    public String getTextValue() {
        return engine.getTextValue();
    }

    public String getErrorMessage() {
        return engine.getErrorMessage();
    }

    public void setUnsupportedStringOption(String optionValue) {
        if (!ByteUtil.isEmpty(optionValue)) {
            throw new ProtocolException(702, "Not yet implemented.");
        }
    }

    public int getLevel() {
        return engine.getLevel();
    }

    public boolean isShowXTextForComplexElement() {
        return engine.isShowXTextForComplexElement();
    }

    public void setInputFormat(int format) {
        engine.setInputFormatCode(format);
    }

    public void setShowXTextForComplexElement(boolean flag) {
        engine.setShowXTextForComplexElement(flag);
    }

    /**
     * Resets the internal state including the DOM
     * @throws	ProtocolException  Error
     */
    public void reset() throws ProtocolException {
        // Clears the input and output names, the buffer, the parser data and the scope stack, but
        // leaves prettyPrint, the escape and close-after flags and any set streams unchanged.
        xPath = "";
        sourceText = "";
        output = new StringBuilder();
        inputFile = "";
        outputFile = "";
        returnRawString = false;
        ignoreExtraChars = true;
        inputOpened = false;
        outputOpened = false;
        engine.clear();
        state.clear();
    }
    
    /**
     * Process the JSON text, possibly fire callbacks and build a DOM if configured
     * @throws	ProtocolException Error
     */
    public void process() throws ProtocolException {
        // A non-zero input format cannot be combined with DOM building, so this combination is
        // rejected before any input is read.
        if (engine.getInputFormat() != 0 && isBuildDom()) {
            throw new ProtocolException(202, "When InputFormat is not SINGLE(0), BuildDOM should be set to false.");
        }
        // A file name takes priority over a set stream; with neither, sourceText is parsed in a
        // single call.
        if (inputStream != null || getLength(inputFile) > 0) {
            try {
                engine.clear();
                if (getLength(inputFile) > 0) {
                    // A stream opened here from a file is always closed afterwards.
                    inputStream = new FileInputStream(inputFile);
                    inputOpened = true;
                } else {
                    // A caller-supplied stream is closed afterwards only when
                    // CloseInputStreamAfterProcess is on.
                    inputOpened = closeInputStreamAfterProcess;
                }
                // Reads up to 128K characters at a time and feeds each chunk to the engine
                // incrementally.
                final int N = 128 * 1024;
                BufferedReader br = MapUtil.openReader(inputStream, encodingSettings.getPrimaryCharset());
                char[] chars = new char[N];
                int nLen = 0;
                while ((nLen = br.read(chars, 0, chars.length)) > 0) {
                    // skip a byte order mark at the start of the chunk
                    if (chars[0] != '\ufeff') {
                        engine.appendChars(chars, 0, nLen);
                    } else {
                        engine.appendChars(chars, 1, nLen - 1);
                    }
                }
            } catch (IOException e) {
                String message = "Can't read file \"" + inputFile + "\": " + ProtocolException.messageOf(e);
                throw new ProtocolException(305, message);
            } finally {
                // The stream reference is dropped after closing, so a later process call falls
                // back to the input file or to sourceText.
                if (inputOpened && inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioe) {
                    }
                    inputStream = null;
                }
            }
        } else {
            engine.parseText(sourceText);
        }
        // When an XPath is set and the element exists, the path is applied.
        if(xPath.length() > 0) {
            // An XPath with no matching element is skipped, so setPath never sees it and no error
            // is raised.
            if(engine.hasElement(xPath)) {
                engine.setPath(xPath);
            }
        }
    }


    public void flush() throws ProtocolException {
        // The engine is flushed first; the writer then throws if the scope stack is non-empty and
        // not in the finished state 4.
        engine.flush();
        if (!state.isEmpty() && state.getState() != 4) {
            throw new ProtocolException(10232,
                    "Invalid Action: Flush operation is not permitted in the current state.");
        } else if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException ioe) {
                throw new ProtocolException(304, ProtocolException.messageOf(ioe));
            }
        }
    }

    public void appendChars(char[] buffer, int start, int length) {
        engine.appendChars(buffer, start, length);
    }

    public void writeDocument() throws ProtocolException {
        prepareOutput();
        // Serializes the engine's DOM in one step, indented or compact according to PrettyPrint,
        // between prepareOutput and finishOutput.
        write(prettyPrint ? engine.getPrettyDocument() : engine.getCompactDocument());
        finishOutput();
    } 
    
    public void startObject() throws ProtocolException {
        emit("{", 0);
    }

    public void endObject() throws ProtocolException {
        emit("}", 1);
    } 

    public void startArray() throws ProtocolException {
        emit("[", 2);
    }

    public void endArray() throws ProtocolException {
        emit("]", 3);
    }

    public void writePropertyName(String name) throws ProtocolException {
        emit(name, 4);
    } 

    public void writeToken(String value, int valueType) throws ProtocolException {
        // maps the value type to the token kind used by emit
        int type = 9;
        // Types 0, 1 and 6, and any unlisted type, are written verbatim as kind 9; type 2 becomes
        // a quoted string, 3 a number literal, 4 a boolean and 5 null.
        switch (valueType) {
            case 0:
                type = 9;
                break;
            case 1:
                type = 9;
                break;
            case 2:
                type = 5;
                break;
            case 3:
                type = 6;
                break;
            case 4:
                // Normalizes the text before emit's strict check, so " TRUE " becomes "true" and
                // passes, while "yes" is still rejected.
                value = value.toLowerCase().trim();
                type = 7;
                break;
            case 5:
                type = 8;
                break;
            case 6:
                type = 9;
                break;
        }
        emit(value, type);
    }

    public void writeNamedValue(String name, String value, int valueType) throws ProtocolException {
        // Name and value go through emit separately: the name moves the object into the
        // awaiting-value state, and the value completes it.
        writePropertyName(name);
        writeToken(value, valueType);
    } 
    
    public void writeRawValue(String rawValue) throws ProtocolException {
        // Type 6 maps to kind 9, so the text is written with no quoting or escaping.
        writeToken(rawValue, 6);
    }
    
    public void finish() throws ProtocolException {
        engine.finish();
    }
    
    public void setRootName(String rootName) {
        engine.setRootName(rootName);
    }
    
    public void appendToken(String value, int valueType) {
        engine.appendToken(value, valueType);
    }

    public void writeElement(String elementName, int kind, int flags) {
        engine.writeElement(elementName, kind, flags);
    }

    public void writeAttribute(String name, String value, int kind,
            int flags) {
        engine.writeAttribute(name, value, kind, flags);
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
    
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public boolean isElementPresent(String xPath) {
        return engine.hasElement(xPath);
    }

    public boolean isNameKnown(String name) {
        return engine.isNameKnown(name);
    }

    public int getRankAt(int index) {
        return engine.getTable().getRankAt(index);
    }

    public String getNameAt(int index) {
        return engine.getTable().getNameAt(index);
    }

    public int getStackSize() {
        return engine.getTable().size();
    }

    // Other names the clients call

    public void beginObject() { startObject(); }
    public void beginArray() { startArray(); }
    public void writeName(String name) { writePropertyName(name); }
    public void putProperty(String name, String value, int valueType) { writeNamedValue(name, value, valueType); }
    public void writeRaw(String value, int valueType) { writeToken(value, valueType); }
    /**
     * Always writes the text as a quoted string (type 2).
     */
    public void writeValue(String value) { writeToken(value, 2); }
    public String toText() { return getOutput(); }
    public String getJson() { return getOutput(); }
    public String getOutputData() { return getOutput(); }
    public void setInputData(String text) { setSourceText(text); }
    public void setInput(String text) { setSourceText(text); }
    public void setSource(String text) { setSourceText(text); }
    public void loadText(String text) { setSourceText(text); }
    public String config(String setting) { return applyConfigProperty(setting); }
    public void parse() { process(); }
    public void parseNext(boolean rooted) {
        process();
        // After parsing, selects the /json root path when rooted is true.
        if (rooted) setPath("/json");
    }
    public void advance() { process(); }
    public void next() { process(); }
    public boolean hasXPath(String path) { return isElementPresent(path); }
    public boolean tryXPath(String path) { return isNameKnown(path); }
    public boolean pathExists(String path) { return isNameKnown(path); }
    public void selectPath(String path) { setPath(path); }
    public void seekPath(String path) { setPath(path); }
    public String getXText() { return getErrorMessage(); }
    public String getValue() { return getErrorMessage(); }
    public String getXSubTree() { return getTextValue(); }
    public JsonPathNode getRootNode() { return engine.root; }

    /**
     * The value kind of the current element, numbered as writeToken numbers them.
     */
    public int getXElementType() { return engine.getElementKind(); }

    @Override
    protected String processConfig(PropertyReader reader) throws ProtocolException {
        // Each branch returns the current value as text on a get and returns an empty string after
        // a set; names not listed here go to the base class.
        if (reader.isNamed("CacheContent")) {
            if (reader.isGet()) {
                return "" + engine.isCacheContent();
            } else {
                engine.setCacheContent(reader.booleanValue());
            }
        } else if (reader.isNamed("ReturnRawString")) {
            if (reader.isGet()) {
                return "" + !engine.isRawStringOutput();
            } else {
                engine.setRawStringOutput(!reader.booleanValue());
            }
        } else if (reader.isNamed("IgnoreExtraChars")) {
            if (reader.isGet()) {
                return "" + engine.isIgnoreExtraChars();
            } else {
                engine.setIgnoreExtraChars(reader.booleanValue());
            }
        } else if (reader.isNamed("FireEventsOnBrackets")) {
            if (reader.isGet()) {
                return "" + engine.isFireOnBrackets();
            } else {
                engine.setFireOnBrackets(reader.booleanValue());
            }
        } else if (reader.isNamed("XPathZeroBased")) {
            if (reader.isGet()) {
                return "" + engine.isXPathZeroBased();
            } else {
                engine.setXPathZeroBased(reader.booleanValue());
            }
        } else if (reader.isNamed("TrackNameStackIndexes")) {
            if (reader.isGet()) {
                return "" + engine.isTrackNameStackIndexes();
            } else {
                engine.setTrackNameStackIndexes(reader.booleanValue());
            }
        } else if (reader.isNamed("FireEndElementBeforeStackUpdate")) {
            if (reader.isGet()) {
                return "" + engine.isFireEndElement();
            } else {
                engine.setFireEndElement(reader.booleanValue());
            }
        } else if (reader.isNamed("StringProcessingOptions")) {
            if (reader.isGet()) {
                return "" + getLevel();
            } else {
                // The engine keeps this value under its input format code, which getLevel() reads.
                setInputFormat(reader.intValue());
            }
        } else if (reader.isNamed("XpathNotation")) {
            if (reader.isGet()) {
                return "" + engine.getXpathNotation();
            } else {
                engine.setXpathNotation(reader.intValue());
            }
        } else if (reader.isNamed("CloseInputStreamAfterProcess")) {
            if (reader.isGet()) {
                return "" + closeInputStreamAfterProcess;
            } else {
                closeInputStreamAfterProcess = reader.booleanValue();
            }
        } else if (reader.isNamed("CloseOutputStreamAfterProcess")) {
            if (reader.isGet()) {
                return "" + closeOutputStreamAfterProcess;
            } else {
                closeOutputStreamAfterProcess = reader.booleanValue();
            }
        } else if (reader.isNamed("Escape8BitASCII")) {
            if(reader.isGet()) {
                return "" + escape8BitAscii;
            } else {
                escape8BitAscii = reader.booleanValue();
            }
        } else if (reader.isNamed("ShowXTextForComplexElement")) {
            if (reader.isGet()) {
                return "" + engine.isShowXTextForComplexElement();
            } else {
                engine.setShowXTextForComplexElement(reader.booleanValue());
            }
        } else if (reader.isNamed("RecordStartDelimiter")) {
            if (reader.isGet()) {
                return engine.getRecordStart();
            } else {
                engine.setRecordStart(reader.stringValue());
            }
        } else if (reader.isNamed("RecordEndDelimiter")) {
            if (reader.isGet()) {
                return engine.getRecordEnd();
            } else {
                engine.setRecordEnd(reader.stringValue());
            }
        } else if (reader.isNamed("InputFormat")) {
            if (reader.isGet()) {
                return "" + engine.getInputFormat();
            } else {
                engine.setInputFormat(reader.intValue());
            }
        } else if (reader.isNamed("PrettyPrint")) {
            if (reader.isGet()) {
                return "" + prettyPrint;
            } else {
                prettyPrint = reader.booleanValue();
            }
        } else if (reader.isNamed("EscapeForwardSlashes")) {
            if (reader.isGet()) {
                return "" + escapeForwardSlashes;
            } else {
                escapeForwardSlashes = reader.booleanValue();
            }
        } else if (reader.isNamed("ElementXPath") && reader.isGet()) {
            return engine.getElementXPath();
        } else if (reader.isNamed("FireEventsForXML")) {
            if (reader.isGet()) {
                return "" + engine.isFireEventsForXml();
            } else {
                // This single setting turns on, or off, both bracket events and element events in
                // the engine.
                engine.setFireOnBrackets(reader.booleanValue());
                engine.setFireElementEvents(reader.booleanValue());
            }
        } else {
            return super.processConfig(reader);
        }
        return "";
    }


    @Override
    public void onStateChanged(boolean isClosed) {
        // Guards against an unassigned engine before toggling its closed state, then lets the base
        // session handle the change.
        if (engine != null) {
            engine.toggleClosed();
        }
        super.onStateChanged(isClosed);
    }

    
    @Override
    public void onError(int code, String message) {
        // Engine callbacks are passed on only when a listener was supplied; otherwise they are
        // discarded.
        if (listener != null) {
            listener.onError(code, message);
        }
    }
    
    @Override
    public void startElement(String name) {
        if (listener != null) {
            listener.onStartElement(name);
        }
    }
    
    @Override
    public void endElement(String name) {
        if (listener != null) {
            listener.onEndElement(name);
        }
    }
    
    @Override
    public void characters(String text) {
        if (listener != null) {
            listener.onCharacters(text);
        }
    }
    
    @Override
    public void setColumn(String column) {
        // Column notifications reach the listener as info messages.
        if (listener != null) {
            listener.onInfo(column);
        }
    }
    
    /**
     * Called by write for every fragment, so the listener receives the output text as debug
     * events.
     */
    public void onData(String value) {
        if (listener != null) {
            listener.onDebug(value);
        }
    }
    
    @Override
    public void startDocument() {
        if (listener != null) {
            listener.onStartDocument();
        }
    }

    @Override
    public void endDocument() {
        if (listener != null) {
            listener.onEndDocument();
        }
    }

    //--- Write support utils ---//
    // token kinds: 0 '{', 1 '}', 2 '[', 3 ']', 4 property name,
    // 5 string, 6 number, 7 boolean, 8 null, 9 written as is
    private void emit(String value, int token) {
        // SET UP
        boolean atomicValue = false;
        // Kinds 5 to 9 are scalar values, and each one counts as an item of its enclosing scope.
        if (token >= 5 && token <= 9) {
            atomicValue = true;
        }
        int state = this.state.getState();
        // checkState throws before anything is written, so an illegal token leaves both the output
        // and the scope stack untouched.
        checkState(state, token);
        // State 0 means no document is open yet, so the first token of each document opens the
        // output target.
        if (state == 0) {
            prepareOutput();
        }
        
        // COMMA?
        boolean comma = false;
        // A comma comes before a property name in state 1, or before a value or nested opener in
        // state 3, only when the current scope already holds an item; for example, writing name
        // "b" after "a":1 produces ,"b":.
        if (state == 1 && token == 4 && this.state.getCount() > 0) {
            comma = true;
        } else 
        if (state == 3 && 
                (atomicValue || 
                        token == 0 || 
                        token == 2) && 
            this.state.getCount() > 0) {
            comma = true;
        }

        if (comma) {
            write(",");
        }

        // STATE TRANSITIONS
        switch(token) {
            case 0:
                // A nested container counts as one item of its parent before its own scope is
                // pushed; at the top level there is no parent to count it in.
                if (this.state.hasScope()) {
                    this.state.incrementCount();
                }
                this.state.push(0);
                // A new object expects a property name or a closing brace next.
                this.state.setState(1);
                break;
            case 1:
                this.state.pop();
                break;
            case 2:
                if (this.state.hasScope()) {
                    this.state.incrementCount();
                }
                this.state.push(1);
                break;
            case 3:
                this.state.pop();
                break;
            case 4:
                // Names are escaped using the current 8-bit and forward-slash settings, then
                // quoted and given a trailing colon.
                value = "\"" + JsonParser.escapeString(value, escape8BitAscii, escapeForwardSlashes) + "\":";
                break;
            case 5:
                // A null string value is written as the empty string "" and not as JSON null.
                if (value == null) {
                    value = "";
                }
                value = "\"" + JsonParser.escapeString(value, escape8BitAscii, escapeForwardSlashes) + "\"";
                break;
            case 6:
                value = JsonParser.toLiteral(value);
                break;
            case 7:
                // Only exact lowercase "true" or "false" is accepted; any other text raises error
                // 10232.
                if (!value.equals("true") && !value.equals("false")) {
                    throw new ProtocolException(10232,
                            "Bool values must be either 'true' or 'false'.");
                }
                break;
            case 8:
                value = "null";
                break;
        }
        if (prettyPrint) {
            // Except right after a property name, each token goes on its own line, indented two
            // spaces per open scope; openers subtract one because their scope is already pushed.
            // For {"a":1}, "{" at depth 1 gets no indent, "a": gets a new line and two spaces, 1
            // follows after one space, and "}" lands at column 0 on a new line after the pop.
            if (state != 2) {
                String indent = "";
                int indentCount = this.state.depth();
                if (token == 0 || token == 2) {
                    indentCount--;
                }
                for (int i = 0; i < indentCount; i++) {
                    indent += "  "; // two spaces
                }
                value = indent + value;
            } else {
                // A value written after a property name stays on the same line, separated by one
                // space.
                value = " " + value;
            }
            // No line break is written before the first token of a document.
            if (state != 0 && state != 2) {
                value = "\r\n" + value;
            }
        }
        
        write(value);

        // A finished value or closed container either ends the document, setting state 4 when no
        // scope remains, or returns the object to expecting a name after a property value.
        if (atomicValue || token == 1 || token == 3) {
            if (!this.state.hasScope()) {
                this.state.setState(4);
            } else if (this.state.getState() == 2) {
                this.state.setState(1);
            }
        }
        // A property name leaves the object waiting for its value.
        if (token == 4) {
            this.state.setState(2);
        }
        
        // A scalar counts toward its scope after it is written, so the next sibling gets a comma.
        if (this.state.hasScope() && atomicValue) {
            this.state.incrementCount();
        }
        
        // State 4 closes the output target as soon as the outermost value has been written.
        if (this.state.getState() == 4) {
            finishOutput();
        }
    }


    /**
     * Tokens allowed per state: 0 rejects closers and names, 1 allows only names and "}", 2
     * rejects closers and names, 3 rejects "}" and names, and 4 rejects everything; any other
     * state allows all tokens.
     */
    private void checkState(int state, int token) {
        switch (state) {
            case 0:
                if (token == 1 || token == 3 || token == 4) {
                    throw new ProtocolException(10232,
                            "Invalid Action: EndObject, EndArray and Property operations are not permitted in the current state.");
                }
                break;
            case 1:
                if (token != 4 && token != 1) {
                    throw new ProtocolException(10232,
                            "Invalid Action: Only properties may be written in the current state.");
                }
                break;
            case 2:
                if (token == 1 || token == 3 || token == 4) {
                    throw new ProtocolException(10232,
                            "Invalid Action: EndObject, EndArray and Property operations are not allowed in the current state.");
                }
                break;
            case 3:
                if (token == 1 || token == 4) {
                    throw new ProtocolException(10232,
                            "Invalid Action: EndObject and Property operations are not allowed in the current state.");
                }
                break;
            case 4:
                throw new ProtocolException(10232,
                    "Invalid Action: Data cannot be written in the current state.");
            default:
                break;
        }
    } // checkState

    private void prepareOutput() {
        // An output file takes priority over a set stream and replaces it; with neither, the
        // buffer is cleared so each document starts with an empty result.
        if (outputStream != null || getLength(outputFile) > 0) {
            try {
                if (getLength(outputFile) > 0) {
                    outputStream = new FileOutputStream(outputFile);
                    outputOpened = true;
                } else {
                    // A caller's stream is closed at the end only if CloseOutputStreamAfterProcess
                    // is set.
                    outputOpened = closeOutputStreamAfterProcess;
                }
            } catch (IOException e) {
                throw new ProtocolException(305,
                    "Cannot write file \"" + outputFile + "\": " + ProtocolException.messageOf(e));
            }
        } else {
            output.setLength(0);
        }
    } // prepareOutput

    private void write(String token) {
        onData(token);
        if (outputStream != null) {
            try {
                // Each fragment is encoded with the secondary charset and written at once; without
                // a stream, it is appended to the buffer instead.
                byte[] bytes = ByteUtil.encode(token, encodingSettings.getSecondaryCharset());
                outputStream.write(bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ProtocolException(305,
                    "Cannot write file \"" + outputFile + "\": " + ProtocolException.messageOf(e));
            }
        } else {
            output.append(token);
        }
    }

    private void finishOutput() {
        // Always flushes a set stream, but closes and drops it only when this writer owns it;
        // after that, output goes to the buffer until a new target is set.
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException ioe) {
            }
        }
        if (outputOpened && outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ioe) {
            }
            outputStream = null;
        }
    }


} // class
