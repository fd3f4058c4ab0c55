package JalraTor;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The state a script runs in: its named items (the context, log, profile and template namespaces
 * among them), the current item and the items it pushes to the writer, the elements being
 * executed and where they stand, the output streams and the options and settings of the run.
 */
public class RequestContext {

    /**
     * Output settings that a script may change through the context namespace.
     */
    public static class OutputSettings {
        public String outputFormat;
        public String outputFormatOptions;
        public String baseDir;
    }

    /**
     * Where the host keeps the application: the root of the web application, whose WEB-INF holds
     * its libraries and classes, the folder that a desktop host runs from and the base URL of the
     * site that serves the scripts.
     */
    public static class HostContext {
        public String webAppRoot = "";
        public String rootDir = "";
        public String siteBase = "";
    }

    /**
     * The script being run: the stack of its open elements, its operations by name and the root
     * its paths are given from, and the host's paths, which the contexts made from it share.
     */
    public static class ScriptState {
        public HostContext config = new HostContext();
        public Stack elements = new Stack();
        public Hashtable operations = new Hashtable();
        public String rootPath = "";
        public boolean prettyPrint;
    }

    /**
     * The run a context belongs to, shared by the contexts made for it; its id tags the run's log
     * messages.
     */
    public static class Session {
        private static final AtomicLong COUNT = new AtomicLong();
        public String id = Long.toString(COUNT.incrementAndGet());
    }

    /**
     * Writes a whole item back under the name it was got by.
     */
    public interface ItemWriter {
        void write(RowKey item) throws ConnectorException;
    }

    /**
     * The resources that a script adds to its run: the MIME type and location of each, by id.
     */
    public static class ResourceStore {
        private Hashtable resources = new Hashtable();

        public void addResource(String id, String mime, String location) {
            this.resources.put(id, new String[] {mime, location});
        }
    }

    public Session session;
    public EngineOptions options = new EngineOptions();
    public OutputSettings settings = new OutputSettings();
    public ScriptState runtime = new ScriptState();
    public Hashtable variables;
    public ResponseWriter writer;
    public BridgeLogger bridgeLogger = new BridgeLogger();
    public OutputStream output;
    public OutputStream responseStream;
    public Hashtable remoteCallSettings = new Hashtable();
    public Hashtable savedFeeds = new Hashtable();
    public Stack pathStack = new Stack();

    private RequestContext parent;
    private Hashtable properties = new Hashtable();
    private Hashtable listeners = new Hashtable();
    private Stack executing = new Stack();
    private String location;
    private int line;
    private RowKey row = new RowKey();
    private RowKey currentItem = new RowKey();
    private RowKey input = new RowKey(INPUT_NAME);
    private ExtensionRegistry extensionRegistry;
    private ResourceStore resourceStore = new ResourceStore();

    public static final String INPUT_NAME = "_input";

    private static final ExtensionLoader EXTENSIONS = new ExtensionLoader();

    /**
     * Items are shared with every context made on the same variables; the namespaces are added to
     * them unless a parent context already did.
     */
    public RequestContext(RequestContext parent, Hashtable variables, ResponseWriter writer) {
        this.parent = parent;
        this.session = parent != null ? parent.session : new Session();
        if (parent != null) {
            this.runtime.config = parent.runtime.config;
        }
        this.variables = variables == null ? new Hashtable() : variables;
        this.writer = writer;
        if (!this.variables.containsKey(ContextNamespace.CONTEXT_KEY)) {
            this.variables.put(ContextNamespace.CONTEXT_KEY, new ContextNamespace(this));
            this.variables.put(LogChannel.LOG_NAME, new LogChannel(this));
            this.variables.put(ProfileStore.PROFILE_SUFFIX, new ProfileStore(this));
            this.variables.put(RsbTemplateAttributes.NAMESPACE_PREFIX, new RsbTemplateAttributes(this));
            this.variables.put(INPUT_NAME, this.input);
        } else {
            this.input = (RowKey) this.variables.get(INPUT_NAME);
        }
    }

