package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.jupiter.api.Test;

class TwofishCipherTest {

	/** CBC encrypts as Bouncy Castle's Twofish does, and BlockCipherMode3 on CipherCore decrypts it back. */
	@Test
	void cbcRoundTripMatchesBouncyCastle() throws Exception {
		byte[] key = "a 256-bit key for the round trip".getBytes(StandardCharsets.US_ASCII);
		byte[] iv = "sixteen byte iv!".getBytes(StandardCharsets.US_ASCII);
		byte[] plain = "two blocks of plain text, 32 by.".getBytes(StandardCharsets.US_ASCII);

		CBCBlockCipher bc = (CBCBlockCipher) CBCBlockCipher.newInstance(new TwofishEngine());
		bc.init(true, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] expected = new byte[plain.length];
		for (int i = 0; i < plain.length; i += 16)
			bc.processBlock(plain, i, expected, i);

		TwofishCipher twofish = new TwofishCipher();
		byte[] cipher = twofish.createEncryptor(key, iv).transform(plain, 0, plain.length);
		assertArrayEquals(expected, cipher);
		assertArrayEquals(plain, twofish.createDecryptor(key, iv).transform(cipher, 0, cipher.length));
	}
}
