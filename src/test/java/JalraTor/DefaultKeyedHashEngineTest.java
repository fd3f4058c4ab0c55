package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DefaultKeyedHashEngineTest {

	@Test
	void macOverBlocksThenStartsOver() throws Exception {
		// RFC 4231, test case 2
		byte[] expected = new BigInteger("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", 16).toByteArray();
		byte[] data = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);
		DefaultKeyedHashEngine engine = new DefaultKeyedHashEngine();
		engine.init("HmacSHA256", "Jefe".getBytes(StandardCharsets.US_ASCII));
		engine.update(data, 0, 10, false);
		assertEquals(0, engine.getMac().length);
		engine.update(data, 10, data.length - 10, true);
		assertArrayEquals(expected, engine.getMac());

		engine.reset();
		engine.update(data, 0, data.length, true);
		assertArrayEquals(expected, engine.getMac());
	}

	@Test
	void ripemd160MacComesFromBouncyCastle() throws Exception {
		// RFC 2286, test case 2
		byte[] expected = java.util.HexFormat.of().parseHex("dda6c0213a485a9e24f4742064a7f033b43c4069");
		DefaultKeyedHashEngine engine = new DefaultKeyedHashEngine();
		engine.init("HmacRIPEMD160", "Jefe".getBytes(StandardCharsets.US_ASCII));
		byte[] data = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);
		engine.update(data, 0, data.length, true);
		assertArrayEquals(expected, engine.getMac());
	}

	@Test
	void sha512MacHashesAKeyLongerThanItsBlock() throws Exception {
		// RFC 4231, test case 6: a 131-byte key against SHA-512's 128-byte block
		byte[] key = new byte[131];
		java.util.Arrays.fill(key, (byte) 0xaa);
		byte[] data = "Test Using Larger Than Block-Size Key - Hash Key First".getBytes(StandardCharsets.US_ASCII);
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA512");
		mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA512"));
		DefaultKeyedHashEngine engine = new DefaultKeyedHashEngine();
		engine.init("HmacSHA512", key);
		engine.update(data, 0, data.length, true);
		assertArrayEquals(mac.doFinal(data), engine.getMac());
	}

	@Test
	void unknownAlgorithmIsRefused() {
		assertThrows(CryptoException.class, () -> new DefaultKeyedHashEngine().init("HmacSHA3", new byte[4]));
	}
}
