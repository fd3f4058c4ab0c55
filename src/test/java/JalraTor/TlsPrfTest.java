package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TlsPrfTest {

	@Test
	void matchesTheTls10TestVector() throws Exception {
		byte[] secret = new byte[48];
		Arrays.fill(secret, (byte)0xab);
		byte[] label = "PRF Testvector".getBytes(StandardCharsets.US_ASCII);
		byte[] seed = new byte[label.length + 64];
		System.arraycopy(label, 0, seed, 0, label.length);
		Arrays.fill(seed, label.length, seed.length, (byte)0xcd);

		byte[] out = TlsPrf.compute(secret, seed, 104);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 32; i++)
			hex.append(String.format("%02x", out[i]));
		assertEquals(104, out.length);
		assertEquals("d3d4d1e349b5d515044666d51de32bab258cb521b6b053463e354832fd976754", hex.toString());
	}
}
