package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class ChaCha20TransformTest {

	@Test
	void keyStreamMatchesTheJdkChaCha20() throws Exception {
		Random random = new Random(7);
		byte[] key = new byte[32];
		byte[] nonce = new byte[12];
		byte[] data = new byte[128];
		random.nextBytes(key);
		random.nextBytes(nonce);
		random.nextBytes(data);

		Cipher jdk = Cipher.getInstance("ChaCha20");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(nonce, 1));
		byte[] expected = jdk.doFinal(data);

		ChaCha20Transform cipher = new ChaCha20Transform(key, nonce, 2, 1, 1);
		assertArrayEquals(expected, cipher.transform(data, 0, data.length));
	}

	@Test
	void refusesKeysAndIvsOfOtherSizes() {
		assertThrows(CryptoException.class, () -> new ChaCha20Transform(new byte[16], new byte[12], 2, 1, 0));
		assertThrows(CryptoException.class, () -> new ChaCha20Transform(new byte[32], new byte[16], 2, 1, 0));
	}
}
