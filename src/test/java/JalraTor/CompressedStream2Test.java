package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

class CompressedStream2Test {

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static byte[] text() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 2000; i++)
			sb.append("row ").append(i % 17).append(';');
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void gzipOutputInPiecesReadsBackWithItsTrailer() throws Exception {
		byte[] input = text();
		CompressedStream2 stream = new CompressedStream2();
		stream.setFormatName("GZIP");
		stream.setInput(input, 0, 5000);
		stream.setInput(input, 5000, input.length - 5000);
		stream.finish();
		byte[] compressed = stream.getOutputBuffer();
		assertArrayEquals(input, readAll(new GZIPInputStream(new ByteArrayInputStream(compressed))));
	}

	@Test
	void syncFlushDeliversEachPieceToTheListenerAsZlib() throws Exception {
		byte[] input = text();
		ByteArrayOutputStream delivered = new ByteArrayOutputStream();
		CompressedStream2 stream = new CompressedStream2(new BlobWriter() {
			public void writeFirst(byte[] data) { delivered.write(data, 0, data.length); }
			public void writeSecond(byte[] data) { }
			public void writeCodeText(int code, String text) { }
		});
		stream.setNoWrap(false);
		stream.setSyncFlush(true);
		stream.setInput(input, 0, input.length);
		byte[] flushed = delivered.toByteArray();
		byte[] partial = readAll(new InflaterInputStream(new ByteArrayInputStream(flushed)) {
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				try {
					return super.read(b, off, len);
				}
				catch (java.io.EOFException e) {
					return -1;
				}
			}
		});
		assertArrayEquals(input, partial);
	}

	@Test
	void wrappedStreamsRoundTripAndBadLevelIsRefused() throws Exception {
		byte[] input = text();
		CompressedStream2 stream = new CompressedStream2();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		java.io.OutputStream compressing = stream.wrapOutput(out);
		compressing.write(input);
		compressing.close();
		assertArrayEquals(input, readAll(stream.wrapInput(new ByteArrayInputStream(out.toByteArray()))));
		assertThrows(ChannelException.class, () -> stream.setLevel(10));
	}
}
