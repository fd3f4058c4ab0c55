/*
 * Answers a column-list request for one table: it logs the command, uses the session's current
 * database or INFORMATION_SCHEMA when none is selected, and checks that the current user holds the
 * COM_FIELD_LIST privilege there. It then either returns an access-denied error or streams the
 * table's column metadata back through a DataTransferTask.
 */
package JalraTor;

final class FieldListCommand extends CommandHandlerBase {

    public FieldListCommand(ConnectionContext3 context, TraceLogger2 logger) {
        super(context, logger);
    }

    @Override
    public CommandResult handle(Request2 incomePacket) throws Exception {
        this.logger.log(2, this.context.getConnectionId(), Request2.commandName(incomePacket.getCommand()) + " " + incomePacket.getArgument());
        String database = this.context.getSession().currentDatabase != null ? this.context.getSession().currentDatabase.getName() : "INFORMATION_SCHEMA";
        String table = incomePacket.getArgument();
        // The classifier's type is what the privilege check tests, and its text "COM_FIELD_LIST
        // <table>" is what the denial message reports.
        StatementClassifier command = new StatementClassifier("COM_FIELD_LIST " + incomePacket.getArgument(), StatementType2.COM_FIELD_LIST);
        PrivilegeChecker privilegeChecker = PrivilegeChecker.create(this.context.getServer().catalog, this.context.getServer().getDatabase(database));
        if (!privilegeChecker.hasPrivilege(this.context.getSession().currentUser.getUser(), command.getType())) {
            // The message names the user, the host and the command text; it is logged at level 0
            // and wrapped in the ACCESS_DENIED error code, and no query is built.
            String message = ErrorMessages3.format("Access denied for user '{0}'@'{1}'. {2}", new Object[] {this.context.getSession().currentUser.getUser(), this.context.getSession().currentUser.getHost(), ErrorMessages3.format("The user {0} does not have the permission for {1}", new Object[] {this.context.getSession().currentUser.getUser(), command.getText()})});
            this.logger.log(0, this.context.getConnectionId(), message);
            return new ErrorResult(this.context, SqlErrorCode.ACCESS_DENIED.withMessage(message));
        } else {
            ColumnMetadataQuery query = new ColumnMetadataQuery(this.context);
            query.setName(database);
            query.setSql(table);
            // The columns come from the provider of the resolved database, and the table name is taken
            // from the request argument as is.
            query.setDataProvider(this.context.getServer().getDatabase(database).getProvider());
            return new DataTransferTask(this.context, (ResultSetResponse) query.build());
        }
    }
}