    /**
     * A context on the given items that writes where this one does and shares its logger,
     * settings and script.
     */
    public RequestContext createSubContext(RequestContext parent, Hashtable variables, ResponseWriter writer) {
        RequestContext sub = new RequestContext(parent, variables, writer);
        sub.bridgeLogger = this.bridgeLogger;
        sub.session = this.session;
        sub.settings = this.settings;
        sub.runtime = this.runtime;
        sub.responseStream = this.responseStream;
        sub.output = this.output;
        sub.pathStack = this.pathStack;
        return sub;
    }

    public HostContext getContext() {
        return runtime.config;
    }

    public RequestContext getParent() {
        return parent;
    }

    public void set(String name, Object value) {
        if (value == null) {
            this.properties.remove(name);
        } else {
            this.properties.put(name, value);
        }
    }

    /**
     * The value set under the name here, else in the parent context.
     */
    public Object get(String name) {
        Object value = this.properties.get(name);
        return value == null && this.parent != null ? this.parent.get(name) : value;
    }

    /**
     * Runs the engine's operation of the name, or else the script at that path, with the input and
     * extra items and the output item's starting values (any may be null). Each row it commits
     * goes to the visitor, or else is pushed on this context.
     */
    public void invoke(String name, RowKey input, ElementVisitor visitor, RowKey extra, RowKey output)
            throws ConnectorException {
        new ExecutionContext2(this).bindAll(name, input == null ? null : new ItemAdapter(input),
                visitor, extra == null ? null : new ItemAdapter(extra), output == null ? null : new ItemAdapter(output));
    }

    /**
     * Runs the operation or script of the name as invoke does, handing each row it commits to the
     * callback as a node of this context.
     */
    public void execute(String name, RowKey input, final ProcessorCallback callback, RowKey extra, RowKey output)
            throws ConnectorException {
        invoke(name, input, new ElementVisitor() {
            @Override
            public void visit(ResultRow row) throws ConnectorException {
                RowKey node = newNode();
                new ItemAdapter(node, true).copyFrom(row);
                callback.process(RequestContext.this, node);
            }
        }, extra, output);
    }

    /**
     * Where extensions are looked up: the libraries the script imported, then the engine's
     * operations by the upper-case name. Sub-contexts share their parent's.
     */
    public ExtensionRegistry getExtensionRegistry() {
        if (this.extensionRegistry == null) {
            if (this.parent != null) {
                return this.parent.getExtensionRegistry();
            }
            ExtensionRegistry operations = new ExtensionRegistry() {
                @Override
                public void addImport(String libraryNamespace, String functionNamespace, String alias) throws ConnectorException {
                    getExtensionRegistry().addImport(libraryNamespace, functionNamespace, alias);
                }

                @Override
                public ExtensionEntry find(String name, int kind) throws ConnectorException {
                    RsbOperations engine = (RsbOperations) get(SessionManager.OPERATIONS_KEY);
                    Class type = engine == null ? null : engine.findClass(name.toUpperCase());
                    return type == null ? null : new ExtensionEntry(type);
                }
            };
            this.extensionRegistry = new ImportResolver(operations, new JarLibrary(getClass().getClassLoader()));
        }
        return this.extensionRegistry;
    }

    /**
     * The formatter of the name, from the extension registry; null when there is none.
     */
    public SqlNameMapper getNameMapper(String name) throws ConnectorException {
        return (SqlNameMapper) EXTENSIONS.loadExtension(name, ExtensionLoader.FORMATTER_TYPE, this);
    }

    /**
     * The item formatter of the name, from the extension registry; null when there is none.
     */
    public ItemFormatter getItemFormatter(String name) throws ConnectorException {
        return (ItemFormatter) EXTENSIONS.loadExtension(name, ExtensionLoader.ITEM_FORMATTER_TYPE, this);
    }

