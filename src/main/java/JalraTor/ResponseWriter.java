package JalraTor;

/**
 * Writes the response of a script in one output format: the operation it answers, each item that
 * the script pushes, then the footer, or the error that stopped it.
 */
public interface ResponseWriter {
    void beginOperation(RequestContext context) throws ConnectorException;

    void writeItem(RequestContext context, RowKey item) throws ConnectorException;

    void writeFooter(RequestContext context) throws ConnectorException;

    void writeError(RequestContext context, ConnectorException error) throws ConnectorException;
}
