package JalraTor;

/**
 * A failure that the same request would meet again, such as a refused authentication: it is not
 * retried.
 */
public class NonTransientConfigException extends ConnectorException {
    private static final long serialVersionUID = 1L;

    public NonTransientConfigException(String code, String message) {
        super(code, message);
    }
}
