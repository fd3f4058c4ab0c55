package JalraTor;

/**
 * Base of the command handlers: each one sees the session it serves and the session's trace log.
 */
abstract class CommandHandlerBase implements Handler2 {

	protected final ConnectionContext3 context;

	protected final TraceLogger2 logger;

	protected CommandHandlerBase(ConnectionContext3 context, TraceLogger2 logger) {
		this.context = context;
		this.logger = logger;
	}
}
