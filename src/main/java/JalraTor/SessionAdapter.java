package JalraTor;

/**
 * Only a constructor; the behaviour comes from AbstractProcessor.
 */
class SessionAdapter
        extends AbstractProcessor<BucketInfo, ObjectInfo, PartInfo>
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
