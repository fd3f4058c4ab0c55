package JalraTor;

/**
 * Command handler which logs the request, removes the statement named
 * by the request from the registry, and completes with an OK response.
 */
final class StmtCloseCommand extends CommandHandlerBase {

  private final PreparedStatementRegistry registry;

  public StmtCloseCommand(ConnectionContext3 context, TraceLogger2 logger, PreparedStatementRegistry registry) {
    super(context, logger);
    this.registry = registry;
  }

  @Override
  public CommandResult handle(Request2 request) throws Exception {
  	// The command name and statement id are logged at level 2 under the session's trace id before
  	// the statement is removed.
  	logger.log(2, context.getConnectionId(), Request2.commandName(request.getCommand()) + " " + request.getStatementId());
    // The statement id names the statement to remove; the response is OK whatever the registry
    // does with an unknown id.
    registry.removeStatement(request.getStatementId());
    
    return new ChunkWriteTask(context, new UpdateResult(0), false);
  }
    
}
