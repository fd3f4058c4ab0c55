package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AesSchemeTest {

	@Test
	void aes256SchemeEncryptsToBase64AndBack() throws Exception {
		Aes256Scheme scheme = Aes256Scheme.fromKeyMaterial("a secret of some length");
		String sealed = scheme.encrypt("héllo, world");
		assertNotEquals("", sealed);
		assertEquals(16, StringUtils3.decodeBase64(sealed).length);
		assertEquals("héllo, world", Aes256Scheme.fromKeyMaterial("a secret of some length").decrypt(sealed));
	}

	@Test
	void aesGcmCipherWrapsAFreshKeyAndDecryptsWithTheMasterKey() throws Exception {
		byte[] master = new byte[32];
		Arrays.fill(master, (byte)9);
		byte[] data = "forty-one bytes of data to be encrypted!!".getBytes("US-ASCII");
		AesGcmCipher cipher = new AesGcmCipher();
		byte[] sealed = cipher.encrypt(master, data);
		assertEquals(16 + 32 + data.length, sealed.length);
		assertArrayEquals(data, cipher.decrypt(master, sealed));
		byte[] other = master.clone();
		other[0] ^= 1;
		assertNotEquals(Arrays.toString(data), Arrays.toString(cipher.decrypt(other, sealed)));
	}
}
