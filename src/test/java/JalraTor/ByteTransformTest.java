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
		ByteTransform sha3 = new Sha3Digest256();
		assertArrayEquals(expected, sha3.computeHash(ascii("abc")));

		byte[] copy = new byte[2];
		assertEquals(2, sha3.transformBlock(ascii("ab"), 0, 2, copy, 0));
		assertArrayEquals(ascii("ab"), copy);
		sha3.transformFinalBlock(ascii("c"), 0, 1);
		assertArrayEquals(expected, sha3.getOutput());
	}

	@Test
	void sha3TakesInputAtItsOffsetAndPadsTheLastByteOfABlock() throws Exception {
		// 1 + 406 bytes: a top-up, a whole block and a tail read at an offset; 407 % 136 leaves
		// one byte of the block for the pad
		byte[] data = new byte[410];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		java.security.MessageDigest jdk = java.security.MessageDigest.getInstance("SHA3-256");
		jdk.update(data, 0, 1);
		jdk.update(data, 3, 406);
		ByteTransform sha3 = new Sha3Digest256();
		sha3.transformBlock(data, 0, 1, null, 0);
		assertArrayEquals(jdk.digest(), sha3.finishTransform(data, 3, 406));
	}

	@Test
	void sha384PadsAcrossABlock() throws Exception {
		Sha384Digest sha = new Sha384Digest();
		assertArrayEquals(hex("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7"),
				sha.computeHash(ascii("abc")));
		// 112 bytes leave no room for the length in the first block
		assertArrayEquals(hex("09330c33f71147e83d192fc782cd1b4753111b173b3b05d22fa08086e3b0f712fcc7c71a557e2db966c3e9fa91746039"),
				sha.computeHash(ascii("abcdefghbcdefghicdefghijdefghijkefghijklfghijklmghijklmnhijklmnoijklmnopjklmnopqklmnopqrlmnopqrsmnopqrstnopqrstu")));
	}

	@Test
	void sha512CloneGoesOnFromTheSameState() throws Exception {
		Sha512Hash sha = new Sha512Hash();
		sha.transformBlock(ascii("ab"), 0, 2, null, 0);
		ByteTransform copy = (ByteTransform)sha.clone();
		copy.transformFinalBlock(ascii("c"), 0, 1);
		assertArrayEquals(hex("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"),
				copy.getOutput());
	}

	@Test
	void hmacTakesItsKeyAndRekeys() throws Exception {
		// RFC 4231, test case 2
		byte[] expected = hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843");
		Sha256Hmac mac = new Sha256Hmac(ascii("Jefe"));
		assertEquals(256, mac.size);
		assertArrayEquals(expected, mac.computeHash(ascii("what do ya want for nothing?")));

		mac.setContent(ascii("other"));
		mac.setContent(ascii("Jefe"));
		assertArrayEquals(expected, mac.computeHash(ascii("what do ya want for nothing?")));
	}

	@Test
	void bouncyCastleDigestsAndTheirClones() throws Exception {
		assertArrayEquals(hex("ba80a53f981c4d0d6a2797b69f12f6e94c212f14685ac4b74b12bb6fdbffa2d17d87c5392aab792dc252d5de4533cc9518d38aa8dbf1925ab92386edd4009923"),
				new Blake2bHash().computeHash(ascii("abc")));

		Ripemd160Hash ripemd = new Ripemd160Hash();
		ripemd.transformBlock(ascii("ab"), 0, 2, null, 0);
		ByteTransform copy = (ByteTransform)ripemd.clone();
		ripemd.transformFinalBlock(ascii("x"), 0, 1);
		copy.transformFinalBlock(ascii("c"), 0, 1);
		assertArrayEquals(hex("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc"), copy.getOutput());
	}
}
