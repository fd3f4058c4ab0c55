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
	void partialInputStopsAtTheDataSoFarAndGoesOnWhenMoreArrives() throws Exception {
		Deflater deflater = new Deflater();
		byte[] out = new byte[256];
		deflater.setInput("hello ".getBytes(StandardCharsets.US_ASCII));
		int first = deflater.deflate(out, 0, out.length, Deflater.SYNC_FLUSH);
		byte[] part1 = java.util.Arrays.copyOf(out, first);
		deflater.setInput("world".getBytes(StandardCharsets.US_ASCII));
		int second = deflater.deflate(out, 0, out.length, Deflater.SYNC_FLUSH);
		deflater.end();

		GrowableByteInputStream source = new GrowableByteInputStream(part1);
		ZlibInputStream in = new ZlibInputStream(source);
		in.markEndOfData(true);
		in.setZeroAtEnd(true);
		byte[] buf = new byte[64];
		int n = in.read(buf, 0, buf.length);
		assertEquals("hello ", new String(buf, 0, n, StandardCharsets.US_ASCII));
		assertEquals(0, in.read(buf, 0, buf.length));
		source.append(out, 0, second);
		n = in.read(buf, 0, buf.length);
		assertEquals("world", new String(buf, 0, n, StandardCharsets.US_ASCII));
	}

	@Test
	void headerThatIsNotDeflateIsRefused() {
		byte[] data = zlib(TEXT);
		data[0] = 0x79;
		assertThrows(IOException.class, () -> new ZlibInputStream(new ByteArrayInputStream(data)));
	}
}
