package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.bouncycastle.math.ec.rfc8032.Ed448;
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

	private static byte[] shake(byte[]... parts) {
		SHAKEDigest d = new SHAKEDigest(256);
		for (byte[] p : parts)
			d.update(p, 0, p.length);
		byte[] out = new byte[114];
		d.doFinal(out, 0, 114);
		return out;
	}

	/** Ed448 signs as RFC 8032 does, and [s]B = R + [h]A holds for the signature; a scalar past L is refused. */
	@Test
	void ed448SignsAndVerifiesAsRfc8032() {
		byte[] priv = new byte[57];
		for (int i = 0; i < 57; i++)
			priv[i] = (byte)(i * 7 + 3);
		byte[] pub = new byte[57];
		Ed448.generatePublicKey(priv, 0, pub, 0);
		byte[] expected = new byte[114];
		Ed448.sign(priv, 0, new byte[0], MESSAGE, 0, MESSAGE.length, expected, 0);
		byte[] dom = { 'S', 'i', 'g', 'E', 'd', '4', '4', '8', 0, 0 };

		byte[] h = shake(priv);
		h[0] &= 252;
		h[55] |= 128;
		int[] s = new int[14];
		EdMath.decodeScalar(s, h);
		byte[] t = shake(dom, Arrays.copyOfRange(h, 57, 114), MESSAGE);
		int[] r = new int[14];
		EdMath.decodeWide(r, t, t.length);
		Ed448Point p = new Ed448Point();
		EdMath.encodeEd448Point(p, r);
		byte[] sig = new byte[114];
		EdMath.encodeEd448(sig, p);
		byte[] u = shake(dom, Arrays.copyOf(sig, 57), pub, MESSAGE);
		int[] v = new int[14];
		EdMath.decodeWide(v, u, u.length);
		EdMath.multiplyAdd(r, 14, v, 14, s, 14, -1);
		byte[] nonce = new byte[56];
		EdMath.encodeScalar(nonce, r, 56);
		System.arraycopy(nonce, 0, sig, 57, 56);
		assertArrayEquals(expected, sig);

		Ed448Point a = new Ed448Point();
		Ed448Point rPoint = new Ed448Point();
		assertTrue(EdMath.decodePoint448(a, pub) && EdMath.decodePoint448(rPoint, sig));
		int[] sv = new int[14];
		assertTrue(EdMath.decodeScalar(sv, Arrays.copyOfRange(sig, 57, 114)) == 1);
		int[] hv = new int[14];
		EdMath.decodeWide(hv, u, u.length);
		Ed448Field left = new Ed448Field();
		Ed448Field right = new Ed448Field();
		Ed448Field rField = new Ed448Field();
		Ed448Scalar rScalar = new Ed448Scalar();
		EdMath.fieldFromInts(left, sv, 448);
		EdMath.fieldFromPoint(right, a);
		EdMath.fieldScale(right, hv);
		EdMath.fieldFromPoint(rField, rPoint);
		EdMath.fieldFromScalar(rScalar, rField);
		EdMath.fieldMul(right, rScalar);
		assertTrue(EdMath.fieldEquals(left, right));

		byte[] big = new byte[56];
		Arrays.fill(big, (byte) 0xFF);
		assertTrue(EdMath.decodeScalar(sv, big) == 0);
	}
}
