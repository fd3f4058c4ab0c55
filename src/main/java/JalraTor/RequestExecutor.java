/*
 * Runs each request of a session through a PacketRouter and turns any exception into a
 * general-error result.
 */
package JalraTor;

class RequestExecutor extends AbstractProtocolSession
{

    private PacketRouter delegate;
    private final AbstractCommandHandler logger;

    public RequestExecutor(MySqlRemotingServer svr, String name, TraceLogger2 traceLog, AbstractCommandHandler srvLog)
    {
        super(svr, name, traceLog);
        logger = srvLog;
    }

    @Override
    protected CommandResult executeQuery(Request2 req)
    {
        // Created on the first query and then reused, sharing the session's dbHandle and trace
        // log.
        if (null == delegate)
            delegate = new PacketRouter(dbHandle, traceLog);
        dbHandle.setSequence(req.getSequence());
        try
        {
            return delegate.handle(req);
        }
        catch (RuntimeException e)
        {
            SqlErrorCode state = SqlErrorCode.GENERAL_ERROR.withMessage(StringUtils3.messageOf(e));
            // Unchecked exceptions log the full stack trace, while checked ones log only the
            // message; both return the same kind of error result.
            traceLog.log(0, sessionKey, StringUtils3.stackTraceOf(e));
            return new ErrorResult(dbHandle, state);
        }
        catch (Exception e)
        {
            SqlErrorCode sqlErr = SqlErrorCode.GENERAL_ERROR.withMessage(StringUtils3.messageOf(e));
            traceLog.log(0, sessionKey, sqlErr.getMessage());
            return new ErrorResult(dbHandle, sqlErr);
        }
    }
}
