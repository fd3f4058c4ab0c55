package JalraTor;

/**
 * Command handler which logs the request, removes the result set named
 * by the request from the registry, and completes with an OK response.
 */
final class LoggingCommandHandler extends CommandHandlerBase {

  private final ResultSetRegistry command;

  public LoggingCommandHandler(ConnectionContext3 context, TraceLogger2 logger, ResultSetRegistry command) {
    super(context, logger);
    this.command = command;
  }

  @Override
  public CommandResult handle(Request2 request) throws Exception {
  	// The command name and argument are logged at level 2 under this handler's trace id before the
  	// result set is removed.
  	logger.log(2, context.getTraceId(), Request2.commandName(request.getCommand()) + " " + request.getArgument());
    // The argument names the result set to remove; the response is OK whatever the registry does
    // with an unknown name.
    command.removeResultSet(request.getArgument());
    
    return new ChunkWriteTask(context, new UpdateResult(0), false);
  }
    
}
