package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.tukaani.xz.LZMAInputStream;

class LzmaEncoderTest {

	/** The five property bytes name the dictionary that the raw stream decodes with. */
	@Test
	void rawStreamDecodesWithItsProperties() throws Exception {
		byte[] data = new String(new char[2000]).replace("\0", "abc ").getBytes(StandardCharsets.US_ASCII);
		LzmaEncoder encoder = new LzmaEncoder();
		encoder.setDictionarySize(1 << 20);
		encoder.setNumFastBytes(64);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		encoder.code(new ByteArrayInputStream(data), packed, data.length, -1, null);
		ByteArrayOutputStream props = new ByteArrayOutputStream();
		encoder.writeCoderProperties(props);

		byte[] p = props.toByteArray();
		int dictionarySize = (p[1] & 255) | (p[2] & 255) << 8 | (p[3] & 255) << 16 | (p[4] & 255) << 24;
		assertEquals(1 << 20, dictionarySize);
		LZMAInputStream in = new LZMAInputStream(new ByteArrayInputStream(packed.toByteArray()), data.length, p[0], dictionarySize);
		assertArrayEquals(data, in.readAllBytes());
	}
}
