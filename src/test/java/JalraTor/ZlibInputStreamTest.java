package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class ZlibInputStreamTest {

	private static final byte[] TEXT = "zlib body, zlib body, zlib body: the rest differs 0123456789"
			.getBytes(StandardCharsets.US_ASCII);

	private static byte[] zlib(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		byte[] out = new byte[data.length + 64];
		int n = deflater.deflate(out);
		deflater.end();
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	private static byte[] readAll(ZlibInputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[7];
		int n;
		while ((n = in.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	void readsBodyAndChecksTheAdlerTrailerOnClose() throws Exception {
		byte[] data = zlib(TEXT);
		ZlibInputStream in = new ZlibInputStream(new ByteArrayInputStream(data));
		assertArrayEquals(TEXT, readAll(in));
		assertEquals(-1, in.read());
		in.close();
	}

	@Test
	void wrongTrailerFailsOnClose() throws Exception {
		byte[] data = zlib(TEXT);
		data[data.length - 1] ^= 1;
		ZlibInputStream in = new ZlibInputStream(new ByteArrayInputStream(data));
		assertArrayEquals(TEXT, readAll(in));
		ProtocolException e = assertThrows(ProtocolException.class, in::close);
		assertEquals(127, e.getCode());
	}

	@Test
	void headerThatIsNotDeflateIsRefused() {
		byte[] data = zlib(TEXT);
		data[0] = 0x79;
		assertThrows(IOException.class, () -> new ZlibInputStream(new ByteArrayInputStream(data)));
	}
}
