package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/** Gzip wrapping of a message body, up front and streaming, read back with the JDK. */
class ContentDecoderTest {

	private static byte[] gunzip(InputStream compressed) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		int n;
		while ((n = compressed.read(buf, 0, buf.length)) > 0) {
			raw.write(buf, 0, n);
		}
		return new GZIPInputStream(new ByteArrayInputStream(raw.toByteArray())).readAllBytes();
	}

	@Test
	void bothModesGiveGzipOfPrefixAndBody() throws IOException {
		byte[] prefix = "Content-Type: text/plain\r\n\r\n".getBytes();
		byte[] body = new byte[20_000];
		Random random = new Random(3);
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) ('a' + random.nextInt(4));
		}
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		whole.writeBytes(prefix);
		whole.writeBytes(body);

		for (boolean streaming : new boolean[] { false, true }) {
			InputStream wrapped = new ContentDecoder().wrapStream(prefix, new ByteArrayInputStream(body), streaming);
			assertArrayEquals(whole.toByteArray(), gunzip(wrapped), "streaming " + streaming);
		}
	}
}
