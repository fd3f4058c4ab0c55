package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class DesDecryptorTest {

	private static final byte[] KEY = "k3y!8byt".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV = { 1, 2, 3, 4, 5, 6, 7, 8 };

	private static byte[] jce(String transformation, byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance(transformation);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"), new IvParameterSpec(IV));
		return c.doFinal(plain);
	}

	/** CBC decrypts with the decrypting key order, and PKCS #7 padding comes off. */
	@Test
	void cbcDecryptsWhatTheJdkEncrypts() throws Exception {
		byte[] plain = "sixteen byte msg plus".getBytes(StandardCharsets.US_ASCII);
		byte[] cipher = jce("DES/CBC/PKCS5Padding", plain);
		assertArrayEquals(plain, new DesDecryptor(KEY, IV, 1, 2, 64).transform(cipher, 0, cipher.length));
	}

	/** CFB runs the block function forward, with the round keys reversed. */
	@Test
	void cfbDecryptsWhatTheJdkEncrypts() throws Exception {
		byte[] plain = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		byte[] cipher = jce("DES/CFB/NoPadding", plain);
		assertArrayEquals(plain, new DesDecryptor(KEY, IV, 4, 1, 64).transform(cipher, 0, cipher.length));
	}
}
