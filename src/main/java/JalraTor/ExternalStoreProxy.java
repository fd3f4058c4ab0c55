package JalraTor;

public class ExternalStoreProxy
{
    /**
     * The prefix for an externalToken URL.
     */
    public static final String EXTERNAL_TOKEN_PREFIX = "externalToken://";

    /**
     * Index of the reflected method.
     */
    private static final int DEFAULT_INDEX = 0;

    private MethodInvoker reflector;

    /**
     * Wraps the given object and registers its getStore method.
     *
     * @param endpoint The object to wrap.
     * @throws Exception when the reflector encounters an error.
     */
    public ExternalStoreProxy(Object endpoint) throws Exception
    {
        // The reflector is given one slot, and getStore is registered in slot 0, the slot resolve
        // later calls.
        reflector = new MethodInvoker(endpoint, 1);
        reflector.registerMethod(0, "getStore", new Class[] { MethodInvoker.stringType });
    }

    /**
     * Calls getStore on the wrapped object.
     *
     * @param source The access token source.
     * @return set of key value tokens
     * @throws Exception when the reflector encounters an error.
     */
    public KeyValueStore2 resolve(String source) throws Exception
    {
        // The reflected result is wrapped in a proxy, so callers see a KeyValueStore2 whatever
        // type getStore really returns.
        return new TokenStoreProxy(reflector.invokeMethod(0, new Object[]
                                                    {
                                                        source
                                                    }));
    }
}
