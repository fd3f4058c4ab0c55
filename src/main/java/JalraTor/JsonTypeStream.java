/*
 * JSON parser subclass that hooks token start (writeDebug), raw text (appendText) and token end
 * (appendLine) to capture a nested array, or an object when incomingRoot is false, as one value
 * instead of flattening it. An open capture is a path pushed on stack; while it is open, raw text
 * collects in buffer and scalar values are not stored by writeValue. On the matching "]" or "}"
 * the captured value goes to pathStack through emitPair. When maxDepth is nonzero, writer2 builds
 * paths inside a capture so indexed elements can also be emitted. Errors are stored in parseError
 * rather than thrown, and later events are then ignored.
 */
package JalraTor;

import java.util.Hashtable;

// Streams JSON values and keeps nested objects and arrays together as single values,
// optionally recording whether each such path held an object or an array.
public class JsonTypeStream extends JsonStreamParser {

    /**
     * These two strings are the only values put into typeMap and returned by tryMatchPath.
     */
    public static final String OBJECT_TYPE = "object";
    public static final String ARRAY_TYPE = "array";

    /**
     * Zero turns off path building inside captures, a negative value allows any index, and a
     * positive value caps the array index that withinDepth accepts.
     */
    protected int maxDepth = 0;
    /**
     * When true (the default), objects are not captured whole, so their members are flattened by
     * writeValue; arrays are captured either way.
     */
    protected boolean incomingRoot = true;
    protected boolean trackTypes = false;
    /**
     * While true, an array opening at the current path level is not captured, so a root array is
     * walked element by element.
     */
    protected boolean rootLevel = true;
    protected boolean pendingArray = false;
    protected ValueStack stack = new ValueStack();
    protected StringBuffer buffer = new StringBuffer();
    protected PathBuilder writer2;
    protected StringBuilder builder;
    /**
     * Filled only while trackTypes is on.
     */
    protected Hashtable<String, String> typeMap = new Hashtable<String, String>(); // Path to "object" or "array".

    public JsonTypeStream(OperationContext conn) throws ConnectorException {
        super(conn);
        writer2 = new PathBuilder(pathIndex);
        builder = writer2.getBuffer();
        // Tracking must be on: writeDebug returns early without it, and writeValue stores nothing.
        pathStack.setTracking(true);
    }

    @Override
    public Hashtable<String, String> getFlattenedValues() {
        // Holds both flattened scalar values from writeValue and whole captured values from
        // emitPair.
        return pathStack.getValues();
    }

    /**
     * Returns null unless type tracking is on, the path is non-empty and a capture was opened at
     * it; after an array is captured at "a.b", tryMatchPath("a.b") returns "array".
     */
    public String tryMatchPath(String t) {
        if (!trackTypes) {
            return null;
        }
        if (StringUtils3.isNullOrEmpty(t)) {
            return null;
        }
        if (!typeMap.containsKey(t)) {
            return null;
        }
        return typeMap.get(t);
    }

    public void setMaxDepth(int l) {
        maxDepth = l;
    }

    public void setIncludeRoot(boolean toggle) {
        incomingRoot = toggle;
    }

    public void setCompactStack(boolean toggle) {
        stack.setFirstFlag(toggle);
    }

    public void setCompactArray(boolean toggle) {
        stack.setSecondFlag(toggle);
    }

    public void setTrackTypes(boolean toggle) {
        trackTypes = toggle;
    }

    @Override
    public void setNameMap(Hashtable elementMap) throws ConnectorException {
        // Always fails, since this parser does not support an element map.
        throw new ConnectorException("JsonStreamFlatten", "ElementMap is not available here.  Please use JsonStream, JsonStreamIndexed or JsonStreamAggregates");
    }

    @Override
    public void setReuseKeysFlag(boolean escapeKeys) {
        super.setReuseKeysFlag(escapeKeys);
        // Keeps writer2's key handling in step with the base parser's.
        writer2.setReuseKeys(escapeKeys);
    }

    @Override
    public void appendText(String v) {
        // Text is buffered only while a capture is open, so buffer holds the raw text of the
        // current captured value; appendLine clears it after every token.
        super.appendText(v);
        try {
            if (!stack.isEmpty()) {
                buffer.append(v);
            }
        } catch (Exception ex) {
            parseError = ex;
        }
    }

