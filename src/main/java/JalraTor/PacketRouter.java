/*
 * Routes each incoming request to a handler chosen by its command code from a 127-slot table
 * filled at construction. Codes 1 to 4 and 22 to 26 have their own handlers, and codes 22 to 26
 * share one prepared-statement registry. Codes 0, 5 to 21, 27, 28, 31 and 126 point at one shared
 * CommandHandler2 instance. Codes past the table or with an empty slot, such as 29, 30 or 100, are
 * sent to slot 126.
 */
package JalraTor;

final class PacketRouter implements Handler2 {
	private final ConnectionContext3 context;
	private final PreparedStatementRegistry registry = new PreparedStatementRegistry();
	private TraceLogger2 logger;
	/**
	 * Indexed directly by command code; unfilled slots stay null and are caught in handle.
	 */
	private Handler2[] handlers = new Handler2[127];
	private static final int FALLBACK_INDEX = 126;

	public PacketRouter(ConnectionContext3 ctx, TraceLogger2 logger) {
		this.context = ctx;
		this.logger = logger;
		registerHandlers();
	}

	private void registerHandlers() {
		CommandHandler2 fallback = new CommandHandler2(this.context, this.logger);

		this.handlers[0] = fallback;
		this.handlers[1] = new QuitCommand(this.context, this.logger);
		this.handlers[2] = new InitDbCommand(this.context, this.logger);
		this.handlers[3] = new SqlStatementRouter(this.context, this.logger);
		this.handlers[4] = new FieldListCommand(this.context, this.logger);

		for (int i = 5; i <= 21; i++) {
			this.handlers[i] = fallback;
		}

		this.handlers[31] = fallback;
		// The prepare, cursor, parameter, close and reset handlers share one statement registry
		// so they can see each other's results.
		this.handlers[22] = new StmtPrepareCommand(this.context, this.logger, this.registry);

		this.handlers[23] = new StatementExecuteHandler(this.context, this.logger, this.registry);

		this.handlers[24] = new BinaryParameterAppender(this.context, this.logger, this.registry);

		this.handlers[25] = new StmtCloseCommand(this.context, this.logger, this.registry);

		this.handlers[26] = new StmtResetCommand(this.context, this.logger, this.registry);

		this.handlers[27] = fallback;
		this.handlers[28] = fallback;
		this.handlers[126] = fallback;
	}

	@Override
	public CommandResult handle(Request2 request) throws Exception {
		// commands without a registered handler go to the fallback slot
		Handler2 handler = null;
		// For example, command 200 is past the 127 entries and goes straight to slot 126, while
		// command 30 finds a null slot and also ends at slot 126.
		if (request.getCommand() >= this.handlers.length) {
			handler = this.handlers[126];
		} else {
			handler = this.handlers[request.getCommand()];
		}
		if (null == handler) {
			handler = this.handlers[126];
		}
		return handler.handle(request);
	}
}
