package JalraTor;

/**
 * The TLS versions that an SSLEnabledProtocols value selects: each version has its two bits (client
 * and server side) in PROTOCOL_FLAGS and its JSSE name at the same index in PROTOCOL_NAMES.
 */
public class TlsProtocols {
	public static final int[] PROTOCOL_FLAGS = { 0x0C, 0x30, 0xC0, 0x300, 0xC00, 0x3000 };
	public static final String[] PROTOCOL_NAMES = { "SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };
}
