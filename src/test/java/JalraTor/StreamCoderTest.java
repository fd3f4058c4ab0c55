package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

class StreamCoderTest {

	@Test
	void rawLzmaDecodesWithItsPropertiesAndShortPropertiesAreRefused() throws Exception {
		byte[] data = "7z stores LZMA data raw, with its properties kept apart. 7z stores LZMA data raw."
				.getBytes(StandardCharsets.US_ASCII);
		LZMA2Options options = new LZMA2Options();
		options.setDictSize(1 << 16);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (LZMAOutputStream encoder = new LZMAOutputStream(packed, options, false)) {
			encoder.write(data);
		}
		int dictionary = options.getDictSize();
		byte[] properties = { (byte)((options.getPb() * 5 + options.getLp()) * 9 + options.getLc()),
				(byte)dictionary, (byte)(dictionary >> 8), (byte)(dictionary >> 16), (byte)(dictionary >> 24) };

		StreamCoder coder = new StreamCoder();
		coder.setProperties(properties);
		ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
		coder.code(new ByteArrayInputStream(packed.toByteArray()), unpacked, data.length);
		assertArrayEquals(data, unpacked.toByteArray());

		assertThrows(ProtocolException.class, () -> coder.setProperties(new byte[] {0x5D}));
	}
}
