package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The OperationContext of a script run: inputs are read from the run's input item, outputs are
 * written to its current item and committed as rows, and objects are stored as its properties.
 * A script or operation named by path runs on a sub-context whose input is the given row.
 */
public class ExecutionContext2 implements OperationContext {

    private final RequestContext settings;

    public ExecutionContext2(RequestContext settings) {
        this.settings = settings;
    }

    public RequestContext getSettings() {
        return this.settings;
    }

    public RequestContext getRequestContext() {
        return this.settings;
    }

    public RequestContext.ScriptState getRuntime() {
        return this.settings.runtime;
    }

    /**
     * The input item, as given to the operation.
     */
    public ResultRow getDatabase() {
        return new ItemAdapter(this.settings.getInputNode());
    }

    /**
     * The output item that commit hands on as a row.
     */
    public ResultRow getSchema() {
        return new ItemAdapter(this.settings.getCurrentItem(), true);
    }

    /**
     * The row of extra values that a named call hands on beside its input.
     */
    public ResultRow getCatalog() {
        return new ItemAdapter(this.settings.getRow(), true);
    }

    /**
     * A copy of the input item that may be changed without touching the input.
     */
    public ResultRow getRoot() {
        RowKey copy = new RowKey(this.settings.getInputNode().getName());
        try {
            copy.copyFrom(this.settings.getInputNode(), true);
        } catch (ConnectorException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        return new ItemAdapter(copy, true);
    }

    public int getIntValue(String key) throws ConnectorException {
        String value = getStringValue(key);
        try {
            return StringUtils3.toInt(value, 0);
        } catch (DataFormatException ex) {
            throw new ConnectorException("rsb:input", "The input " + key + " is not a number: " + value, ex);
        }
    }

    public String getStringValue(String key) throws ConnectorException {
        return trim(this.settings.getInputNode().getAttribute(key));
    }

    public String getStringAt(String key, int index) throws ConnectorException {
        return trim(this.settings.getInputNode().getAttributeAt(key, index));
    }

    private String trim(String value) {
        return value != null && this.settings.options.trimValues ? value.trim() : value;
    }

    public void putString(String key, String value) throws ConnectorException {
        this.settings.getCurrentItem().setAttribute(key, value);
    }

    public void putStringAt(String key, String value, int index) throws ConnectorException {
        this.settings.getCurrentItem().setAttributeAt(key, value, index);
    }

    /**
     * A name with no ':' stands for every output of that prefix.
     */
    public void removeKey(String key) throws ConnectorException {
        if (key != null && key.indexOf(':') == -1) {
            this.settings.getCurrentItem().removeAttribute("*", key);
        } else {
            this.settings.getCurrentItem().removeAttribute(key);
        }
    }

    /**
     * Hands the output item on as a row and clears it for the next one.
     */
    public void commit() throws ConnectorException {
        RowKey item = this.settings.getCurrentItem();
        this.settings.pushItem(item);
        item.removeAttribute("*");
    }

    /**
     * Commits the output item as a row titled by the first argument; the second, when given,
     * describes it.
     */
    public void setString(String value, String key) throws ConnectorException {
        RowKey item = this.settings.getCurrentItem();
        if (!StringUtils3.isNullOrEmpty(key) && item.getAttribute("rsb:description") == null) {
            item.setAttribute("rsb:description", key);
        }
        RowKey row = new RowKey(value);
        row.copyFrom(item, true);
        this.settings.pushItem(row);
        item.removeAttribute("*");
    }

    /**
     * The path resolved against the folder the script runs from.
     */
    public String getStrPath(String path) throws ConnectorException {
        if (path == null) {
            return null;
        }
        String root = this.settings.runtime.rootPath;
        if (!new java.io.File(path).isAbsolute() && !StringUtils3.isNullOrEmpty(root) && !path.startsWith("~")) {
            path = StringUtils3.joinPath(root, path);
        }
        return StringUtils3.resolvePath(path);
    }

    /**
     * Runs the script at the path on this context.
     */
    public void open(String path) throws ConnectorException {
        ScriptSession script = new ScriptSession(getStrPath(path));
        script.parse();
        script.run(this.settings);
    }

    public void bind(String path, ResultRow input) throws ConnectorException {
        call(path, null, input, null, null, null);
    }

    public void bindWith(String path, ResultRow input, ElementVisitor visitor) throws ConnectorException {
        call(path, null, input, visitor, null, null);
    }

    public void bindFull(String path, ResultRow input, ElementVisitor visitor, ResultRow extra) throws ConnectorException {
        call(path, null, input, visitor, extra, null);
    }

    public void bindAll(String path, ResultRow input, ElementVisitor visitor, ResultRow extra, ResultRow output) throws ConnectorException {
        call(path, null, input, visitor, extra, output);
    }

    /**
     * Drops the named item from the items of the run.
     */
    public void closeKey(String name) throws ConnectorException {
        this.settings.getItems().remove(name);
    }

    public void update(String path, ResultRow input) throws ConnectorException {
        call(path, null, input, null, null, null);
    }

    public void updateWith(String path, ResultRow input, ElementVisitor visitor) throws ConnectorException {
        call(path, null, input, visitor, null, null);
    }

    public void updateFull(String path, ResultRow input, ElementVisitor visitor, ResultRow extra) throws ConnectorException {
        call(path, null, input, visitor, extra, null);
    }

    public void updateAll(String path, ResultRow input, ElementVisitor visitor, ResultRow extra, ResultRow output) throws ConnectorException {
        call(path, null, input, visitor, extra, output);
    }

    public ResultRow[] query(String path, ResultRow input) throws ConnectorException {
        return collect(path, null, input, null);
    }

    public ResultRow[] queryRange(String path, ResultRow input, ResultRow extra) throws ConnectorException {
        return collect(path, null, input, extra);
    }

    public Object lookup(String key) {
        return this.settings.get(key);
    }

    public void openKey(Transformer operation) throws ConnectorException {
        operation.execute(this);
    }

    public void bindKey(Transformer operation, ResultRow input) throws ConnectorException {
        call(null, operation, input, null, null, null);
    }

    public void bindKeyWith(Transformer operation, ResultRow input, ElementVisitor visitor) throws ConnectorException {
        call(null, operation, input, visitor, null, null);
    }

    public void bindKeyFull(Transformer operation, ResultRow input, ElementVisitor visitor, ResultRow extra) throws ConnectorException {
        call(null, operation, input, visitor, extra, null);
    }

    public ResultRow[] queryKey(Transformer operation, ResultRow input) throws ConnectorException {
        return collect(null, operation, input, null);
    }

    public ResultRow[] queryKeyRange(Transformer operation, ResultRow input, ResultRow extra) throws ConnectorException {
        return collect(null, operation, input, extra);
    }

    /**
     * The object stored under the key, else the engine's value of that name.
     */
    public Object readValue(String key) throws ConnectorException {
        Object value = this.settings.get(key);
        RsbOperations operations = (RsbOperations) this.settings.get(SessionManager.OPERATIONS_KEY);
        return value == null && operations != null ? operations.resolveValue(key) : value;
    }

    public void storeValue(String key, Object value) throws ConnectorException {
        this.settings.set(key, value);
    }

    /**
     * The rows of the operation run on the input, read as they come.
     */
    public QueryResult findResult(Transformer operation, ResultRow input) throws ConnectorException {
        return limit(QueryResult.create(new ExecutionContext2(subContext(input, null, null, null)), operation, null, null, null, true));
    }

    public QueryResult findByName(String path, ResultRow input) throws ConnectorException {
        ScriptSession script = new ScriptSession(getStrPath(path));
        script.parse();
        return limit(QueryResult.create(new ExecutionContext2(subContext(input, null, null, null)), script, null, null, null, true));
    }

    private QueryResult limit(QueryResult result) {
        Object queueSize = this.settings.get(SessionManager.QUEUE_SIZE_KEY);
        if (queueSize != null) {
            result.setQueueSize(((Integer) queueSize).intValue());
        }
        return result;
    }

    private ResultRow[] collect(String path, Transformer operation, ResultRow input, ResultRow extra) throws ConnectorException {
        final Vector<ResultRow> rows = new Vector<ResultRow>();
        call(path, operation, input, new ElementVisitor() {
            public void visit(ResultRow row) {
                rows.add(row);
            }
        }, extra, null);
        return rows.toArray(new ResultRow[0]);
    }

    /**
     * Runs the script at the path, or the operation, with the input: each row it commits goes to
     * the visitor, or else to this context's own output.
     */
    private void call(String path, Transformer operation, ResultRow input, final ElementVisitor visitor, ResultRow extra,
            ResultRow output) throws ConnectorException {
        ResponseWriter writer = new ResponseWriter() {
            public void beginOperation(RequestContext context) {
            }

            public void writeItem(RequestContext context, RowKey item) throws ConnectorException {
                if (visitor != null) {
                    visitor.visit(new ItemAdapter(item, true));
                } else {
                    ExecutionContext2.this.settings.pushItem(item);
                }
            }

            public void writeFooter(RequestContext context) {
            }

            public void writeError(RequestContext context, ConnectorException error) throws ConnectorException {
                throw error;
            }
        };
        RequestContext sub = subContext(input, extra, output, writer);
        if (operation == null) {
            operation = findOperation(path);
        }
        if (operation != null) {
            operation.execute(new ExecutionContext2(sub));
        } else {
            ScriptSession script = new ScriptSession(getStrPath(path));
            script.parse();
            script.run(sub);
        }
    }

    /**
     * The engine's operation of the name, or null when the name is a script's path.
     */
    private Transformer findOperation(String name) throws ConnectorException {
        RsbOperations operations = (RsbOperations) this.settings.get(SessionManager.OPERATIONS_KEY);
        Class type = operations == null ? null : operations.findClass(name);
        if (type == null) {
            return null;
        }
        try {
            return (Transformer) ExtensionLoader.instantiate(type);
        } catch (Exception ex) {
            throw new ConnectorException("cannot_instantiate", "Unable to instantiate " + type.getName(), ex);
        }
    }

    private RequestContext subContext(ResultRow input, ResultRow extra, ResultRow output, ResponseWriter writer)
            throws ConnectorException {
        RequestContext sub = this.settings.createSubContext(this.settings, new Hashtable(), writer);
        sub.options = this.settings.options;
        if (input != null) {
            StringUtils3.copyRow(input, new ItemAdapter(sub.getInputNode(), true), true);
        }
        if (extra != null) {
            StringUtils3.copyRow(extra, new ItemAdapter(sub.getRow(), true), true);
        }
        if (output != null) {
            StringUtils3.copyRow(output, new ItemAdapter(sub.getCurrentItem(), true), true);
        }
        return sub;
    }
}
