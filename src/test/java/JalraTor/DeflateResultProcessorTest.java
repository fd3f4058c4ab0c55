package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DeflateResultProcessorTest {

	private static InputStreamSource source(byte[] data) {
		InputStream stream = new ByteArrayInputStream(data);
		return new InputStreamSource() {
			public int read(byte[] buffer, int offset, int count) throws java.io.IOException {
				return stream.read(buffer, offset, count);
			}

			public long getPosition() {
				return 0;
			}

			public long getLength() {
				return data.length;
			}

			public InputStream getInputStream() {
				return stream;
			}

			public void close() {
			}
		};
	}

	private static ByteSink6 sink(ByteArrayOutputStream stream) {
		return new ByteSink6() {
			public void write(byte[] data, int offset, int count) {
				stream.write(data, offset, count);
			}

			public long getPosition() {
				return stream.size();
			}

			public void setPosition(long position) {
			}

			public OutputStream getStream() {
				return stream;
			}

			public int getMode() {
				return 0;
			}

			public long size() {
				return stream.size();
			}

			public void flush() {
			}
		};
	}

	@Test
	void lzma2OutputDecodesWithTheDictionaryCodeItReports() {
		byte[] data = "LZMA2 keeps its dictionary size in one property byte. ".repeat(200).getBytes(StandardCharsets.US_ASCII);
		DeflateResultProcessor encoder = new DeflateResultProcessor();
		encoder.setLevel(1);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		encoder.setInProperty(0, source(data));
		encoder.setOutProperty(0, sink(packed));
		encoder.code();
		assertArrayEquals(new byte[] {12}, encoder.getProperties());

		Lzma2Decompressor decoder = new Lzma2Decompressor();
		decoder.setProperties(encoder.getProperties());
		ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
		decoder.setInProperty(0, source(packed.toByteArray()));
		decoder.setOutProperty(0, sink(unpacked));
		decoder.code();
		assertEquals(data.length, unpacked.size());
		assertArrayEquals(data, unpacked.toByteArray());
	}
}
