package JalraTor;

/**
 * Only a constructor; the behaviour comes from BaseListener.
 */
class SessionAdapter
        extends BaseListener
        implements ReadableSource {

    /**
     * Create a new source using the specified connection context
     *
     * @param context Connection context
     */
    public SessionAdapter(ConnectionContext4 context) {
        super(context);
    }
}
