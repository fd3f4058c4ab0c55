package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.junit.jupiter.api.Test;

class AsymmetricKeyTest {

	@Test
	void compressedPointDecodesToTheSameKey() throws CryptoException {
		AsymmetricKey key = AsymmetricKey.forCurve(0);
		AsymmetricKey peer = new AsymmetricKey();
		peer.curveId = 0;
		peer.decodePublicKey(key.encodePublic(true));
		assertArrayEquals(key.publicX, peer.publicX);
		assertArrayEquals(key.publicY, peer.publicY);
		assertEquals(65, peer.encodePublic(false).length);
	}

	@Test
	void pointOffTheCurveIsInvalidAndRefusedAsPeer() throws CryptoException {
		AsymmetricKey key = AsymmetricKey.forCurve(10);
		AsymmetricKey bad = new AsymmetricKey();
		bad.curveId = 10;
		bad.publicX = key.publicX.clone();
		bad.publicY = key.publicY.clone();
		bad.publicY[31] ^= 1;
		assertTrue(bad.isValidCurve(false));
		assertFalse(bad.isValidCurve(true));
		assertThrows(CryptoException.class, () -> key.setPeerKey(bad));
		bad.curveId = 0;
		assertThrows(CryptoException.class, () -> key.setPeerKey(bad));
	}

	@Test
	void montgomeryPublicKeyComesFromThePrivateKey() throws CryptoException {
		AsymmetricKey key = AsymmetricKey.forCurve(5);
		byte[] expected = new X25519PrivateKeyParameters(key.privateKey, 0).generatePublicKey().getEncoded();
		assertArrayEquals(expected, key.encodePublic(false));
		assertTrue(key.isCompressed());
		assertThrows(CryptoException.class, () -> key.decodePublicKey(new byte[31]));
	}

	@Test
	void curveNamesMapToIds() {
		assertEquals(1, AsymmetricKey.getAlgorithmCode("NIST P-384"));
		assertEquals(5, AsymmetricKey.getAlgorithmCode("Curve25519"));
		assertEquals(17, AsymmetricKey.getAlgorithmCode("brainpoolP512r1"));
		assertEquals(-1, AsymmetricKey.getAlgorithmCode("p-999"));
		assertEquals(66, AsymmetricKey.getKeyByteLength(2));
	}

	@Test
	void fixedLengthDropsTheSignByteAndPads() {
		assertArrayEquals(new byte[] { (byte)0x80, 1 }, AsymmetricKey.toFixedLength(new byte[] { 0, (byte)0x80, 1 }, 2));
		assertArrayEquals(new byte[] { 0, 0, 7 }, AsymmetricKey.toFixedLength(new byte[] { 7 }, 3));
	}

	@Test
	void keyBlobNamesTheCurveAndCarriesThePrivateKeyOnlyWhenAsked() throws CryptoException {
		AsymmetricKey key = AsymmetricKey.forCurve(1);
		byte[] publicBlob = key.exportKey(false, true);
		assertEquals("ECK3", new String(publicBlob, 0, 4, java.nio.charset.StandardCharsets.US_ASCII));
		assertEquals(8 + 2 * 48, publicBlob.length);

		byte[] privateBlob = key.exportKey(true, false);
		assertEquals("ECS4", new String(privateBlob, 0, 4, java.nio.charset.StandardCharsets.US_ASCII));
		AsymmetricKey loaded = new AsymmetricKey();
		loaded.setKeyData(privateBlob);
		assertEquals(1, loaded.curveId);
		assertArrayEquals(key.privateKey, loaded.privateKey);
		assertArrayEquals(key.publicY, loaded.publicY);

		loaded.setKeyData(publicBlob);
		assertEquals(null, loaded.privateKey);
		assertThrows(ProtocolException.class, () -> loaded.setKeyData(java.util.Arrays.copyOf(publicBlob, 50)));
	}
}
