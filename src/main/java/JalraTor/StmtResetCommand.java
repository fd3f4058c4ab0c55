package JalraTor;

import java.util.Arrays;

/**
 * COM_STMT_RESET: drops the long data sent for a prepared statement's parameters.
 */
final class StmtResetCommand extends CommandHandlerBase {
  private final PreparedStatementRegistry registry;

  public StmtResetCommand(ConnectionContext3 context, TraceLogger2 logger, PreparedStatementRegistry registry) {
    super(context, logger);
    this.registry = registry;
  }

  @Override
  public CommandResult handle(Request2 request) throws Exception {
    logger.log(2, context.getConnectionId(), Request2.commandName(request.getCommand()) + " " + request.getStatementId());
    PreparedStatementRecord prepared = registry.getStatement(request.getStatementId());
    if (prepared == null) {
      throw new ConnectorException("Connection", ErrorFactory4.format("No prepared SQL statement."));
    }
    Arrays.fill(prepared.values, null);
    return new ChunkWriteTask(context, new UpdateResult(0), false);
  }
}
