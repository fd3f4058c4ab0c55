package JalraTor;

/**
 * The base of a handler of parse events, which takes them itself (XmlStreamTable) or is built over
 * the extended handler that they go on to (DefaultSchemaHandler).
 */
public class BaseHandler {
    private final ExtendedHandler extendedHandler;

    public BaseHandler() {
        this(null);
    }

    public BaseHandler(ExtendedHandler extendedHandler) {
        this.extendedHandler = extendedHandler;
    }
}
