package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The MIC of an outgoing AS2 body: headers closed by a blank line, then the body, digested as read. */
class MicDigestInputStreamTest {

	@Test
	void readsHeadersAndBodyAndDigestsExactlyThose() throws Exception {
		byte[] body = new byte[100_000];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i * 31);
		}
		String[][] cases = { { "Content-Type: text/plain", "sha-256", "SHA-256", "4" },
				{ "Content-Type: text/plain\r\n", "sha1", "SHA-1", "1" } };
		for (String[] c : cases) {
			MicDigestInputStream in = new MicDigestInputStream(new ByteArrayInputStream(body), c[0],
					Integer.parseInt(c[3]));
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			byte[] buf = new byte[7000];
			int n;
			while ((n = in.read(buf, 0, buf.length)) != -1) {
				read.write(buf, 0, n);
			}
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			expected.writeBytes("Content-Type: text/plain\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			expected.writeBytes(body);
			assertArrayEquals(expected.toByteArray(), read.toByteArray());
			byte[] digest = MessageDigest.getInstance(c[2]).digest(expected.toByteArray());
			assertEquals(Base64.getEncoder().encodeToString(digest) + ", " + c[1] + "\r\n", in.formatMic());
		}
	}
}
