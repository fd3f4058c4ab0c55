package JalraTor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The MySQL login of one client connection: builds the initial handshake with its scramble, reads
 * the client's handshake response, switches the client to mysql_native_password when it asked for
 * another method, and checks the scrambled password against the principal's stored hash.
 */
final class AuthenticationProcessor {
	public static final String NATIVE_PASSWORD = "mysql_native_password";

	private static final int CLIENT_LONG_PASSWORD = 0x1;
	private static final int CLIENT_FOUND_ROWS = 0x2;
	private static final int CLIENT_LONG_FLAG = 0x4;
	private static final int CLIENT_CONNECT_WITH_DB = 0x8;
	private static final int CLIENT_PROTOCOL_41 = 0x200;
	private static final int CLIENT_SSL = 0x800;
	private static final int CLIENT_TRANSACTIONS = 0x2000;
	private static final int CLIENT_SECURE_CONNECTION = 0x8000;
	private static final int CLIENT_MULTI_STATEMENTS = 0x10000;
	private static final int CLIENT_MULTI_RESULTS = 0x20000;
	private static final int CLIENT_PLUGIN_AUTH = 0x80000;
	private static final int CLIENT_CONNECT_ATTRS = 0x100000;
	private static final int CLIENT_PLUGIN_AUTH_LENENC_CLIENT_DATA = 0x200000;
	private static final int SERVER_CAPABILITIES = CLIENT_LONG_PASSWORD | CLIENT_FOUND_ROWS | CLIENT_LONG_FLAG
			| CLIENT_CONNECT_WITH_DB | CLIENT_PROTOCOL_41 | CLIENT_TRANSACTIONS | CLIENT_SECURE_CONNECTION
			| CLIENT_MULTI_STATEMENTS | CLIENT_MULTI_RESULTS | CLIENT_PLUGIN_AUTH | CLIENT_CONNECT_ATTRS
			| CLIENT_PLUGIN_AUTH_LENENC_CLIENT_DATA;
	private static final int SERVER_STATUS_AUTOCOMMIT = 0x2;
	private static final int HEADER_LENGTH = 4;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String connectionId;
	private final ProviderSettings context;
	private final ServerConnectionBase host;
	private final byte[] scramble = new byte[20];
	private AuthState state = AuthState.Idle;
	private String serverInfo = "";
	private TraceLogger2 logger;
	private String userName;
	private String database;
	private byte[] authResponse = new byte[0];
	private int capabilities;
	private int sequenceId;

