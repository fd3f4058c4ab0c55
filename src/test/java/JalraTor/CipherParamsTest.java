package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CipherParamsTest {

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	private static byte[] expand(int hash, String secret, String label, int length) {
		return CipherParams.expandLabel(hash, hex(secret), ByteUtil.toBytes(label), new byte[0], length, TlsConstants.HKDF_LABEL_PREFIX);
	}

	@Test
	void quicKeysExpandAsInRfc9001() {
		// A.1: client Initial keys.
		String client = "c00cf151ca5be075ed0ebfb5c80323c42d6b7db67881289af4008f1f6c357aea";
		assertArrayEquals(hex("1f369613dd76d5467730efcbe3b1a22d"), expand(3, client, "quic key", 16));
		assertArrayEquals(hex("fa044b2f42a3fd3b46fb255c"), expand(3, client, "quic iv", 12));
		assertArrayEquals(hex("9f50449e04a0e810283a1e9933adedd2"), expand(3, client, "quic hp", 16));
		// A.5: ChaCha20-Poly1305 keys and the key update secret.
		String secret = "9ac312a7f877468ebe69422748ad00a15443f18203a07d6060f688f30f21632b";
		assertArrayEquals(hex("c6d98ff3441c3fe1b2182094f69caa2ed4b716b65488960a7a984979fb23e1c8"), expand(3, secret, "quic key", 32));
		assertArrayEquals(hex("1223504755036d556342ee9361d253421a826c9ecdf3c7148684b36b714881f9"), expand(3, secret, "quic ku", 32));
		assertThrows(ProtocolException.class, () -> expand(9, secret, "quic key", 32));
	}

	@Test
	void chacha20Poly1305SealsAndOpensTheRfc9001ShortPacket() throws Exception {
		CipherParams suite = new CipherParams("TLS_CHACHA20_POLY1305_SHA256", 4867, 0, 3, "CHACHA20-POLY1305", 256, 1, 0, 772);
		suite.setGcm(false);
		suite.setKey(hex("c6d98ff3441c3fe1b2182094f69caa2ed4b716b65488960a7a984979fb23e1c8"), new byte[0]);
		byte[] nonce = hex("e0459b3474bdd0e46d417eb0");
		byte[] aad = hex("4200bff4");
		suite.initAead(nonce, aad, null);
		assertArrayEquals(hex("655e5cd55c41f69080575d7999c25a5bfb"), suite.process(new byte[] { 1 }));
		suite.initAead(nonce, aad, hex("5e5cd55c41f69080575d7999c25a5bfb"));
		assertArrayEquals(new byte[] { 1 }, suite.processWithTag(hex("65")));
		suite.initAead(nonce, aad, hex("5e5cd55c41f69080575d7999c25a5bfa"));
		assertThrows(Exception.class, () -> suite.processWithTag(hex("65")));
	}

	@Test
	void aesGcmRoundTripsAndNeedsAKey() throws Exception {
		CipherParams suite = new CipherParams("TLS_AES_128_GCM_SHA256", 4865, 0, 3, "AES-GCM", 128, 1, 0, 772);
		suite.setGcm(true);
		assertThrows(CryptoException.class, () -> suite.initAead(new byte[12], new byte[0], null));
		suite.setKey(hex("1f369613dd76d5467730efcbe3b1a22d"), new byte[0]);
		byte[] nonce = hex("fa044b2f42a3fd3b46fb255e");
		suite.initAead(nonce, new byte[] { 9 }, null);
		byte[] sealed = suite.process(ByteUtil.toBytes("hello"));
		suite.initAead(nonce, new byte[] { 9 }, java.util.Arrays.copyOfRange(sealed, 5, 21));
		assertArrayEquals(ByteUtil.toBytes("hello"), suite.processWithTag(java.util.Arrays.copyOf(sealed, 5)));
	}
}
