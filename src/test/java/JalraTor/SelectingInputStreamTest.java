package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorOutputStream;
import org.apache.commons.compress.compressors.snappy.SnappyCompressorOutputStream;
import org.junit.jupiter.api.Test;

/** Snappy input, raw (mode 0) and in the framing format (other modes), as Commons Compress writes it. */
class SelectingInputStreamTest {

	private static byte[] data() {
		byte[] data = new byte[150_000];
		Random random = new Random(5);
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i % 300 < 200 ? "snappy chunk ".charAt(i % 13) : random.nextInt(256));
		}
		return data;
	}

	private static byte[] decode(byte[] encoded, int mode) throws IOException {
		SelectingInputStream in = new SelectingInputStream(new ByteArrayInputStream(encoded), mode);
		in.resetDecoder();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[10_000];
		int n;
		while ((n = in.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	void decodesRawAndFramedSnappy() throws IOException {
		byte[] data = data();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (OutputStream out = new SnappyCompressorOutputStream(raw, data.length)) {
			out.write(data);
		}
		assertArrayEquals(data, decode(raw.toByteArray(), 0));

		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		try (OutputStream out = new FramedSnappyCompressorOutputStream(framed)) {
			out.write(data);
		}
		assertArrayEquals(data, decode(framed.toByteArray(), 1));
	}

	@Test
	void framedChunkWithAWrongChecksumFails() throws IOException {
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		try (OutputStream out = new FramedSnappyCompressorOutputStream(framed)) {
			out.write(data(), 0, 1000);
		}
		byte[] bad = framed.toByteArray();
		bad[14] ^= 1; // first chunk's CRC, after the identifier and the chunk header
		assertThrows(ProtocolException.class, () -> decode(bad, 1));
	}
}
