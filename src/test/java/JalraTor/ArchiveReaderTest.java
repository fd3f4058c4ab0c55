package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;

class ArchiveReaderTest {

	/** "hello bzip2\n" as written by the bzip2 command. */
	private static final String HELLO = "425a6839314159265359ab6ba1f1000002d9800010400010001264c01020003100"
			+ "d34d04001ea3ef4e51a2078bb9229c284855b5d0f880";

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String readAll(byte[] data) throws IOException {
		Bzip2InputStream reader = new Bzip2InputStream(new ByteArrayInputStream(data));
		reader.init();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[5];
		int n;
		while ((n = reader.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}
		reader.close();
		return new String(out.toByteArray(), StandardCharsets.US_ASCII);
	}

	@Test
	void decodesWhatTheBzip2CommandWrote() throws Exception {
		assertEquals("hello bzip2\n", readAll(hex(HELLO)));
	}

	@Test
	void damagedStreamFailsItsCrc() {
		byte[] data = hex(HELLO);
		data[data.length - 5] ^= 0x01;
		assertThrows(IOException.class, () -> readAll(data));
	}

	@Test
	void otherHeaderIsRefused() {
		assertThrows(IOException.class, () -> readAll(new byte[] { 0x1F, (byte) 0x8B, 8, 0, 0, 0 }));
	}

	@Test
	void stagedDecoderReadsBzip2InPiecesPastItsWindow() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 20000; i++) {
			text.append(i * 7919 % 10007).append(i % 3 == 0 ? '\n' : ' ');
		}
		RegisteredStreamReader in = new RegisteredStreamReader(
				new ByteArrayInputStream(bzip2(text.toString())), new InflatingReader(), 4096, 0, false);
		assertEquals(text.toString(), drain(in));
		assertEquals(-1, in.read());
	}

	@Test
	void stagedReaderChecksTheCrcOfWhatItDecodedOnClose() throws Exception {
		CRC32 crc = new CRC32();
		crc.update("staged".getBytes(StandardCharsets.US_ASCII));
		RegisteredStreamReader good = new RegisteredStreamReader(new ByteArrayInputStream(bzip2("staged")),
				new InflatingReader(), 4096, (int) crc.getValue(), true);
		assertEquals("staged", drain(good));
		good.close();
		RegisteredStreamReader bad = new RegisteredStreamReader(new ByteArrayInputStream(bzip2("staged")),
				new InflatingReader(), 4096, (int) crc.getValue() ^ 1, true);
		drain(bad);
		ProtocolException e = assertThrows(ProtocolException.class, bad::close);
		assertEquals(127, e.getCode());
	}

	private static byte[] bzip2(String text) throws IOException {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(packed)) {
			bz.write(text.getBytes(StandardCharsets.US_ASCII));
		}
		return packed.toByteArray();
	}

	private static String drain(RegisteredStreamReader in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		int n;
		while ((n = in.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.US_ASCII);
	}

	@Test
	void stagedDecoderRefusesCutStream() throws Exception {
		byte[] data = hex(HELLO);
		RegisteredStreamReader in = new RegisteredStreamReader(new ByteArrayInputStream(data, 0, data.length - 8),
				new InflatingReader(), 4096, 0, false);
		ProtocolException e = assertThrows(ProtocolException.class, () -> in.read(new byte[64], 0, 64));
		assertEquals(104, e.getCode());
	}

	@Test
	void readsWhatArchiveWriterHandedToItsSink() throws Exception {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		Bzip2OutputStream writer = new Bzip2OutputStream(null, 9, sink::write, 16);
		byte[] text = "hello bzip2\n".getBytes(StandardCharsets.US_ASCII);
		writer.write(text, 0, text.length);
		writer.finish();
		assertEquals("hello bzip2\n", readAll(sink.toByteArray()));
	}
}
