package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CipherUtilTest {

	private static byte[] hex(String s) {
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return out;
	}

	private static String hex(byte[] data, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(String.format("%02x", data[i]));
		return sb.toString();
	}

	@Test
	void tls12PrfMatchesTheSha256TestVector() throws Exception {
		byte[] label = "test label".getBytes(StandardCharsets.US_ASCII);
		byte[] seed = hex("a0ba9f936cda311827a6f796ffd5198c");
		byte[] joined = new byte[label.length + seed.length];
		System.arraycopy(label, 0, joined, 0, label.length);
		System.arraycopy(seed, 0, joined, label.length, seed.length);

		byte[] out = CipherUtil.computeSha256(hex("9bbe436ba940f017b17652849a71db35"), joined, 100);
		assertEquals(100, out.length);
		assertEquals("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a", hex(out, 32));
	}

	@Test
	void dsaSignatureVerifiesOnlyOverTheSignedData() throws Exception {
		AbstractKeyParameters generator = CryptoUtils.getKeyGenerator("DSA");
		CryptoUtils.initKeyGenerator(generator, 1024);
		DsaKey key = (DsaKey)CryptoUtils.generateKey(generator, true);
		byte[] data = "server key exchange".getBytes(StandardCharsets.US_ASCII);

		byte[] signature = CryptoUtils.signDsa(key, data, "SHA1");
		assertTrue(CryptoUtils.verifyDsaSignature(key, signature, data, "MD5SHA1"));
		data[0] ^= 1;
		assertFalse(CryptoUtils.verifyDsaSignature(key, signature, data, "SHA1"));
	}

	@Test
	void ecdsaSignatureVerifiesOnlyOverTheSignedData() throws Exception {
		AbstractKeyParameters generator = CryptoUtils.getKeyGenerator("ECDSA");
		CryptoUtils.initKeyGenerator(generator, 384);
		AsymmetricKey key = (AsymmetricKey)CryptoUtils.generateKey(generator, true);
		byte[] data = "server key exchange".getBytes(StandardCharsets.US_ASCII);

		byte[] signature = CryptoUtils.signEc(key, data, "SHA256", false, null, 0, true);
		assertTrue(CryptoUtils.verifyEcSignature(key, signature, data, "SHA256"));
		assertFalse(CryptoUtils.verifyEcSignature(key, signature, data, "SHA384"));
	}

	@Test
	void keyGeneratorRefusesAnRsaSizeOutsideItsRange() {
		assertThrows(CryptoException.class, () -> CryptoUtils.initKeyGenerator(CryptoUtils.getKeyGenerator("RSA"), 256));
	}
}
