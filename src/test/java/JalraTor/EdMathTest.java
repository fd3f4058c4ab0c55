package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.junit.jupiter.api.Test;

class EdMathTest {

	private static final byte[] MESSAGE = "hello ed25519".getBytes(StandardCharsets.US_ASCII);

	private static byte[] privateKey() {
		byte[] key = new byte[32];
		for (int i = 0; i < 32; i++)
			key[i] = (byte)(i * 13 + 5);
		return key;
	}

	/** R = [r]B and S = r + k a mod L, the steps EciesCipher signs with, give RFC 8032's signature. */
	@Test
	void signatureStepsMatchRfc8032() throws Exception {
		byte[] priv = privateKey();
		byte[] pub = new byte[32];
		Ed25519.generatePublicKey(priv, 0, pub, 0);
		byte[] expected = new byte[64];
		Ed25519.sign(priv, 0, MESSAGE, 0, MESSAGE.length, expected, 0);

		MessageDigest sha = MessageDigest.getInstance("SHA-512");
		byte[] a = sha.digest(priv);
		a[0] &= 248;
		a[31] &= 63;
		a[31] |= 64;
		sha.update(a, 32, 32);
		sha.update(MESSAGE);
		byte[] r = sha.digest();
		byte[] sig = new byte[64];
		ExtendedPoint p = new ExtendedPoint();
		EdMath.reduceScalar(r);
		EdMath.scalarMultBase(p, r);
		EdMath.encodePoint(sig, p);
		sha.update(sig, 0, 32);
		sha.update(pub);
		sha.update(MESSAGE);
		byte[] k = sha.digest();
		EdMath.reduceScalar(k);
		EdMath.computeS(sig, 32, k, a, r);
		assertArrayEquals(expected, sig);
	}

	/** [s]B - [h]A gives back R for a good signature and not for a changed S. */
	@Test
	void verificationRebuildsR() throws Exception {
		byte[] priv = privateKey();
		byte[] pub = new byte[32];
		Ed25519.generatePublicKey(priv, 0, pub, 0);
		byte[] sig = new byte[64];
		Ed25519.sign(priv, 0, MESSAGE, 0, MESSAGE.length, sig, 0);

		ExtendedPoint a = new ExtendedPoint();
		assertTrue(EdMath.decodePoint(a, pub));
		MessageDigest sha = MessageDigest.getInstance("SHA-512");
		sha.update(sig, 0, 32);
		sha.update(pub);
		sha.update(MESSAGE);
		byte[] h = sha.digest();
		EdMath.reduceScalar(h);
		NodeTriple r = new NodeTriple();
		byte[] out = new byte[32];
		EdMath.combine(r, h, a, Arrays.copyOfRange(sig, 32, 64));
		EdMath.encodeNodes(out, r);
		assertArrayEquals(Arrays.copyOf(sig, 32), out);

		byte[] s = Arrays.copyOfRange(sig, 32, 64);
		s[3] ^= 1;
		EdMath.combine(r, h, a, s);
		EdMath.encodeNodes(out, r);
		assertFalse(Arrays.equals(Arrays.copyOf(sig, 32), out));
	}
}