	public AuthenticationProcessor(String connectionId, ProviderSettings context, ServerConnectionBase host) {
		this.connectionId = connectionId;
		this.context = context;
		this.host = host;
		for (int i = 0; i < scramble.length; i++) {
			// Printable bytes, none of them 0 or '$', so clients that read the scramble as text
			// keep all of it.
			byte b;
			do {
				b = (byte) (33 + RANDOM.nextInt(94));
			} while (b == '$');
			scramble[i] = b;
		}
	}

	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo == null ? "" : serverInfo;
	}

	public void setLogger(TraceLogger2 logger) {
		this.logger = logger;
	}

	public AuthState getState() {
		return state;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * The database the client named at login, null when it named none.
	 */
	public String getDatabase() {
		return database;
	}

	public byte[] getAuthResponse() {
		return authResponse;
	}

	/**
	 * The initial handshake (protocol 10) packet.
	 *
	 * @param sequenceId          the packet's sequence id.
	 * @param connectionId        the thread id the client sees.
	 * @param ssl                 whether the client may switch to SSL.
	 * @param extraCapabilities   capability flags offered beside the server's own.
	 */
	public byte[] createHandshake(int sequenceId, int connectionId, boolean ssl, int extraCapabilities) {
		int flags = SERVER_CAPABILITIES | extraCapabilities | (ssl ? CLIENT_SSL : 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(10);
		writeNulString(out, serverInfo);
		writeInt(out, connectionId, 4);
		out.write(scramble, 0, 8);
		out.write(0);
		writeInt(out, flags & 0xFFFF, 2);
		CharsetInfo charset = CharsetInfo.find(CharsetInfo.DEFAULT_CHARSET.name());
		out.write(charset != null ? charset.getId() : 33);
		writeInt(out, SERVER_STATUS_AUTOCOMMIT, 2);
		writeInt(out, (flags >>> 16) & 0xFFFF, 2);
		out.write(scramble.length + 1);
		out.write(new byte[10], 0, 10);
		out.write(scramble, 8, scramble.length - 8);
		out.write(0);
		writeNulString(out, NATIVE_PASSWORD);
		this.sequenceId = sequenceId;
		state = AuthState.SentScramble;
		return frame(sequenceId, out.toByteArray());
	}

	/**
	 * Reads the client's handshake response (protocol 4.1), a packet with its 4-byte header, and
	 * answers it: OK when the login holds, an auth switch request when the client used another
	 * method, else an error.
	 */
	public byte[] processHandshakeResponse(byte[] payload, ConfigKeys localSettings, ResultSink callback) {
		sequenceId += 2;
		if (payload.length < HEADER_LENGTH + 32) {
			return error(SqlErrorCode.COMMUNICATION_LINK_FAILURE.withMessage("Bad handshake"));
		}
		capabilities = (int) readInt(payload, HEADER_LENGTH, 4);
		if ((capabilities & CLIENT_PROTOCOL_41) == 0) {
			return error(SqlErrorCode.COMMUNICATION_LINK_FAILURE.withMessage("The client protocol is older than 4.1."));
		}
		CharsetInfo charset = CharsetInfo.forId(payload[HEADER_LENGTH + 8] & 0xFF);
		if (charset != null && localSettings != null) {
			localSettings.set(ConfigKeys.CHARSET, charset.getCharsetName());
		}
		int[] pos = {HEADER_LENGTH + 32};
		userName = readNulString(payload, pos);
		if ((capabilities & CLIENT_PLUGIN_AUTH_LENENC_CLIENT_DATA) != 0) {
			int length = (int) readLengthEncoded(payload, pos);
			authResponse = Arrays.copyOfRange(payload, pos[0], Math.min(payload.length, pos[0] + length));
			pos[0] += length;
		} else if ((capabilities & CLIENT_SECURE_CONNECTION) != 0) {
			int length = pos[0] < payload.length ? payload[pos[0]++] & 0xFF : 0;
			authResponse = Arrays.copyOfRange(payload, pos[0], Math.min(payload.length, pos[0] + length));
			pos[0] += length;
		} else {
			authResponse = readNulString(payload, pos).getBytes(StandardCharsets.UTF_8);
		}
		if ((capabilities & CLIENT_CONNECT_WITH_DB) != 0 && pos[0] < payload.length) {
			String name = readNulString(payload, pos);
			database = name.length() > 0 ? name : null;
		}
		String plugin = NATIVE_PASSWORD;
		if ((capabilities & CLIENT_PLUGIN_AUTH) != 0 && pos[0] < payload.length) {
			plugin = readNulString(payload, pos);
		}
		if (!NATIVE_PASSWORD.equals(plugin)) {
			state = AuthState.AuthSwitch;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0xFE);
			writeNulString(out, NATIVE_PASSWORD);
			out.write(scramble, 0, scramble.length);
			out.write(0);
			return frame(sequenceId, out.toByteArray());
		}
		return verify();
	}

	/**
	 * Reads the client's reply to the auth switch request: its scrambled password.
	 */
	public byte[] processAuthSwitch(byte[] payload) {
		sequenceId += 2;
		authResponse = Arrays.copyOfRange(payload, Math.min(HEADER_LENGTH, payload.length), payload.length);
		return verify();
	}

	private byte[] verify() {
		String ip = host.getRemoteHost((Object) connectionId);
		if (host.isBlocked(ip)) {
			return error(SqlErrorCode.ACCESS_DENIED.withMessage(ErrorFactory4.format(
					"Host '{0}' is blocked because of many connection errors.", new Object[] {ip})));
		}
		if (host.isSessionLimitReached()) {
			return error(new SqlErrorCode(1040, "08004", "Too many connections"));
		}
		// A host program that hands in an authorizer checks the password itself, after login.
		if (context.authorizer == null) {
			BaseDescriptor principal = userName == null || context.cache == null ? null : context.cache.getNode(userName);
			if (principal == null || !matches(principal.getLabel(), authResponse, scramble)) {
				host.reportBlockedIp(ip);
				if (logger != null) {
					logger.log(1, connectionId, ErrorFactory4.format("Login failed for user '{0}'.", new Object[] {userName}));
				}
				return error(SqlErrorCode.ACCESS_DENIED.withMessage(ErrorFactory4.format(
						"Access denied for user '{0}'@'{1}' (using password: {2})",
						new Object[] {userName, ip, authResponse.length > 0 ? "YES" : "NO"})));
			}
		}
		state = AuthState.Authenticated;
		return MessageCodec2.encodeOk(sequenceId, 0, 0, 0, null, false, CharsetInfo.DEFAULT_CHARSET);
	}

	/**
	 * Checks a mysql_native_password response against the stored hash "*" + hex(SHA1(SHA1(password))):
	 * the response is SHA1(password) XOR SHA1(scramble + SHA1(SHA1(password))).
	 */
	static boolean matches(String storedHash, byte[] response, byte[] scramble) {
		if (storedHash == null || storedHash.length() == 0) {
			return response == null || response.length == 0;
		}
		if (response == null || response.length != 20 || storedHash.length() != 41 || storedHash.charAt(0) != '*') {
			return false;
		}
		byte[] stage2 = new byte[20];
		for (int i = 0; i < 20; i++) {
			int hi = Character.digit(storedHash.charAt(1 + 2 * i), 16);
			int lo = Character.digit(storedHash.charAt(2 + 2 * i), 16);
			if (hi < 0 || lo < 0) {
				return false;
			}
			stage2[i] = (byte) ((hi << 4) | lo);
		}
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(scramble);
			byte[] mask = sha1.digest(stage2);
			byte[] stage1 = new byte[20];
			for (int i = 0; i < 20; i++) {
				stage1[i] = (byte) (response[i] ^ mask[i]);
			}
			return MessageDigest.isEqual(sha1.digest(stage1), stage2);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] error(SqlErrorCode code) {
		return MessageCodec2.encodeError(sequenceId, code, CharsetInfo.DEFAULT_CHARSET);
	}

	private static byte[] frame(int sequenceId, byte[] payload) {
		byte[] packet = new byte[payload.length + 4];
		packet[0] = (byte) payload.length;
		packet[1] = (byte) (payload.length >>> 8);
		packet[2] = (byte) (payload.length >>> 16);
		packet[3] = (byte) sequenceId;
		System.arraycopy(payload, 0, packet, 4, payload.length);
		return packet;
	}

	private static void writeInt(ByteArrayOutputStream out, long value, int width) {
		for (int i = 0; i < width; i++) {
			out.write((int) (value >>> (8 * i)) & 0xFF);
		}
	}

	private static void writeNulString(ByteArrayOutputStream out, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
		out.write(0);
	}

	private static long readInt(byte[] data, int offset, int width) {
		long value = 0;
		for (int i = 0; i < width; i++) {
			value |= (long) (data[offset + i] & 0xFF) << (8 * i);
		}
		return value;
	}

	private static String readNulString(byte[] data, int[] pos) {
		int start = pos[0];
		int end = start;
		while (end < data.length && data[end] != 0) {
			end++;
		}
		pos[0] = Math.min(data.length, end + 1);
		return new String(data, start, end - start, StandardCharsets.UTF_8);
	}

	private static long readLengthEncoded(byte[] data, int[] pos) {
		int first = data[pos[0]++] & 0xFF;
		int width = first == 0xFC ? 2 : first == 0xFD ? 3 : first == 0xFE ? 8 : 0;
		if (width == 0) {
			return first;
		}
		long value = readInt(data, pos[0], width);
		pos[0] += width;
		return value;
	}
}