    @Override
    public void writeDebug(String v) {
        // Once an error is stored, every later token start is ignored.
        if (parseError != null) {
            return;
        }
        super.writeDebug(v);
        String v2 = resolveValue(v);
        if (!pathStack.isTracking()) {
            return;
        }
        // Skips the opening of an array at the current path level when rootLevel is set.
        if (rootLevel && arrayStarted && pathBuilder.length() == pathStack.getCurrentPath().length()) {
            return;
        }
        try {
            // No capture is open: a new one starts only for a container whose path is deeper than
            // the current tracked path.
            if (stack.isEmpty()) {
                if (objectStarted && !incomingRoot) {
                    if (pathBuilder.length() > pathStack.getCurrentPath().length()) {
                        String key = pathBuilder.toString();
                        stack.push(key);
                        if (trackTypes) {
                            typeMap.put(key, OBJECT_TYPE);
                        }
                    }
                } else if (arrayStarted && pathBuilder.length() > pathStack.getCurrentPath().length()) {
                    String key = pathBuilder.toString();
                    stack.push(key);
                    if (trackTypes) {
                        typeMap.put(key, ARRAY_TYPE);
                    }
                    // With maxDepth set, writer2 either extends its existing path or starts from
                    // the captured key.
                    if (setWriterOptions()) {
                        if (writer2.length() > 0) {
                            writer2.push(resolveValueAt(writer.getDepth() - 2, null));
                        } else {
                            writer2.setPath(key);
                        }
                    }
                }
            } else if (writer2.length() > 0) {
                // A scalar token adds its resolved value as a path segment.
                if (!arrayStarted && !objectStarted) {
                    writer2.push(v2);
                } else {
                    int d;
                    // Steps back from depth-2 over member-name tokens to the enclosing "[" or "{",
                    // stopping at 0.
                    for (d = writer.getDepth() - 2; shouldSkip(writer, d); d--) {
                    }
                    // Inside an array the element index becomes the segment, otherwise an empty
                    // segment; an index outside maxDepth removes the last segment instead.
                    if (withinDepth(writer.getIndexAt(d))) {
                        if (writer.tokenAt(d).equals("[")) {
                            writer2.pushIndex(writer.getIndexAt(d));
                        } else {
                            writer2.pushEmpty();
                        }
                        // At most two levels are kept on the stack. Nested objects are recorded as
                        // "object" in typeMap.
                        if (stack.size() < 2) {
                            if (objectStarted && !incomingRoot) {
                                String key = writer2.toString();
                                stack.push(key);
                                if (trackTypes) {
                                    typeMap.put(key, OBJECT_TYPE);
                                }
                            } else if (arrayStarted && setWriterOptions()) {
                                String key = writer2.toString();
                                stack.push(key);
                                if (trackTypes) {
                                    typeMap.put(key, ARRAY_TYPE);
                                }
                            }
                        }
                    } else {
                        writer2.pop();
                    }
                }
            }
            // Every token start inside a capture passes its resolved value to the open captures,
            // by array or object rule.
            if (!stack.isEmpty()) {
                if (arrayStarted) {
                    stack.applyToAll(resolveValueAt(writer.getDepth() - 2, null));
                } else if (objectStarted) {
                    stack.setTopAll(resolveValueAt(writer.getDepth() - 2, null));
                }
            }
        } catch (Exception ex) {
            parseError = ex;
        }
    }

    @Override
    public void appendLine(String name) {
        try {
            String trim = resolveValue(name);
            boolean empty = StringUtils3.isNullOrEmpty(trim);
            if (!stack.isEmpty()) {
                // Closing an array: if the top capture is complete, its name and text go out as
                // one pair and it is popped.
                if (trim.equals("]")) {
                    stack.resetAll();
                    if (stack.topIsValid()) {
                        emitPair(stack.getTopName(), stack.getTopString());
                        stack.pop();
                        pendingArray = false;
                    }
                } else if (trim.equals("}")) {
                    stack.closeAll();
                    if (stack.topIsValid()) {
                        emitPair(stack.getTopName(), stack.getTopString());
                        stack.pop();
                    }
                } else if (empty || writer.getTokenType() != 0 && writer.getTokenType() != 1) {
                    // With fewer than two captures open and a writer2 path present, the current
                    // value is emitted at that path; for an empty name the element index is
                    // appended first if withinDepth allows it.
                    if (stack.size() < 2 && writer2.length() > 0) {
                        if (empty) {
                            int depth = writer.getIndexAt(writer.getDepth() - 1);
                            if (withinDepth(depth)) {
                                writer2.pushIndex(depth);
                                emitPair(writer2.toString(), currentValue);
                                writer2.pop();
                            }
                        } else {
                            emitPair(writer2.toString(), currentValue);
                        }
                    }
                    // An incomplete top capture is given the token name and the buffered text.
                    if (!stack.topIsValid()) {
                        stack.bindAll(trim, buffer.toString());
                    }
                }
            } else if (empty && pathBuilder.length() == pathStack.getCurrentPath().length()) {
                int depth = writer.getIndexAt(writer.getDepth() - 1);
                if (withinDepth(depth)) {
                    pathBuilder.pushIndex(depth);
                    emitPair(pathBuilder.toString(), currentValue);
                    pathBuilder.pop();
                }
            }
            // Named tokens remove their writer2 segment; unnamed array elements have none to
            // remove.
            if (!empty) {
                writer2.pop();
            }
            // The base class handles the token end only after the capture checks above.
            super.appendLine(name);
        } catch (Exception ex) {
            parseError = ex;
            return;
        } finally {
            // Cleared on every path, including errors, so text never carries into the next token.
            buffer.setLength(0);
        }
    }

    @Override
    protected void writeValue(String capture) throws ConnectorException {
        String pathName = pathBuilder.toString();

        // The first value at a configured next-page path, before a page has fired, is kept as
        // nextPage.
        if (!pageFired && nextPagePaths.size() > 0 && PathBuilder.containsPath(nextPagePaths, pathName)) {
            nextPage = currentValue;
        }

        // Values inside a tracked object or array are emitted when it closes.
        if (pathStack.isTracking() && stack.isEmpty()) {
            // Scalars are stored under their full path only when no capture is open.
            pathStack.put(pathName, currentValue);
        }
    }

    /**
     * All captured and indexed pairs pass through here; it is protected, so subclasses can
     * override it to redirect output.
     */
    protected void emitPair(String path, String literal) throws ConnectorException {
        pathStack.put(path, literal);
    }

    private boolean setWriterOptions() {
        // A maxDepth of 0 disables writer2 path building.
        return maxDepth != 0;
    }

    /**
     * Member names are passed over, so the walk stops at the "{" or "[" that holds them, or at the
     * root.
     */
    private static boolean shouldSkip(JsonReader reader, int d) {
        String token = reader.tokenAt(d);
        return d > 0 && !token.equals("[") && !token.equals("{");
    }

    /**
     * With maxDepth 2, indexes 0 and 1 pass and 2 fails; with -1 every index passes; with 0 none
     * pass.
     */
    private boolean withinDepth(int l) {
        return (maxDepth < 0 ||	// max is unlimited
                l < (maxDepth));	// depth is within max (0-based)
    }

}
