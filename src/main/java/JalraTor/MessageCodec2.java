package JalraTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Encodes the server's packets of the MySQL client/server protocol: each is a 3-byte
 * little-endian payload length, a sequence id, then the payload (OK, error, EOF, column count,
 * column definition or text row).
 */
final class MessageCodec2 {
    /**
     * The largest packet a client may send unless max_allowed_packet says otherwise (64 MB).
     */
    public static final long DEFAULT_SEED = 64L * 1024 * 1024;

    /**
     * The initial size of a row buffer unless net_buffer_length says otherwise.
     */
    public static final int DEFAULT_BUFFER_SIZE = 16384;

    public static final int SERVER_STATUS_AUTOCOMMIT = 0x0002;
    public static final int SERVER_MORE_RESULTS_EXISTS = 0x0008;

    private MessageCodec2() {
    }

    public static byte[] encodeOk(int sequenceId, long affectedRows, long insertId, int warnings, String message, boolean moreResults, Charset charset) {
        BufferedByteSink out = new BufferedByteSink();
        writeByte(out, 0x00);
        writeLengthEncoded(out, affectedRows);
        writeLengthEncoded(out, insertId);
        writeInt2(out, SERVER_STATUS_AUTOCOMMIT | (moreResults ? SERVER_MORE_RESULTS_EXISTS : 0));
        writeInt2(out, warnings);
        if (message != null && message.length() > 0) {
            byte[] text = message.getBytes(orDefault(charset));
            out.write(text, 0, text.length);
        }
        return frame(sequenceId, out);
    }

    /**
     * An error packet: 0xFF, the error code, '#' and the 5-character SQL state, then the message.
     */
    public static byte[] encodeError(int sequenceId, SqlErrorCode error, Charset charset) {
        BufferedByteSink out = new BufferedByteSink();
        writeByte(out, 0xFF);
        writeInt2(out, error.getCode());
        writeByte(out, '#');
        String state = error.getSqlState() == null ? "HY000" : error.getSqlState();
        byte[] stateBytes = (state + "00000").substring(0, 5).getBytes(StandardCharsets.US_ASCII);
        out.write(stateBytes, 0, stateBytes.length);
        if (error.getMessage() != null) {
            byte[] text = error.getMessage().getBytes(orDefault(charset));
            out.write(text, 0, text.length);
        }
        return frame(sequenceId, out);
    }

    public static byte[] writeEof(BufferedByteSink buffer, int sequenceId, int warnings, int status, boolean moreResults) {
        buffer.reset();
        writeByte(buffer, 0xFE);
        writeInt2(buffer, warnings);
        writeInt2(buffer, status | (moreResults ? SERVER_MORE_RESULTS_EXISTS : 0));
        return frame(sequenceId, buffer);
    }

    public static byte[] writeColumnCount(BufferedByteSink buffer, int sequenceId, int columnCount) {
        buffer.reset();
        writeLengthEncoded(buffer, columnCount);
        return frame(sequenceId, buffer);
    }

    /**
     * A column definition; schema is the database shown for the column, and a definition sent
     * for COM_FIELD_LIST ends with an empty default value.
     */
    public static byte[] writeColumnDefinition(BufferedByteSink buffer, int sequenceId, ColumnDescriptor5 column, String schema, boolean fieldList, Charset charset) {
        Charset cs = orDefault(charset);
        buffer.reset();
        writeLengthEncoded(buffer, "def", cs);
        writeLengthEncoded(buffer, schema, cs);
        writeLengthEncoded(buffer, column.getTable(), cs);
        writeLengthEncoded(buffer, column.getOriginalTable(), cs);
        writeLengthEncoded(buffer, column.getLabel(), cs);
        writeLengthEncoded(buffer, column.getSourceName(), cs);
        writeLengthEncoded(buffer, 0x0C);
        writeInt2(buffer, column.getCharsetId());
        writeInt4(buffer, column.getLength());
        writeByte(buffer, column.getDataType());
        writeInt2(buffer, column.getFlags());
        writeByte(buffer, column.getDecimals());
        writeInt2(buffer, 0);
        if (fieldList) {
            writeLengthEncoded(buffer, 0);
        }
        return frame(sequenceId, buffer);
    }

    /**
     * The reply to COM_STMT_PREPARE: the statement id with its column and parameter counts, then
     * the parameter definitions and an EOF, then the column definitions and an EOF, each block
     * only when it has entries.
     */
    public static byte[] encodePrepareOk(ConnectionContext3 source, PreparedStatementRecord statement) {
        BufferedByteSink buffer = new BufferedByteSink();
        writeByte(buffer, 0x00);
        writeInt4(buffer, statement.sequence);
        writeInt2(buffer, statement.outputs.length);
        writeInt2(buffer, statement.inputs.length);
        writeByte(buffer, 0);
        writeInt2(buffer, 0);
        BufferedByteSink out = new BufferedByteSink();
        byte[] ok = frame(source.nextSequenceId(), buffer);
        out.write(ok, 0, ok.length);
        writeDefinitions(out, buffer, source, statement.inputs, statement.name);
        writeDefinitions(out, buffer, source, statement.outputs, statement.name);
        return trimmed(out);
    }

