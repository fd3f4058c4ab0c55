package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ChaCha20EngineTest {

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	@Test
	void headerProtectionMaskMatchesRfc9001() throws Exception {
		// RFC 9001, A.5: the sample's first 4 bytes are the little-endian counter, the rest the nonce.
		byte[] hp = hex("25a282b9e82f06f21f488917a4fc8f1b73573685608597d0efcb076b0ab7a7a4");
		byte[] sample = hex("5e5cd55c41f69080575d7999c25a5bfb");
		long counter = ByteUtil.readLong(sample, 0, 4, true);
		ChaCha20Engine engine = new ChaCha20Engine();
		for (int i = 0; i < 2; i++) {
			engine.init(hp, Arrays.copyOfRange(sample, 4, 16), counter);
			assertArrayEquals(hex("aefefe7d03"), engine.transform(new byte[5], 0, 5));
		}
		assertThrows(CryptoException.class, () -> new ChaCha20Engine().transform(new byte[5], 0, 5));
	}
}
