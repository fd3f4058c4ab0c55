package JalraTor;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Reads rows of a stream format into an operation context, and writes the context's current row
 * in that format. A handler works once it is given its context.
 */
abstract class BaseStreamHandler {
    private OperationContext context;

    /**
     * Binds the handler to the context it reads into and writes from, and starts it afresh.
     */
    public void setContext(OperationContext context) {
        this.context = context;
        reset();
    }

    protected OperationContext getContext() {
        return context;
    }

    protected void checkState() throws ConnectorException {
        if (context == null) {
            throw new ConnectorException("rsb:state", "The stream handler has no operation context.");
        }
    }

    public abstract void reset();

    public abstract void readFrom(InputStreamReader reader) throws ConnectorException;

    public abstract void writeTo(OutputStreamWriter writer) throws ConnectorException;
}
