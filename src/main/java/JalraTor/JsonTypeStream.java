package JalraTor;

import java.util.Hashtable;

// Streams JSON values and keeps nested objects and arrays together as single values,
// optionally recording whether each such path held an object or an array.
public class JsonTypeStream extends JsonStreamParser {

    public static final String OBJECT_TYPE = "object";
    public static final String ARRAY_TYPE = "array";

    /**
     * maxDepth 0 disables array path writing, and a negative value means unlimited depth.
     */
    protected int maxDepth = 0;
    protected boolean incomingRoot = true;
    protected boolean trackTypes = false;
    protected JsonValueStack stack = new JsonValueStack();
    protected StringBuffer buffer = new StringBuffer();
    protected JsonPathWriter writer2;
    protected StringBuilder builder;
    protected Hashtable<String, String> typeMap = new Hashtable<String, String>(); // Path to "object" or "array".

    public JsonTypeStream(ExecutionSession conn) throws ConnectorException {
        super(conn);
        writer2 = new JsonPathWriter(pathSettings);
        builder = writer2.getBuilder();
        pathStack.setTracking(true);
    }

    @Override
    public Hashtable<String, String> getPathValues() {
        return pathStack.getValues();
    }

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
    public void setElementMap(Hashtable elementMap) throws ConnectorException {
        throw new ConnectorException("JsonStreamFlatten", "ElementMap is not available here.  Please use JsonStream, JsonStreamIndexed or JsonStreamAggregates");
    }

    @Override
    public void setStrict(boolean isJsx) {
        super.setStrict(isJsx);
        writer2.setStrict(isJsx);
    }

    /**
     * Text is buffered only while inside a tracked object or array, and cleared on every
     * endElement.
     */
    @Override
    public void characters(String v) {
        super.characters(v);
        try {
            if (!stack.isEmpty()) {
                buffer.append(v);
            }
        } catch (Exception ex) {
            error = ex;
        }
    }

    @Override
    public void startElement(String v) {
        if (error != null) {
            return;
        }
        super.startElement(v);
        String v2 = resolveValue(v);
        if (!pathStack.isTracking()) {
            return;
        }
        // The root array itself is never tracked.
        if (rootLevel && isArrayStart && pathBuilder.length() == pathStack.getRootPath().length()) {
            return;
        }
        try {
            // Only the outermost object or array below the root path opens tracking. Objects count
            // only when the root is excluded.
            if (stack.isEmpty()) {
                if (isObjectStart && !incomingRoot) {
                    if (pathBuilder.length() > pathStack.getRootPath().length()) {
                        String key = pathBuilder.toString();
                        stack.push(key);
                        if (trackTypes) {
                            typeMap.put(key, OBJECT_TYPE);
                        }
                    }
                } else if (isArrayStart && pathBuilder.length() > pathStack.getRootPath().length()) {
                    String key = pathBuilder.toString();
                    stack.push(key);
                    if (trackTypes) {
                        typeMap.put(key, ARRAY_TYPE);
                    }
                    if (setWriterOptions()) {
                        if (writer2.length() > 0) {
                            writer2.append(buildPath(writer.size() - 2, null));
                        } else {
                            writer2.reset(key);
                        }
                    }
                }
            } else if (writer2.length() > 0) {
                if (!isArrayStart && !isObjectStart) {
                    writer2.append(v2);
                } else {
                    int d;
                    // Walks back past skipped writer entries to find the nearest container token.
                    for (d = writer.size() - 2; shouldSkip(writer, d); d--) {
                    }
                    if (withinDepth(writer.depthAt(d))) {
                        if (writer.tokenAt(d).equals("[")) {
                            writer2.append(writer.depthAt(d));
                        } else {
                            writer2.markObject();
                        }
                        // At most two levels are kept on the stack. Nested objects are recorded as
                        // "array" in typeMap, not "object".
                        if (stack.size() < 2) {
                            if (isObjectStart && !incomingRoot) {
                                String key = writer2.toString();
                                stack.push(key);
                                if (trackTypes) {
                                    typeMap.put(key, ARRAY_TYPE);
                                }
                            } else if (isArrayStart && setWriterOptions()) {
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
            if (!stack.isEmpty()) {
                if (isArrayStart) {
                    stack.applyToAll(buildPath(writer.size() - 2, null));
                } else if (isObjectStart) {
                    stack.setTopAll(buildPath(writer.size() - 2, null));
                }
            }
        } catch (Exception ex) {
            error = ex;
        }
    }

    @Override
    public void endElement(String name) {
        try {
            String trim = resolveValue(name);
            boolean empty = StringUtils3.isNullOrEmpty(trim);
            if (!stack.isEmpty()) {
                // A closing bracket emits the whole collected value once the stack is complete,
                // then resets it.
                if (trim.equals("]")) {
                    stack.closeArray();
                    if (stack.isComplete()) {
                        emitPair(stack.getPath(), stack.getValue());
                        stack.clear();
                        pendingArray = false;
                    }
                } else if (trim.equals("}")) {
                    stack.closeObject();
                    if (stack.isComplete()) {
                        emitPair(stack.getPath(), stack.getValue());
                        stack.clear();
                    }
                } else if (empty || writer.state() != 0 && writer.state() != 1) {
                    if (stack.size() < 2 && writer2.length() > 0) {
                        if (empty) {
                            int depth = writer.depthAt(writer.size() - 1);
                            if (withinDepth(depth)) {
                                writer2.append(depth);
                                emitPair(writer2.toString(), currentValue);
                                writer2.restore();
                            }
                        } else {
                            emitPair(writer2.toString(), currentValue);
                        }
                    }
                    if (!stack.isComplete()) {
                        stack.addValue(trim, buffer.toString());
                    }
                }
            } else if (empty && pathBuilder.length() == pathStack.getRootPath().length()) {
                int depth = writer.depthAt(writer.size() - 1);
                if (withinDepth(depth)) {
                    pathBuilder.append(depth);
                    emitPair(pathBuilder.toString(), currentValue);
                    pathBuilder.restore();
                }
            }
            if (!empty) {
                writer2.restore();
            }
            // The base class handles the end only after this subclass has used the path state.
            super.endElement(name);
        } catch (Exception ex) {
            error = ex;
            return;
        } finally {
            buffer.setLength(0);
        }
    }

    @Override
    protected void storeValue(String capture) throws ConnectorException {
        String pathName = pathBuilder.toString();

        if (!nextPageSet && nextPagePaths.size() > 0 && JsonPathWriter.matchesAny(nextPagePaths, pathName)) {
            nextPage = currentValue;
        }

        // Values inside a tracked object or array are emitted when it closes.
        if (pathStack.isTracking() && stack.isEmpty()) {
            pathStack.put(pathName, currentValue);
        }
    }

    protected void emitPair(String path, String literal) throws ConnectorException {
        pathStack.put(path, literal);
    }

    private boolean setWriterOptions() {
        return maxDepth != 0;
    }

    private boolean withinDepth(int l) {
        // Depth is 0-based, so maxDepth 2 allows depths 0 and 1.
        return (maxDepth < 0 ||	// max is unlimited
                l < (maxDepth));	// depth is within max (0-based)
    }

}
