package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.tukaani.xz.FinishableWrapperOutputStream;
import org.tukaani.xz.X86Options;

/** The x86 branch filter (coder id 0x03030103) that 7z entries of binary files pass through. */
class DecompressionStreamTest {

	private static final long BCJ_X86 = 50528515L;

	private static class Source implements InputStreamSource {
		private final ByteArrayInputStream in;

		Source(byte[] data) {
			in = new ByteArrayInputStream(data);
		}

		public int read(byte[] buffer, int offset, int count) {
			return in.read(buffer, offset, count);
		}

		public long getPosition() {
			return 0;
		}

		public long getLength() {
			return 0;
		}

		public InputStream getInputStream() {
			return in;
		}

		public void close() {
		}
	}

	private static class Sink implements ByteSink6 {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		public void write(byte[] data, int offset, int length) {
			out.write(data, offset, length);
		}

		public long getPosition() {
			return out.size();
		}

		public void setPosition(long position) {
		}

		public OutputStream getStream() {
			return out;
		}

		public int getMode() {
			return 0;
		}

		public long size() {
			return out.size();
		}

		public void flush() {
		}
	}

	/** Machine-code-like bytes: many E8/E9 opcodes with 0x00/0xFF topped operands, over 128 KiB. */
	private static byte[] code() {
		Random random = new Random(7);
		byte[] data = new byte[300_000];
		random.nextBytes(data);
		for (int i = 0; i + 5 <= data.length; i += 3 + random.nextInt(12)) {
			data[i] = (byte) (random.nextBoolean() ? 0xE8 : 0xE9);
			data[i + 4] = (byte) (random.nextBoolean() ? 0x00 : 0xFF);
		}
		return data;
	}

	private static byte[] run(boolean encode, byte[] input) {
		DecompressionStream coder = new DecompressionStream(encode, BCJ_X86);
		Sink sink = new Sink();
		coder.setInProperty(0, new Source(input));
		coder.setOutProperty(0, sink);
		coder.code();
		return sink.out.toByteArray();
	}

	private static byte[] xzEncode(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (OutputStream filter = new X86Options().getOutputStream(new FinishableWrapperOutputStream(out))) {
			filter.write(data);
		}
		return out.toByteArray();
	}

	@Test
	void encodesAndDecodesLikeTheXzFilter() throws IOException {
		byte[] data = code();
		byte[] reference = xzEncode(data);
		assertArrayEquals(reference, run(true, data));
		assertArrayEquals(data, run(false, reference));
	}
}
