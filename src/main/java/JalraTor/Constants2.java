package JalraTor;

/**
 * Markers that stand for a SQL NULL among stored and bound values, so that it can be told apart
 * from a value that is missing (a Java null). Also the base of a driver bound to a resource and
 * its query.
 */
public class Constants2 {
    public static final String NULL_VALUE = "#NULL#";
    public static final String NULL_MARKER = NULL_VALUE;
    public static final String EXPLICIT_NULL = NULL_VALUE;

    protected String resource;
    protected String query;
    protected RsbOperations operations;
    protected int loginExpiring;

    public Constants2() throws ConnectorException {
    }

    public Constants2(String resource, String query) throws ConnectorException {
        this(resource, query, null);
    }

    public Constants2(String resource, String query, RsbOperations operations) throws ConnectorException {
        this(resource, query, operations, 0);
    }

    public Constants2(String resource, String query, RsbOperations operations, int loginExpiring) throws ConnectorException {
        this.resource = resource;
        this.query = query;
        this.operations = operations;
        this.loginExpiring = loginExpiring;
    }

    public static void addListeners(RequestContext settings, EngineListener[] listeners) {
        for (EngineListener listener : listeners) {
            if (listener != null) {
                settings.addListener(listener);
            }
        }
    }
}
