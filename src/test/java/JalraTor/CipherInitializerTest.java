package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CipherInitializerTest {

	private static byte[] bytes(int length, int seed) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte)(i * seed + 3);
		return b;
	}

	@Test
	void aesCbcMatchesTheJdkAndDecryptsBack() throws Exception {
		byte[] key = bytes(32, 5);
		byte[] iv = bytes(16, 11);
		byte[] plain = bytes(48, 13);
		Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

		CipherInitializer enc = new CipherInitializer();
		enc.initialize("AES", key, iv, true, 0, 0, "");
		byte[] sealed = enc.encrypt(plain, 0, plain.length, true);
		assertArrayEquals(jdk.doFinal(plain), sealed);

		CipherInitializer dec = new CipherInitializer();
		dec.initialize("aes", key, iv, false, 0, 0, "");
		assertArrayEquals(plain, dec.decrypt(sealed, 0, sealed.length, true));
	}

	@Test
	void chaCha20Poly1305MatchesTheJdkAndRefusesABadTag() throws Exception {
		byte[] key = bytes(32, 7);
		byte[] nonce = bytes(12, 3);
		byte[] plain = bytes(70, 17);
		Cipher jdk = Cipher.getInstance("ChaCha20-Poly1305");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
		byte[] expected = jdk.doFinal(plain);

		ChaCha20Poly1305Cipher engine = new ChaCha20Poly1305Cipher();
		BlockCipher3 enc = engine.createEncryptor(key, nonce);
		byte[] sealed = enc.transform(plain, 0, plain.length);
		byte[] tag = ((ByteBuffered)enc).getBytes();
		byte[] joined = new byte[sealed.length + tag.length];
		System.arraycopy(sealed, 0, joined, 0, sealed.length);
		System.arraycopy(tag, 0, joined, sealed.length, tag.length);
		assertArrayEquals(expected, joined);

		BlockCipher3 dec = engine.createEngineCoreAad(key, nonce, new byte[0], tag.clone());
		assertArrayEquals(plain, dec.transform(sealed, 0, sealed.length));

		tag[0] ^= 1;
		BlockCipher3 tampered = engine.createEngineCoreAad(key, nonce, new byte[0], tag);
		assertThrows(CryptoException.class, () -> tampered.transform(sealed, 0, sealed.length));
	}

	@Test
	void aesGcmWithoutAKeyDrawsOneTheJdkOpensWith() throws Exception {
		byte[] iv = bytes(12, 3);
		byte[] plain = bytes(40, 17);
		CipherProviderAlt enc = new CipherProviderAlt();
		enc.initialize("AES-GCM", new byte[0], iv, true, 0, 0, "");
		byte[] sealed = enc.encrypt(plain, 0, plain.length, true);
		byte[] tag = ((ByteBuffered)enc.cipher).getBytes();
		byte[] joined = new byte[sealed.length + tag.length];
		System.arraycopy(sealed, 0, joined, 0, sealed.length);
		System.arraycopy(tag, 0, joined, sealed.length, tag.length);

		Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(enc.engine.getKey(), "AES"), new GCMParameterSpec(96, iv));
		assertArrayEquals(plain, jdk.doFinal(joined));
	}

	@Test
	void chaCha20Poly1305OnThePlatformProviderMatchesTheJdkAndOpensBack() throws Exception {
		byte[] key = bytes(32, 7);
		byte[] nonce = bytes(12, 3);
		byte[] plain = bytes(70, 17);
		Cipher jdk = Cipher.getInstance("ChaCha20-Poly1305");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));

		CipherProviderAlt enc = new CipherProviderAlt();
		enc.initialize("ChaCha20-Poly1305", key, nonce, true, 0, 0, "");
		byte[] sealed = enc.encryptBlock(plain, 0, plain.length, true);
		assertArrayEquals(jdk.doFinal(plain), sealed);

		CipherProviderAlt dec = new CipherProviderAlt();
		dec.initialize("chacha20-poly1305", key, nonce, false, 0, 0, "");
		assertArrayEquals(plain, dec.decryptBlock(sealed, 0, sealed.length, true));
	}

	@Test
	void unknownAlgorithmIsRefused() {
		assertThrows(CryptoException.class, () -> new CipherInitializer().initialize("rot13", new byte[16], new byte[0], true, 0, 0, ""));
	}
}
