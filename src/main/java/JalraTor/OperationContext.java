package JalraTor;

/**
 * Context of one operation: keyed string values, row bindings, queries and stored objects.
 */
public interface OperationContext {
    ResultRow getDatabase();

    ResultRow getSchema();

    ResultRow getCatalog();

    int getIntValue(String p0) throws SqlException;

    String getStringValue(String p0) throws SqlException;

    /**
     * Reads one indexed item of a multi-valued key; putStringAt writes the same way.
     */
    String getStringAt(String p0, int p1) throws SqlException;

    void putString(String p0, String p1) throws SqlException;

    void putStringAt(String p0, String p1, int p2) throws SqlException;

    void removeKey(String p0) throws SqlException;

    ResultRow getRoot();

    void commit() throws SqlException;

    /**
     * The value comes first and the key second, the reverse of putString.
     */
    void setString(String value, String key) throws SqlException;

    String getStrPath(String p0) throws SqlException;

    void open(String p0) throws SqlException;

    void bind(String keyPath, ResultRow data) throws SqlException;

    /**
     * Each bind variant adds one more argument to the one before.
     */
    void bindWith(String translator, ResultRow record, BindOptions keyPath) throws SqlException;

    void bindFull(String opts, ResultRow record, BindOptions translator, ResultRow keyPath) throws SqlException;

    void bindAll(String keyPath, ResultRow record, BindOptions translator, ResultRow data, ResultRow opts) throws SqlException;

    void closeKey(String p0) throws SqlException;

    void update(String p0, ResultRow p1) throws SqlException;

    void updateWith(String p0, ResultRow p1, BindOptions p2) throws SqlException;

    void updateFull(String p0, ResultRow p1, BindOptions p2, ResultRow p3) throws SqlException;

    void updateAll(String p0, ResultRow p1, BindOptions p2, ResultRow p3, ResultRow p4) throws SqlException;

    ResultRow[] query(String p0, ResultRow p1) throws SqlException;

    ResultRow[] queryRange(String p0, ResultRow p1, ResultRow p2) throws SqlException;

    Object lookup(String p0);

    void openKey(ConnectorFunction p0) throws SqlException;

    void bindKey(ConnectorFunction translator, ResultRow record) throws SqlException;

    void bindKeyWith(ConnectorFunction p0, ResultRow p1, BindOptions p2) throws SqlException;

    void bindKeyFull(ConnectorFunction p0, ResultRow p1, BindOptions p2, ResultRow p3) throws SqlException;

    ResultRow[] queryKey(ConnectorFunction p0, ResultRow p1) throws SqlException;

    ResultRow[] queryKeyRange(ConnectorFunction p0, ResultRow p1, ResultRow p2) throws SqlException;

    Object readValue(String path) throws SqlException;

    /**
     * Stores an object under a string key; readValue and lookup fetch by key.
     */
    void storeValue(String value, Object path) throws SqlException;

    QueryResult findResult(ConnectorFunction fn, ResultRow record) throws SqlException;

    QueryResult findByName(String name, ResultRow record) throws SqlException;
}
