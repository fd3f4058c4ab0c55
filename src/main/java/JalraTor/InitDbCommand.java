package JalraTor;

/**
 * COM_INIT_DB: makes the named database the session's current one, as USE does.
 */
final class InitDbCommand extends CommandHandlerBase {

  public InitDbCommand(ConnectionContext3 context, TraceLogger2 logger) {
    super(context, logger);
  }

  @Override
  public CommandResult handle(Request2 request) throws Exception {
    String database = request.getArgument();
    logger.log(2, context.getConnectionId(), Request2.commandName(request.getCommand()) + " " + database);
    ServerDatabase item = context.getServer().getDatabase(database);
    if (item == null) {
      String message = ErrorFactory4.format("Unknown database '{0}'.", database);
      logger.log(0, context.getConnectionId(), message);
      return new ErrorResult(context, new SqlErrorCode(1049, "42000", message));
    }
    context.getSession().currentDatabase = item;
    return new ChunkWriteTask(context, new UpdateResult(0), false);
  }
}
