package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ByteTransformTest {

	private static byte[] hex(String s) {
		byte[] b = new BigInteger("01" + s, 16).toByteArray();
		byte[] out = new byte[s.length() / 2];
		System.arraycopy(b, b.length - out.length, out, 0, out.length);
		return out;
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void sha3OverBlocksEqualsOneShot() throws Exception {
		byte[] expected = hex("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532");
		ByteTransform sha3 = new BufferSettings();
		assertArrayEquals(expected, sha3.computeHash(ascii("abc")));

		byte[] copy = new byte[2];
		assertEquals(2, sha3.transformBlock(ascii("ab"), 0, 2, copy, 0));
		assertArrayEquals(ascii("ab"), copy);
		sha3.transformFinalBlock(ascii("c"), 0, 1);
		assertArrayEquals(expected, sha3.getOutput());
	}

	@Test
	void hmacTakesItsKeyAndRekeys() throws Exception {
		// RFC 4231, test case 2
		byte[] expected = hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843");
		Sha256Digest mac = new Sha256Digest(ascii("Jefe"));
		assertEquals(256, mac.size);
		assertArrayEquals(expected, mac.computeHash(ascii("what do ya want for nothing?")));

		mac.setContent(ascii("other"));
		mac.setContent(ascii("Jefe"));
		assertArrayEquals(expected, mac.computeHash(ascii("what do ya want for nothing?")));
	}
}
