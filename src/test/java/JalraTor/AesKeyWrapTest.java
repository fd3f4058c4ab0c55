package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class AesKeyWrapTest {

	private static byte[] hex(String s) {
		byte[] b = new BigInteger("1" + s, 16).toByteArray();
		byte[] out = new byte[s.length() / 2];
		System.arraycopy(b, b.length - out.length, out, 0, out.length);
		return out;
	}

	@Test
	void wrapsAndUnwrapsTheRfc3394Vector() throws Exception {
		byte[] kek = hex("000102030405060708090A0B0C0D0E0F");
		byte[] key = hex("00112233445566778899AABBCCDDEEFF");
		byte[] wrapped = hex("1FA68B0A8112B447AEF34BD8FB5A7B829D3E862371D2CFE5");
		AesKeyWrap wrap = new AesKeyWrap();
		assertArrayEquals(wrapped, wrap.wrap(kek, key, 0, key.length));
		assertArrayEquals(key, wrap.unwrap(kek, wrapped, 0, wrapped.length));
	}

	@Test
	void refusesInputThatIsNotWholeBlocks() {
		assertThrows(CryptoException.class, () -> new AesKeyWrap().wrap(new byte[16], new byte[12], 0, 12));
	}
}
