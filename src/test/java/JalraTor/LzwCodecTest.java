package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.jupiter.api.Test;

class LzwCodecTest {

	private static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LzwCodec.compress(new ByteArrayInputStream(data), out, null, data.length);
		return out.toByteArray();
	}

	private static byte[] decompress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LzwCodec.decompress(new ByteArrayInputStream(data), out, null, data.length);
		return out.toByteArray();
	}

	@Test
	void codesArePackedLowBitFirstAfterTheHeader() throws Exception {
		// 'a' (97) then the new code 257 for "aa", 9 bits each.
		assertArrayEquals(new byte[] { 0x1F, (byte) 0x9D, (byte) 0x90, 0x61, 0x02, 0x02 },
				compress("aaa".getBytes("US-ASCII")));
	}

	@Test
	void widthGrowthAndFullTableSurviveTheRoundTrip() throws Exception {
		byte[] data = new byte[400000];
		Random random = new Random(7);
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i % 3000 < 1500 ? 'a' + random.nextInt(4) : random.nextInt(256));
		}
		assertArrayEquals(data, decompress(compress(data)));
	}

	@Test
	void otherHeaderIsRefused() {
		assertThrows(IOException.class, () -> decompress(new byte[] { 0x1F, (byte) 0x8B, 8, 0 }));
	}
}
