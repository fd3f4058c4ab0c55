package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.jupiter.api.Test;

class Cast5CipherTest {

	private static final byte[] IV = "8 byte I".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] PLAIN = "four blocks of CAST5 plain text!".getBytes(StandardCharsets.US_ASCII);

	private static byte[] bouncyCastle(BlockCipher cipher, byte[] key) {
		cipher.init(true, new ParametersWithIV(new KeyParameter(key), IV));
		byte[] out = new byte[PLAIN.length];
		for (int i = 0; i < PLAIN.length; i += 8)
			cipher.processBlock(PLAIN, i, out, i);
		return out;
	}

	/**
	 * KeyedBlockStream on BlockCipherCore decrypts what Bouncy Castle's CAST5 encrypts: CBC runs
	 * the cipher backward with 16 rounds (16-byte key), CFB forward with 12 rounds (10-byte key).
	 */
	@Test
	void decryptsBouncyCastleCbcAndCfb() throws Exception {
		byte[] key = "sixteen byte key".getBytes(StandardCharsets.US_ASCII);
		Cast5Cipher cast5 = new Cast5Cipher();
		byte[] cipher = bouncyCastle(CBCBlockCipher.newInstance(new CAST5Engine()), key);
		assertArrayEquals(PLAIN, cast5.createDecryptor(key, IV).transform(cipher, 0, cipher.length));

		byte[] shortKey = "ten bytes!".getBytes(StandardCharsets.US_ASCII);
		cast5.setMode(4);
		cipher = bouncyCastle(CFBBlockCipher.newInstance(new CAST5Engine(), 64), shortKey);
		assertArrayEquals(PLAIN, cast5.createDecryptor(shortKey, IV).transform(cipher, 0, cipher.length));
	}
}
