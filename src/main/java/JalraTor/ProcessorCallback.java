/*
 * Single-method callback invoked with a request context and a RowKey; it may throw
 * ConnectorException.
 */
package JalraTor;

interface ProcessorCallback {
    void process(RequestContext context, RowKey node) throws ConnectorException;
}
