package JalraTor;

/**
 * No behaviour of its own; everything comes from AbstractProcessor.
 */
class QueryHandler extends AbstractProcessor<BucketInfo, ObjectInfo, PartInfo> implements ReplicateObserver
{
    public QueryHandler(ConnectionContext4 context)
    {
        super(context);
    }
}
