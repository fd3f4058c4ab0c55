package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class NewlineNormalizingInputStreamTest {

	private static String readAll(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		byte[] chunk = new byte[7];
		int n;
		while ((n = in.read(chunk, 0, chunk.length)) > 0) {
			sb.append(new String(chunk, 0, n, StandardCharsets.ISO_8859_1));
		}
		return sb.toString();
	}

	private static InputStream source(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void loneLineFeedsBecomeCrLfAndCrLfPairsStay() throws Exception {
		assertEquals("\r\na\r\nb\r\nc\r\n",
				readAll(new NewlineNormalizingInputStream(source("\na\nb\r\nc\n"), true)));
	}

	@Test
	void withoutNormalizingTheBytesPassUnchanged() throws Exception {
		assertEquals("a\nb\r\n", readAll(new NewlineNormalizingInputStream(source("a\nb\r\n"), false)));
	}
}
