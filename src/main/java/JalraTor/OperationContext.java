/*
 * Contract for the context a session hands out. It exposes the root, database, schema and catalog
 * rows and typed get and put access by string key. It also covers binding and updating through
 * string paths or Transformer keys, queries that return row arrays, and a named value store used
 * through storeValue and readValue.
 */
package JalraTor;

public interface OperationContext {
    ResultRow getDatabase();

    ResultRow getSchema();

    ResultRow getCatalog();

    int getIntValue(String p0) throws ConnectorException;

    String getStringValue(String p0) throws ConnectorException;

    String getStringAt(String p0, int p1) throws ConnectorException;

    void putString(String p0, String p1) throws ConnectorException;

    void putStringAt(String p0, String p1, int p2) throws ConnectorException;

    void removeKey(String p0) throws ConnectorException;

    ResultRow getRoot();

    void commit() throws ConnectorException;

    void setString(String value, String key) throws ConnectorException;

    String getStrPath(String p0) throws ConnectorException;

    void open(String p0) throws ConnectorException;

    void bind(String keyPath, ResultRow data) throws ConnectorException;

    /**
     * The bind, update and bindKey families each add one argument per overload: first a visitor,
     * then one or two extra rows.
     */
    void bindWith(String translator, ResultRow record, ElementVisitor keyPath) throws ConnectorException;

    void bindFull(String opts, ResultRow record, ElementVisitor translator, ResultRow keyPath) throws ConnectorException;

    void bindAll(String keyPath, ResultRow record, ElementVisitor translator, ResultRow data, ResultRow opts) throws ConnectorException;

    void closeKey(String p0) throws ConnectorException;

    void update(String p0, ResultRow p1) throws ConnectorException;

    void updateWith(String p0, ResultRow p1, ElementVisitor p2) throws ConnectorException;

    void updateFull(String p0, ResultRow p1, ElementVisitor p2, ResultRow p3) throws ConnectorException;

    void updateAll(String p0, ResultRow p1, ElementVisitor p2, ResultRow p3, ResultRow p4) throws ConnectorException;

    /**
     * query and queryKey return arrays of rows, and their Range variants take one extra row.
     */
    ResultRow[] query(String p0, ResultRow p1) throws ConnectorException;

    ResultRow[] queryRange(String p0, ResultRow p1, ResultRow p2) throws ConnectorException;

    Object lookup(String p0);

    void openKey(Transformer p0) throws ConnectorException;

    void bindKey(Transformer translator, ResultRow record) throws ConnectorException;

    void bindKeyWith(Transformer p0, ResultRow p1, ElementVisitor p2) throws ConnectorException;

    void bindKeyFull(Transformer p0, ResultRow p1, ElementVisitor p2, ResultRow p3) throws ConnectorException;

    ResultRow[] queryKey(Transformer p0, ResultRow p1) throws ConnectorException;

    ResultRow[] queryKeyRange(Transformer p0, ResultRow p1, ResultRow p2) throws ConnectorException;

    Object readValue(String path) throws ConnectorException;

    /**
     * BaseDataProvider calls this with the key first and the value second ("connection",
     * connection), whatever the parameter names say.
     */
    void storeValue(String value, Object path) throws ConnectorException;

    QueryResult findResult(Transformer fn, ResultRow record) throws ConnectorException;

    QueryResult findByName(String name, ResultRow record) throws ConnectorException;
}
