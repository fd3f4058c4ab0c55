package JalraTor;

import java.nio.charset.Charset;

/**
 * One client command packet: the 4-byte header, the command byte and the command's body.
 * Fixed-width fields of the body are read in order by nextLong, then the rest by nextBytes.
 */
final class Request2 {
	private static final int HEADER_LENGTH = 4;

	private static final String[] COMMAND_NAMES = {
		"COM_SLEEP", "COM_QUIT", "COM_INIT_DB", "COM_QUERY", "COM_FIELD_LIST", "COM_CREATE_DB",
		"COM_DROP_DB", "COM_REFRESH", "COM_SHUTDOWN", "COM_STATISTICS", "COM_PROCESS_INFO",
		"COM_CONNECT", "COM_PROCESS_KILL", "COM_DEBUG", "COM_PING", "COM_TIME",
		"COM_DELAYED_INSERT", "COM_CHANGE_USER", "COM_BINLOG_DUMP", "COM_TABLE_DUMP",
		"COM_CONNECT_OUT", "COM_REGISTER_SLAVE", "COM_STMT_PREPARE", "COM_STMT_EXECUTE",
		"COM_STMT_SEND_LONG_DATA", "COM_STMT_CLOSE", "COM_STMT_RESET", "COM_SET_OPTION",
		"COM_STMT_FETCH", "COM_DAEMON", "COM_BINLOG_DUMP_GTID", "COM_RESET_CONNECTION"
	};

	private final byte sequence;
	private final int command;
	private final byte[] body;
	private final Charset charset;
	private int fieldIndex = 0;
	private int position = 0;

	private Request2(byte sequence, int command, byte[] body, Charset charset) {
		this.sequence = sequence;
		this.command = command;
		this.body = body;
		this.charset = charset;
	}

	/**
	 * Reads a packet as read from the wire, header included.
	 */
	public static Request2 parse(byte[] packet, Charset charset) throws PacketException {
		if (packet == null || packet.length <= HEADER_LENGTH) {
			throw new PacketException(SqlErrorCode.COMMUNICATION_LINK_FAILURE.getCode(), ErrorFactory4.format("The packet holds no command."));
		}
		byte[] body = new byte[packet.length - HEADER_LENGTH - 1];
		System.arraycopy(packet, HEADER_LENGTH + 1, body, 0, body.length);
		return new Request2(packet[3], packet[HEADER_LENGTH] & 0xFF, body, charset);
	}

	public static String commandName(int command) {
		if (command >= 0 && command < COMMAND_NAMES.length) {
			return COMMAND_NAMES[command];
		}
		return "COM_UNKNOWN(" + command + ")";
	}

	public byte getSequence() {
		return sequence;
	}

	public int getCommand() {
		return command;
	}

	/**
	 * The body as text, up to the first NUL: a database name, or the table of COM_FIELD_LIST.
	 */
	public String getArgument() {
		int end = 0;
		while (end < body.length && body[end] != 0) {
			end++;
		}
		return new String(body, 0, end, charset);
	}

	public String getSql() {
		return new String(body, charset);
	}

	/**
	 * The 4-byte statement id that the statement commands begin with.
	 */
	public long getStatementId() {
		return readUnsigned(0, 4);
	}

	/**
	 * The body of a statement command after its statement id.
	 */
	public byte[] getData() {
		int start = Math.min(4, body.length);
		byte[] data = new byte[body.length - start];
		System.arraycopy(body, start, data, 0, data.length);
		return data;
	}

	/**
	 * The next fixed-width field; COM_STMT_SEND_LONG_DATA's second field, the parameter number, is
	 * 2 bytes wide, every other one 4.
	 */
	public long nextLong() throws PacketException {
		int width = (command == 24 && fieldIndex == 1) ? 2 : 4;
		if (position + width > body.length) {
			throw new PacketException(SqlErrorCode.COMMUNICATION_LINK_FAILURE.getCode(), ErrorFactory4.format("The packet is too short."));
		}
		long value = readUnsigned(position, width);
		position += width;
		fieldIndex++;
		return value;
	}

	public byte[] nextBytes() {
		byte[] rest = new byte[body.length - position];
		System.arraycopy(body, position, rest, 0, rest.length);
		position = body.length;
		return rest;
	}

	private long readUnsigned(int offset, int width) {
		long value = 0;
		for (int i = 0; i < width && offset + i < body.length; i++) {
			value |= (long) (body[offset + i] & 0xFF) << (8 * i);
		}
		return value;
	}
}
