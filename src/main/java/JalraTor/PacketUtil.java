package JalraTor;

/**
 * Helpers of the keyring's packets: the defaults used when a signature is missing, and hex output
 * of key ids.
 */
class PacketUtil {
	private static final byte[] EMPTY = new byte[0];
	// RSA, the public-key algorithm a new signature starts with.
	private static final byte[] DEFAULT = new byte[] {1};

	public static boolean isEmpty(Attribute2 signature) {
		return signature == null || signature.isEmpty();
	}

	public static byte[] emptyBytes() {
		return EMPTY.clone();
	}

	public static byte[] defaultBytes() {
		return DEFAULT.clone();
	}

	public static long defaultTime() {
		return PgpUtil.currentTime();
	}

	/**
	 * Writes the first length bytes of data as hex.
	 */
	public static void writeHex(TextBuffer data, int length, TextBuffer out) {
		PgpUtil.toHex(data.getBytes(), Math.min(length, data.size()), out);
	}
}
