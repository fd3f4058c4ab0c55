package JalraTor;

/**
 * A connection a driver opens for a request: it works within the request's context.
 */
public abstract class ConnectionHandler {
    protected final RequestContext context;

    protected ConnectionHandler(RequestContext context) {
        this.context = context;
    }
}
