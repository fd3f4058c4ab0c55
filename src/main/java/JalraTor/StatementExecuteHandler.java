/*
 * Executes a prepared statement for a request. It looks up the statement by id, decodes parameter
 * values from the request body and merges in data saved earlier in the statement's values. It
 * binds the values as parameters named "1", "2" and so on, and runs the statement on the provider
 * of the database named by the statement. Without a result set it returns a ChunkWriteTask with
 * the affected row count; otherwise it wraps the rows in a read-only ResultSetWriter. Parameter
 * types persist on the statement, so a request that omits them reuses the last ones sent.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;

import java.nio.charset.Charset;

final class StatementExecuteHandler extends CommandHandlerBase {

  private final PreparedStatementRegistry statementRegistry;

  public StatementExecuteHandler(ConnectionContext3 context, TraceLogger2 logger, PreparedStatementRegistry statementRegistry) {
    super(context, logger);
    this.statementRegistry = statementRegistry;
  }

  @Override
  public CommandResult handle(Request2 request) throws Exception {
    logger.log(2, context.getConnectionId(),
        Request2.commandName(request.getCommand()) + " " + request.getStatementId());
    long statementId = request.getStatementId();
    byte[] rdata = request.getData();
    PreparedStatementRecord stmt = statementRegistry.getStatement(statementId);
    if (stmt == null) {
      // An unknown statement id ends the request with a ConnectorException before any data is
      // read.
      throw new ConnectorException("Connection", ErrorFactory4.format("No prepared SQL statement."));
    }

    MarkableByteInputStream strm = new MarkableByteInputStream(rdata);

    int parameterCount = stmt.inputs.length;
    Charset charset = context.getCharset();
    int charSetid = context.getCharsetId();
    int[] types = new int[parameterCount];
    QueryParameterCollection params = new QueryParameterCollection();

    Object[] argValues = new Object[parameterCount];

    // The command byte and the iteration count are read only to move past them; neither value is
    // used.
    strm.readUnsignedByte(); // command
    strm.readIntLE(); // iterationCount

    if (parameterCount > 0) {

      // One bit per parameter, rounded up to whole bytes: 9 parameters need 2 bytes.
      int nullCount = (parameterCount + 7) / 8;
      byte[] nullBitmap = strm.readBytes(nullCount);
      int newParams = strm.readUnsignedByte(); // newParams
      // Types are sent only when newParams is 1; otherwise the types last sent for the statement
      // hold.
      if (newParams == 1) {
        for (int i = 0; i < parameterCount; i++) {
          // Masking with 0x7fff clears the top bit of each 16-bit type.
          types[i] = strm.readUnsignedShortLE() & 0x7fff;
        }
        stmt.types = types;
      } else if (stmt.types != null) {
        // If newParams is not 1 and no types were saved, every type stays 0.
        types = stmt.types;
      }
      for (int i = 0; i < parameterCount; i++) {

        // bit i of the null bitmap marks a NULL parameter
        boolean comparedVal = (((int) nullBitmap[i / 8]) & (1 << (i % 8))) > 0;
        // A parameter with saved data is not read from the stream, so its value stays null here
        // and the stream does not advance for it. Example of the bitmap test: parameter 10 is byte
        // 1, bit 2.
        if (stmt.values[i] == null) {
          argValues[i] = (comparedVal) ? null : DataTypeMapper.readValue(types[i], strm, charset);
        }
      }
    }

    // send any values that might have been sent as long data
    for (int i = 0; i < parameterCount; i++) {
      byte[] v = (byte[]) stmt.values[i];
      if (v != null) {
        int paramType = types[i];
        // Only for types 15, 253 and 254 do the saved bytes become the parameter, decoded with the
        // connection charset id and placed after any string already held; other types leave the
        // value as it is.
        if (paramType == 15 || paramType == 253 || paramType == 254) {
          String con = (String) (argValues[i]);
          StringBuilder ms = new StringBuilder();
          if (con != null) {
            ms.append(con);
          }
          ms.append(CharsetInfo.decode(v, charSetid));
          argValues[i] = ms.toString();
        }
      }
    }

    // now add the parameters to the QueryParameterCollection
    for (int i = 0; i < parameterCount; i++) {
      // Parameter names are 1-based decimal strings.
      params.add(new QueryParameter("" + (i + 1), argValues[i]));

    }

    // The database is looked up by the statement's name.
    DataProviderBase holder = context.getServer().getDatabase(stmt.name).getProvider();
    // execute the prepared statement
    IResultSet rset = holder.executePrepared(stmt.handler, params);
    if (!stmt.handler.hasResultSet()) {
      // result update
      return new ChunkWriteTask(context, new UpdateResult(rset.getRowsAffected(), 0, 0, ""), false);
    } else {
      boolean rs = false;
      // rs turns true only once the writer exists. Until then, the finally block owns rset and
      // closes it on failure, ignoring close errors so the original exception propagates.
      try {
        ColumnDescriptor5[] cols = MysqlMetadataSchema.getResultSetColumns(rset, context.getCharsetId());

        ResultSetWrapper4 tmpDt =
            new ResultSetWrapper4(stmt.name, cols, rset);

        tmpDt.setReadOnly(true);
        var r = new ResultSetWriter(logger, context, tmpDt, false);
        rs = true;
        return r;
      } finally {
        if (!rs) {
          try {
            if (rset != null) {
              rset.close();
            }
          } catch (Exception ee) {
          }
        }
      }
    }
  }

}
