package JalraTor;

import java.util.Hashtable;

/**
 * The script engine of a connection: it makes the contexts that scripts and operations run on,
 * each knowing the engine's operations, its library folder and the listeners added to it.
 */
public class SessionManager {

    public static final String OPERATIONS_KEY = "rsb:operations";
    public static final String LIBRARY_PATH_KEY = "rsb:librarypath";
    public static final String QUEUE_SIZE_KEY = "rsb:queuesize";

    /** The context made with the engine, until it is handed out. */
    public OperationContext initialContext;

    private final LogSession host;
    private final String libraryPath;
    private final RsbOperations operations;
    private final int queueSize;
    private final Hashtable<String, EngineListener> listeners = new Hashtable<String, EngineListener>();
    private ExecutionContext2 current;

    public SessionManager() {
        this(null, null, null, 0);
    }

    /**
     * The engine of the host session (null when none hosts it), with native libraries in the
     * folder (or null), the operations it may run, and how many rows a reader may leave unread
     * before a run waits (0 for no bound).
     */
    public SessionManager(LogSession host, String libraryPath, RsbOperations operations, int queueSize) {
        this.host = host;
        this.libraryPath = libraryPath;
        this.operations = operations;
        this.queueSize = queueSize;
    }

    /**
     * The session of the host serving the calling thread, or null without one.
     */
    public static LogSession getContext() {
        return CurrentContext.getContext();
    }

    public OperationContext createInitialContext() {
        this.initialContext = createContext();
        return this.initialContext;
    }

    public OperationContext createContext() {
        if (this.host != null) {
            CurrentContext.setContext(this.host);
        }
        RequestContext settings = new RequestContext(null, null, null);
        settings.set(OPERATIONS_KEY, this.operations);
        settings.set(LIBRARY_PATH_KEY, this.libraryPath);
        settings.set(QUEUE_SIZE_KEY, Integer.valueOf(this.queueSize));
        synchronized (this.listeners) {
            for (EngineListener listener : this.listeners.values()) {
                settings.addListener(listener);
            }
        }
        return new ExecutionContext2(settings);
    }

    /**
     * A context that becomes the engine's current one: listeners added later reach it too.
     */
    public OperationContext newContext() {
        this.current = (ExecutionContext2) createContext();
        return this.current;
    }

    /**
     * The current context, made when there is none.
     */
    public OperationContext getConfig() {
        return this.current != null ? this.current : newContext();
    }

    /**
     * Drops the current and the initial context; the next context starts clean.
     */
    public void reset() {
        this.current = null;
        this.initialContext = null;
    }

    /**
     * A listener replaces the one of the same name.
     */
    public void addListeners(EngineListener[] added) {
        synchronized (this.listeners) {
            for (int i = 0; i < added.length; i++) {
                this.listeners.put(added[i].getName(), added[i]);
                if (this.current != null) {
                    this.current.getSettings().addListener(added[i]);
                }
            }
        }
    }
}
