package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

class EncodingOutputStreamTest {

	private static byte[] inflateRaw(byte[] data, int expected) throws Exception {
		Inflater inflater = new Inflater(true);
		inflater.setInput(data);
		byte[] out = new byte[expected + 16];
		int n = inflater.inflate(out);
		inflater.end();
		return Arrays.copyOf(out, n);
	}

	private static byte[] sample() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 500; i++) {
			text.append("line ").append(i).append(": the same words again\n");
		}
		return text.toString().getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void closedStreamIsRawDeflateOfAllInput() throws Exception {
		byte[] input = sample();
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		EncodingOutputStream out = new EncodingOutputStream(target);
		out.setLevel(9);
		out.write(input, 0, 7000);
		out.write(input, 7000, input.length - 7000);
		out.close();
		assertArrayEquals(input, inflateRaw(target.toByteArray(), input.length));
	}

	@Test
	void flushHandsOutEverythingWrittenSoFar() throws Exception {
		byte[] input = sample();
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		EncodingOutputStream out = new EncodingOutputStream(target);
		out.write(input, 0, 3000);
		out.flush();
		assertArrayEquals(Arrays.copyOf(input, 3000), inflateRaw(target.toByteArray(), 3000));
	}

	@Test
	void disabledSinkKeepsOutputFromTheStream() throws Exception {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		EncodingOutputStream out = new EncodingOutputStream(target);
		out.setSinkEnabled(false);
		out.write(sample());
		out.close();
		assertArrayEquals(new byte[0], target.toByteArray());
		assertThrows(IOException.class, () -> out.write(1));
	}
}
