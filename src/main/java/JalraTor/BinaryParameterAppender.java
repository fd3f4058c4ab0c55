/*
 * Handles one chunk of a binary parameter upload for a prepared statement. Each request carries
 * the statement id, the parameter index and a byte chunk. The chunk is joined onto the bytes that
 * earlier chunks left in the statement's value slot, and a zero-count update result is returned.
 */
package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class BinaryParameterAppender extends CommandHandlerBase {
    private final PreparedStatementRegistry registry;

    public BinaryParameterAppender(ConnectionContext3 context, TraceLogger2 logger, PreparedStatementRegistry registry) {
        super(context, logger);
        this.registry = registry;
    }

    // Appends the received chunk to the data already stored for the prepared statement's parameter.
    @Override
    public CommandResult handle(Request2 request) throws Exception {
        logger.log(2, context.getConnectionId(), Request2.commandName(request.getCommand()) + " " + request.getStatementId());
        // Reads come in the request's field order: statement id, then parameter number, then chunk
        // bytes; reordering these calls would misread the request.
        PreparedStatementRecord prepared = this.registry.getStatement(request.nextLong());
        if (prepared == null) {
            throw new ConnectorException("Connection", ErrorFactory4.translate("No prepared SQL statement."));
        }
        int parameterNumber = (int) request.nextLong();
        byte[] newData = request.nextBytes();
        // An out-of-range index or a null chunk is skipped without error, and the same zero-count
        // result is still returned.
        if (parameterNumber > -1 && parameterNumber < prepared.inputs.length && newData != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // The slot must hold a byte array or null; for example, 3 stored bytes plus a
                // 2-byte chunk leave a 5-byte array in the slot.
                byte[] existing = (byte[]) prepared.values[parameterNumber];
                if (existing != null) {
                    out.write(existing);
                }
                out.write(newData);
                prepared.values[parameterNumber] = out.toByteArray();
            } finally {
                try {
                    out.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
        return new ChunkWriteTask(context, new UpdateResult(0), false);
    }
}
