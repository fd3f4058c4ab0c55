package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BlockCipherModeTest {

	private static final byte KEY = 0x5A;

	/** A four-byte block function that is its own inverse, so the modes can be checked by hand. */
	static class XorMode extends BlockCipherMode {
		XorMode(byte[] iv, int mode, int padding) {
			super(iv, 4, 4, mode, padding, 32);
		}

		@Override
		protected void cipherBlock() {
			for (int i = 0; i < block.length; i++)
				block[i] ^= KEY;
		}
	}

	private static byte[] cbcEncrypt(byte[] iv, byte[] plain) {
		byte[] out = new byte[plain.length];
		byte[] prev = iv.clone();
		for (int b = 0; b < plain.length; b += 4) {
			for (int i = 0; i < 4; i++) {
				out[b + i] = (byte)((plain[b + i] ^ prev[i]) ^ KEY);
				prev[i] = out[b + i];
			}
		}
		return out;
	}

	@Test
	void cbcDecryptChainsAcrossCallsAndStripsPkcs7() throws Exception {
		byte[] iv = { 1, 2, 3, 4 };
		byte[] cipher = cbcEncrypt(iv, "abcdef\2\2".getBytes(StandardCharsets.US_ASCII));
		XorMode mode = new XorMode(iv, 1, 2);

		byte[] first = new byte[4];
		assertEquals(4, mode.processBlock(cipher, 0, 4, first, 0));
		assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), first);
		assertArrayEquals("ef".getBytes(StandardCharsets.US_ASCII), mode.transform(cipher, 4, 4));
	}

	@Test
	void paddingLongerThanTheDataIsRefused() {
		byte[] iv = { 0, 0, 0, 0 };
		byte[] cipher = cbcEncrypt(iv, new byte[] { 'a', 'b', 'c', 9 });
		assertThrows(CryptoException.class, () -> new XorMode(iv, 1, 2).transform(cipher, 0, 4));
	}

	@Test
	void counterModeStepsTheCounterAndTakesAPartialBlock() throws Exception {
		byte[] counter = { 0, 0, 0, (byte)0xFF };
		byte[] plain = "secret".getBytes(StandardCharsets.US_ASCII);
		byte[] expected = new byte[6];
		byte[][] streams = { { KEY, KEY, KEY, (byte)(0xFF ^ KEY) }, { KEY, KEY, (byte)(1 ^ KEY), KEY } };
		for (int i = 0; i < 6; i++)
			expected[i] = (byte)(plain[i] ^ streams[i / 4][i % 4]);

		assertArrayEquals(expected, new XorMode(counter, 6, 1).transform(plain, 0, 6));
	}

	@Test
	void reusableTransformStartsOverAfterItsFinalBlock() throws Exception {
		byte[] iv = { 1, 2, 3, 4 };
		byte[] data = "abcdefgh".getBytes(StandardCharsets.US_ASCII);

		XorMode reusable = new XorMode(iv, 1, 1);
		reusable.canReuseTransform = true;
		byte[] first = reusable.transform(data, 0, data.length);
		assertArrayEquals(first, reusable.transform(data, 0, data.length));

		XorMode once = new XorMode(iv, 1, 1);
		assertArrayEquals(first, once.transform(data, 0, data.length));
		byte[] chained = once.transform(data, 0, data.length);
		assertEquals(false, java.util.Arrays.equals(first, chained));
	}
}
