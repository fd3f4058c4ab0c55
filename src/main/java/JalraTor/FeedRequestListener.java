/*
 * Callbacks given the request context and node; onError also receives the ConnectorException, and
 * each may throw.
 */
package JalraTor;

public interface FeedRequestListener {
    void onRequest(RequestContext context, CompilableNode node) throws ConnectorException;

    void onResponse(RequestContext context, CompilableNode node) throws ConnectorException;

    void onError(RequestContext context, CompilableNode node, ConnectorException error) throws ConnectorException;
}
