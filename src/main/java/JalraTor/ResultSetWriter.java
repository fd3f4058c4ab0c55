/*
 * Writes a result set to the client as a series of packets. The order is a column count, one
 * definition per column, an EOF marker, one packet per row, an error packet if a streamed row
 * failed, and a closing EOF. Each packet except the error packet takes a fresh id from
 * source.nextSequenceId(), so this order fixes the ids; the error packet reuses the id of the row
 * that failed. advance drives writeRows, turns a failure into an error result or a
 * RuntimeException, and closes the result set in finally. position reports the rows written.
 */
package JalraTor;

import java.nio.charset.Charset;

final class ResultSetWriter extends BaseHandle
{
	private final ResultSetWrapper4 resultSet;
	private final boolean closeOnFinish;
	private final TraceLogger2 errorHandler;
	private long rowCount;

	public ResultSetWriter(
		TraceLogger2 errorHandler,
		ConnectionContext3 connection, 
		ResultSetWrapper4 resultSet,
		boolean closeOnFinish)
	{
		super(connection);
		this.errorHandler = errorHandler;
		this.resultSet = resultSet;
		this.closeOnFinish = closeOnFinish;
		this.rowCount = 0;
	}

	@Override
	public void advance() throws RuntimeException
	{
		try
		{
			// source, inherited from BaseHandle, supplies the writer, sequence ids, charset,
			// settings and connection state used below.
			writeRows(this.resultSet, this.closeOnFinish, source.getCharset());
		} 
		catch (ConnectorException connectorException)
		{
			if (errorHandler != null)
				errorHandler.log(0, source.getConnectionId(), StringUtils3.describe(connectorException));

			// A ConnectorException is logged and sent as a CONNECTION_LOST error through
			// ErrorResult, so advance returns normally, possibly after some packets were already
			// written.
			ErrorResult error = new ErrorResult(source, SqlErrorCode.CONNECTION_LOST.withMessage(ExceptionText.getMessage(connectorException)));
			error.advance();
		}
		catch (Exception e)
		{
			// Any other exception is rethrown unchecked, with the original kept as its cause.
			throw new RuntimeException(ExceptionText.getMessage(e), e);
		}
		finally{
			// Runs on every path, so the result set is closed whether writing succeeds or fails.
			this.resultSet.close();
		}
	}
	
	protected void writeRows(ResultSetWrapper4 resultSet, boolean closeOnFinish, Charset charset) throws Exception
	{
		// error and errorSequenceId are set only by the streaming loop, when a row fails to
		// encode.
		Exception error = null;
		int errorSequenceId = 0;
		RawWriter writer = source.getWriter();
		
        BufferedByteSink buffer = new BufferedByteSink();
        // The same buffer is reused for every header packet and reset after each write.
        final byte[] columnCountPacket = MessageCodec2.writeColumnCount(buffer, source.nextSequenceId(), resultSet.getColumnCount());
		writer.writeBytes(columnCountPacket, 0, columnCountPacket.length);
		buffer.reset();
		
		//Iterate over the columns and write column info packets
		for (int i = 0; i < resultSet.getColumnCount(); i++)
		{
			final ColumnDescriptor5 column = resultSet.getColumn(i);
			String tableName = resultSet.getTableName();
			// When the set uses column schemas, the table name sent for column i is that column's
			// schema name from the metadata instead of the set's table name.
			if (resultSet.usesColumnSchemas())
			{	
				tableName = resultSet.getResultSet().getMetadata()[i].getSchemaName();
			}
			
			byte[] columnData = MessageCodec2.writeColumnDefinition(buffer, source.nextSequenceId(), column, tableName, false, charset);
			writer.writeBytes(columnData, 0, columnData.length);
			buffer.reset();
		}
		
		// closeOnFinish is passed into both EOF packets, this one and the closing one.
		byte[] endOfColumnHeader = MessageCodec2.writeEof(buffer, source.nextSequenceId(), 0, 0, closeOnFinish);
		writer.writeBytes(endOfColumnHeader, 0, endOfColumnHeader.length);
		buffer.reset();
		
		int bufferSize = source.getSettings().localSettings.getInt(ConfigKeys.PACKET_BUFFER_SIZE, MessageCodec2.DEFAULT_BUFFER_SIZE);
		ChunkedBuffer chunkBuffer = new ChunkedBuffer(bufferSize, source);
		
		// A set over a live result set is read as it streams and stops early if the connection drops, so
		// rowCount counts only the rows that were written.
		if (resultSet.isStreaming()){ //streaming forward only resultset
			// isConnected() is checked before next(), so no further row is fetched once the
			// connection is gone.
			while(source.isConnected() && resultSet.next()){
				final int sequenceId = source.nextSequenceId();
				chunkBuffer.beginFrame(sequenceId);
				try{
					MessageCodec2.writeRow(chunkBuffer, resultSet, -1, charset);
				}
				
				catch (Exception ex)
				{
					if (errorHandler != null)
						errorHandler.log(0, source.getConnectionId(), StringUtils3.exceptionMessage(ex));
					// The sequence id already taken for the failed row is kept for the error
					// packet.
					error = ex;
					errorSequenceId = sequenceId;
					// A failed row ends the loop; the finally block drops its partial frame
					// and does not count that row.
					break; //dont process other rows
				}
				
				finally{
					if (error == null)
					{
						writer.writeBytes(chunkBuffer.toByteArray(), 0, chunkBuffer.size());
						rowCount++;
					}
					// The buffer is reset after every row, written or not, so the next frame
					// starts empty.
					chunkBuffer.reset();
				}
	
			}
		} else {
			// Non-streaming sets are read by index from 0 to getRowCount() - 1. An exception here
			// is not caught in this method, so it stops writing with no closing EOF and reaches
			// advance.
			for (int i = 0; i < resultSet.getRowCount(); i++)
			{
				final int sequenceId = source.nextSequenceId();
				chunkBuffer.beginFrame(sequenceId);
				MessageCodec2.writeRow(chunkBuffer, resultSet, i, charset);
				writer.writeBytes(chunkBuffer.toByteArray(), 0, chunkBuffer.size());
				chunkBuffer.reset();
			}
			// rowCount is set once, from the set's own count, after all rows are written.
			rowCount = resultSet.getRowCount();
		}

		
		if (error != null)
		{
			// The error packet uses code 1049 and SQL state 42000 with the failing exception's
			// message, and is sent before the closing EOF.
			final byte[] errorPacket = MessageCodec2.encodeError(errorSequenceId, new SqlErrorCode(1049, "42000", StringUtils3.exceptionMessage(error)), source.getCharset());
			writer.writeBytes(errorPacket, 0, errorPacket.length);
		}
		
		// The closing EOF is written even after an error packet.
		byte[] endOfRowSet = MessageCodec2.writeEof(buffer, source.nextSequenceId(), 0, 0, closeOnFinish);
		writer.writeBytes(endOfRowSet, 0, endOfRowSet.length);
	}

	@Override
    public long position()
	{
		// For a streaming set this counts rows written so far; for other sets it stays 0 until
		// every row is written.
		return rowCount;
	}
}
