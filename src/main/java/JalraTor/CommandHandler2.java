/*
 * Answers a request by its command code after logging the command name at level 2. Code 27 gets a
 * connection task with an EOF status, codes 14, 0, 11, 15, 16, 20 and 31 get a write task built on
 * a shared UpdateResult, and any other code becomes an error result naming the unsupported
 * command.
 */
package JalraTor;

final class CommandHandler2 extends CommandHandlerBase
{
  /**
   * One instance, built with 0, is handed to every write task this handler creates.
   */
  private final UpdateResult output = new UpdateResult(0);

  public CommandHandler2(ConnectionContext3 context, TraceLogger2 logger)
  {
    super(context, logger);
  }

  @Override
  public CommandResult handle(Request2 request) throws Exception
  {
    logger.log(2, context.getConnectionId(), 
        Request2.commandName(request.getCommand()));

    if (27 == request.getCommand())
    {
      return new ConnectionTask(new EofPacketStatus(0, 0), context);
    }
    else if (14 == request.getCommand() ||
             0 == request.getCommand() ||
             11 == request.getCommand() ||
             15 == request.getCommand() ||
             16 == request.getCommand() ||
             20 == request.getCommand() ||
             31 == request.getCommand())
    {
      return new ChunkWriteTask(context, output, false);
    }

    SqlErrorCode wrapperSQLError = SqlErrorCode.INVALID_QUERY.withMessage(
        ErrorFactory4.format("The command '{0}' is not supported.",
                              Integer.valueOf(request.getCommand())));
    return new ErrorResult(context, wrapperSQLError);
  }
}
