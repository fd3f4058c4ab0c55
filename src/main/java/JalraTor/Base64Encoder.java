package JalraTor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for request and response bodies: text is encoded from its UTF-8 bytes, and decoding
 * accepts line breaks in the input.
 */
public final class Base64Encoder {
	private Base64Encoder() {
	}

	public static byte[] encode(String value) {
		return encode(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
