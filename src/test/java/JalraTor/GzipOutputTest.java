package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;
import org.junit.jupiter.api.Test;

/** The gzip writer, read back with Commons Compress: body, trailer and the optional header fields. */
class GzipOutputTest {

	@Test
	void headerFieldsBodyAndTrailerReadBackWithCommonsCompress() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 2000; i++) {
			text.append("line ").append(i).append('\n');
		}
		byte[] body = text.toString().getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GzipOutput gzip = new GzipOutput(out);
		gzip.setFileName("report.txt");
		gzip.setComment("nightly");
		gzip.setModifiedMillis(1_700_000_000_000L);
		gzip.write(body, 0, 3000);
		gzip.write(body, 3000, body.length - 3000);
		gzip.close();

		byte[] gz = out.toByteArray();
		assertEquals(1_700_000_000, ByteBuffer.wrap(gz, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), "MTIME in seconds");
		try (GzipCompressorInputStream in = new GzipCompressorInputStream(new ByteArrayInputStream(gz))) {
			assertArrayEquals(body, in.readAllBytes());
			GzipParameters meta = in.getMetaData();
			assertEquals("report.txt", meta.getFilename());
			assertEquals("nightly", meta.getComment());
		}
	}
}