    private static void writeDefinitions(BufferedByteSink out, BufferedByteSink buffer, ConnectionContext3 source, ColumnDescriptor5[] columns, String schema) {
        if (columns.length == 0) {
            return;
        }
        for (ColumnDescriptor5 column : columns) {
            byte[] packet = writeColumnDefinition(buffer, source.nextSequenceId(), column, schema, false, source.getCharset());
            out.write(packet, 0, packet.length);
        }
        byte[] eof = writeEof(buffer, source.nextSequenceId(), 0, 0, false);
        out.write(eof, 0, eof.length);
    }

    private static byte[] trimmed(BufferedByteSink out) {
        byte[] all = new byte[out.size()];
        System.arraycopy(out.toByteArray(), 0, all, 0, all.length);
        return all;
    }

    /**
     * The reply to COM_FIELD_LIST: one definition per column, then an EOF packet.
     */
    public static byte[] encode(ConnectionContext3 source, ResultSetResponse response) {
        ServerDatabase database = source.getSession() != null ? source.getSession().currentDatabase : null;
        String schema = database != null ? database.getName() : "";
        BufferedByteSink buffer = new BufferedByteSink();
        BufferedByteSink out = new BufferedByteSink();
        for (ColumnDescriptor5 column : response.getColumns()) {
            byte[] packet = writeColumnDefinition(buffer, source.nextSequenceId(), column, schema, true, source.getCharset());
            out.write(packet, 0, packet.length);
        }
        byte[] eof = writeEof(buffer, source.nextSequenceId(), 0, 0, false);
        out.write(eof, 0, eof.length);
        return trimmed(out);
    }

    /**
     * Writes the payload of one text row into a frame the caller has begun: each value as a
     * length-encoded string, NULL as 0xFB. A row index of -1 reads the current row of a stream.
     */
    public static void writeRow(PacketWriter2 out, ResultSetWrapper4 resultSet, int rowIndex, Charset charset) throws Exception {
        Charset cs = orDefault(charset);
        for (int i = 0; i < resultSet.getColumnCount(); i++) {
            String value = resultSet.getValueAsString(rowIndex, i);
            if (value == null) {
                writeByte(out, 0xFB);
            } else {
                writeLengthEncoded(out, value, cs);
            }
        }
    }

    private static Charset orDefault(Charset charset) {
        return charset != null ? charset : StandardCharsets.UTF_8;
    }

    private static byte[] frame(int sequenceId, BufferedByteSink payload) {
        int length = payload.size();
        byte[] packet = new byte[length + 4];
        packet[0] = (byte) (length & 0xFF);
        packet[1] = (byte) ((length >>> 8) & 0xFF);
        packet[2] = (byte) ((length >>> 16) & 0xFF);
        packet[3] = (byte) sequenceId;
        System.arraycopy(payload.toByteArray(), 0, packet, 4, length);
        return packet;
    }

    private static void writeByte(PacketWriter2 out, int value) {
        write(out, new byte[]{(byte) value});
    }

    private static void writeInt2(PacketWriter2 out, int value) {
        writeFixed(out, value, 2);
    }

    private static void writeInt4(PacketWriter2 out, long value) {
        writeFixed(out, value, 4);
    }

    private static void writeFixed(PacketWriter2 out, long value, int width) {
        byte[] bytes = new byte[width];
        for (int i = 0; i < width; i++) {
            bytes[i] = (byte) ((value >>> (8 * i)) & 0xFF);
        }
        write(out, bytes);
    }

    /**
     * Below 251 one byte; then 0xFC and 2 bytes, 0xFD and 3, or 0xFE and 8.
     */
    static void writeLengthEncoded(PacketWriter2 out, long value) {
        if (value >= 0 && value < 251) {
            writeByte(out, (int) value);
        } else if (value >= 0 && value < 0x10000) {
            writeByte(out, 0xFC);
            writeFixed(out, value, 2);
        } else if (value >= 0 && value < 0x1000000) {
            writeByte(out, 0xFD);
            writeFixed(out, value, 3);
        } else {
            writeByte(out, 0xFE);
            writeFixed(out, value, 8);
        }
    }

    private static void writeLengthEncoded(PacketWriter2 out, String value, Charset charset) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(charset);
        writeLengthEncoded(out, bytes.length);
        write(out, bytes);
    }

    private static void write(PacketWriter2 out, byte[] bytes) {
        try {
            out.write(bytes, 0, bytes.length);
        } catch (java.io.IOException ex) {
            throw new RuntimeException(ExceptionText.getMessage(ex), ex);
        }
    }
}
