package JalraTor;

/**
 * COM_QUIT: the server answers nothing and closes the session.
 */
final class QuitCommand extends CommandHandlerBase {

  public QuitCommand(ConnectionContext3 context, TraceLogger2 logger) {
    super(context, logger);
  }

  @Override
  public CommandResult handle(Request2 request) throws Exception {
    logger.log(2, context.getConnectionId(), Request2.commandName(request.getCommand()));
    return new BaseHandle(context) {
      @Override
      public void advance() throws RuntimeException {
        source.getServer().closeSession(source.getConnectionId());
      }

      @Override
      public long position() {
        return -1L;
      }
    };
  }
}
