/*
 * Defines the shared string constants used as connection property keys; each value is its
 * constant's name in lowercase with underscores removed, so QUERY_ID maps to "queryid" and
 * PAGE_PROVIDER to "pageprovider".
 */
package JalraTor;

/**
 * This class contains the constant names for use as connection property keys.
 *
 */
public class ConnectionPropertyKeys {

    public static final String BEHAVIOR = "behavior";
    public static final String QUERY = "query";
    public static final String QUERY_ID = "queryid";
    public static final String STATEMENT = "statement";
    public static final String PARAMETERS = "parameters";
    public static final String CONNECTION = "connection";
    public static final String DATA_ACCESS = "dataaccess";
    public static final String STATE_STORE = "statestore";
    public static final String LOGGER = "logger";
    public static final String PAGE_PROVIDER = "pageprovider";
}
