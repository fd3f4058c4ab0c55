package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class BlockCipher5Test {

	@Test
	void blocksMatchTheJdkAesForEveryKeyLength() throws Exception {
		for (int length : new int[] { 16, 24, 32 }) {
			byte[] key = new byte[length];
			for (int i = 0; i < length; i++)
				key[i] = (byte)(i * 7 + 1);
			byte[] plain = "sixteen byte blk".getBytes("US-ASCII");
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] expected = aes.doFinal(plain);

			int[] enc = new int[64];
			int[] dec = new int[64];
			int rounds = BlockCipher5.expandKey(key, 0, length, enc, dec);
			assertEquals(length / 4 + 6, rounds);
			byte[] block = plain.clone();
			BlockCipher5.encryptBlock(block, enc, rounds);
			assertArrayEquals(expected, block);
			BlockCipher5.decryptBlock(block, dec, rounds);
			assertArrayEquals(plain, block);
		}
	}

	@Test
	void otherKeyLengthsAreRefused() {
		assertThrows(ProtocolException.class, () -> BlockCipher5.expandKey(new byte[20], 0, 20, new int[64], new int[64]));
	}
}
