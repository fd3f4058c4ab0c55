package JalraTor;

import cdata.sql.SqlParser;

/**
 * COM_STMT_PREPARE: prepares the statement on the provider of the current database, registers it
 * and answers with its id, then the definitions of its parameters and of its columns.
 */
final class StmtPrepareCommand extends CommandHandlerBase {
  private final PreparedStatementRegistry registry;

  public StmtPrepareCommand(ConnectionContext3 context, TraceLogger2 logger, PreparedStatementRegistry registry) {
    super(context, logger);
    this.registry = registry;
  }

  @Override
  public CommandResult handle(Request2 request) throws Exception {
    String sql = request.getSql();
    logger.log(2, context.getConnectionId(), Request2.commandName(request.getCommand()) + " " + sql);
    ServerDatabase database = context.getSession().currentDatabase;
    if (database == null) {
      String message = ErrorFactory4.format("No database selected.");
      logger.log(0, context.getConnectionId(), message);
      return new ErrorResult(context, new SqlErrorCode(1046, "3D000", message));
    }
    SqlParser parser = SqlParser.Parse(sql, MySqlDialect2.getInstance());
    ParsedStatement prepared = database.getProvider().prepareStatement(parser);
    final PreparedStatementRecord statement = registry.createStatement(context.getCharsetId(), database.getName(), prepared);
    return new BaseHandle(context) {
      @Override
      public void advance() throws RuntimeException {
        byte[] reply = MessageCodec2.encodePrepareOk(source, statement);
        source.getWriter().writeBytes(reply, 0, reply.length);
      }

      @Override
      public long position() {
        return -1L;
      }
    };
  }
}