    /**
     * The feed formatter of the name, from the extension registry; null when there is none.
     */
    public ScalarFunction getParser(String name) throws ConnectorException {
        return (ScalarFunction) EXTENSIONS.loadExtension(name, ExtensionLoader.FEED_FORMATTER_TYPE, this);
    }

    /**
     * A new instance of the compiled script registered under the class name.
     */
    public FeedSource getResource(String className) throws ConnectorException {
        return EXTENSIONS.loadCompiledScript(className, this);
    }

    /**
     * Registers a listener as the item source named by its getName; a later one of the same name
     * replaces it.
     */
    public void addListener(EngineListener listener) {
        this.listeners.put(listener.getName(), listener);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public void enter(Object element) {
        this.executing.push(element);
    }

    /**
     * Closes the innermost element; elements opened inside it and left open by an error are
     * closed with it.
     */
    public void exit(Object element) {
        while (!this.executing.isEmpty()) {
            if (this.executing.pop() == element) {
                break;
            }
        }
    }

    /**
     * Adds where the script stood to the error's details, once, at the innermost element that
     * reports it.
     */
    public void onError(Object element, ConnectorException ex) {
        if (ex.getDetails() == null) {
            ex.setDetails(this.location != null ? "at " + this.location : "at line " + this.line);
        }
    }

    public Hashtable getItems() {
        return this.variables;
    }

    /**
     * The item of that name, else one filled from the listener of that name, else null.
     */
    public RowKey findItem(String name) throws ConnectorException {
        if (name == null) {
            return null;
        }
        RowKey item = (RowKey) this.variables.get(name);
        EngineListener listener = (EngineListener) this.listeners.get(name);
        if (item == null && listener != null) {
            item = new RowKey(name);
            String[] names = listener.getNames();
            for (int i = 0; i < names.length; i++) {
                item.setAttributeValues(names[i], listener.getValues(names[i]));
            }
        }
        return item;
    }

    /**
     * Writes an item as the one of that name: each of its values goes to the listener of that name,
     * else the item replaces the one stored under the name.
     */
    public ItemWriter getItemWriter(final String name) {
        return new ItemWriter() {
            @Override
            public void write(RowKey item) throws ConnectorException {
                EngineListener listener = (EngineListener) listeners.get(name);
                if (listener == null) {
                    variables.put(name, item);
                    return;
                }
                Vector names = item.getAttributeNames(null, false);
                for (int i = 0; i < names.size(); i++) {
                    String key = (String) names.get(i);
                    listener.setValue(key, item.getAttribute(key));
                }
            }
        };
    }

    public ResourceStore getResourceStore() {
        return this.resourceStore;
    }

    public RowKey getOrCreateItem(String name) throws ConnectorException {
        RowKey item = findItem(name);
        if (item == null) {
            item = new RowKey(name);
            this.variables.put(name, item);
        }
        return item;
    }

    public RowKey getCurrentItem() {
        return currentItem;
    }

    public RowKey getRow() {
        return row;
    }

    public RowKey getInputNode() {
        return input;
    }

    public RowKey createItem() {
        return new RowKey();
    }

    public RowKey newNode() {
        return new RowKey();
    }

    /**
     * Hands a copy of the item to the writer and to each listener that takes rows, so the item may
     * be cleared and filled again for the next row.
     */
    public void pushItem(RowKey item) throws ConnectorException {
        RowKey copy = new RowKey(item.getName());
        copy.copyFrom(item, true);
        if (this.writer != null) {
            this.writer.writeItem(this, copy);
        }
        for (java.util.Iterator it = this.listeners.values().iterator(); it.hasNext();) {
            Object listener = it.next();
            if (listener instanceof ResponseWriter) {
                ((ResponseWriter) listener).writeItem(this, copy);
            }
        }
    }
}
