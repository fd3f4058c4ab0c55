package JalraTor;

/**
 * No behaviour of its own; everything comes from BaseListener.
 */
class QueryHandler extends BaseListener implements ReplicateObserver
{
    public QueryHandler(ConnectionContext4 context)
    {
        super(context);
    }
}
