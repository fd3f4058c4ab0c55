/*
 * A NodeFactory whose createElement returns null whatever context or definition it is given.
 */
package JalraTor;

class NullNodeFactory implements NodeFactory {
    @Override
    public RowKey createElement(RequestContext context, ConnectionProperties2 definition) throws ConnectorException {
        return null;
    }
}
