package JalraTor;

/**
 * The connection OdbcDriver opens for a request.
 */
public class OdbcConnectionHandler extends ConnectionHandler {

    public OdbcConnectionHandler(RequestContext context) {
        super(context);
    }
}
