package JalraTor;

import java.math.BigInteger;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc7748.X448;

/**
 * The curve arithmetic of EciesCipher's Edwards and Montgomery keys. Ed25519 (RFC 8032): scalars
 * and field elements are little-endian, scalars are reduced modulo the group order L, and points
 * are ExtendedPoints or, for the result of combine, NodeTriples in projective coordinates.
 * decodePoint gives the negated point, as verification subtracts it: combine then yields
 * [s]B - [h]A. X25519 and X448 (RFC 7748) are Bouncy Castle's.
 */
class EdMath {

	private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
	private static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
	private static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
	private static final BigInteger SQRT_M1 = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
	private static final BigInteger BX = new BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202");
	private static final BigInteger BY = new BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960");

	private static BigInteger fromLittleEndian(byte[] data, int offset, int length) {
		byte[] be = new byte[length];
		for (int i = 0; i < length; i++)
			be[i] = data[offset + length - 1 - i];
		return new BigInteger(1, be);
	}

	private static void toLittleEndian(BigInteger value, byte[] out, int offset, int length) {
		for (int i = 0; i < length; i++)
			out[offset + i] = value.shiftRight(8 * i).byteValue();
	}

	private static BigInteger[] add(BigInteger[] p, BigInteger[] q) {
		BigInteger xy = p[0].multiply(q[0]).multiply(p[1]).multiply(q[1]).multiply(D).mod(P);
		BigInteger x = p[0].multiply(q[1]).add(p[1].multiply(q[0])).multiply(BigInteger.ONE.add(xy).modInverse(P)).mod(P);
		BigInteger y = p[1].multiply(q[1]).add(p[0].multiply(q[0])).multiply(BigInteger.ONE.subtract(xy).mod(P).modInverse(P)).mod(P);
		return new BigInteger[] { x, y };
	}

	private static BigInteger[] multiply(BigInteger k, BigInteger[] p) {
		BigInteger[] r = { BigInteger.ZERO, BigInteger.ONE };
		for (int i = k.bitLength() - 1; i >= 0; i--) {
			r = add(r, r);
			if (k.testBit(i))
				r = add(r, p);
		}
		return r;
	}

	private static BigInteger[] affine(ExtendedPoint p) {
		BigInteger zInv = p.third.value.modInverse(P);
		return new BigInteger[] { p.first.value.multiply(zInv).mod(P), p.second.value.multiply(zInv).mod(P) };
	}

	private static void store(BigInteger[] a, ExtendedPoint p) {
		p.first.value = a[0];
		p.second.value = a[1];
		p.third.value = BigInteger.ONE;
		p.fourth.value = a[0].multiply(a[1]).mod(P);
	}

	private static void encode(BigInteger x, BigInteger y, byte[] out) {
		toLittleEndian(y, out, 0, 32);
		if (x.testBit(0))
			out[31] |= (byte) 0x80;
	}

	/**
	 * The 64-byte hash h modulo L, in its first 32 bytes; the rest become zero.
	 */
	public static void reduceScalar(byte[] h) {
		BigInteger r = fromLittleEndian(h, 0, h.length).mod(L);
		java.util.Arrays.fill(h, (byte) 0);
		toLittleEndian(r, h, 0, 32);
	}

	public static void scalarMultBase(ExtendedPoint p, byte[] scalar) {
		store(multiply(fromLittleEndian(scalar, 0, 32), new BigInteger[] { BX, BY }), p);
	}

	public static void encodePoint(byte[] out, ExtendedPoint p) {
		BigInteger[] a = affine(p);
		encode(a[0], a[1], out);
	}

	/**
	 * S = (r + k * a) mod L, written to sig at offset; a is the clamped secret scalar.
	 */
	public static void computeS(byte[] sig, int offset, byte[] k, byte[] a, byte[] r) {
		BigInteger s = fromLittleEndian(r, 0, 32).add(fromLittleEndian(k, 0, 32).multiply(fromLittleEndian(a, 0, 32))).mod(L);
		toLittleEndian(s, sig, offset, 32);
	}

	/**
	 * The negation of the encoded point; false when the bytes encode no point.
	 */
	public static boolean decodePoint(ExtendedPoint p, byte[] encoded) {
		BigInteger y = fromLittleEndian(encoded, 0, 32).clearBit(255);
		if (y.compareTo(P) >= 0)
			return false;
		BigInteger u = y.multiply(y).subtract(BigInteger.ONE).mod(P);
		BigInteger v = D.multiply(y).multiply(y).add(BigInteger.ONE).mod(P);
		BigInteger x = u.multiply(v.modInverse(P)).modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
		BigInteger vxx = v.multiply(x).multiply(x).mod(P);
		if (!vxx.equals(u)) {
			if (!vxx.equals(P.subtract(u).mod(P)))
				return false;
			x = x.multiply(SQRT_M1).mod(P);
		}
		boolean sign = (encoded[31] & 0x80) != 0;
		if (x.signum() == 0 && sign)
			return false;
		if (x.testBit(0) != sign)
			x = P.subtract(x);
		store(new BigInteger[] { P.subtract(x).mod(P), y }, p);
		return true;
	}

	/**
	 * r = [h]a + [s]B.
	 */
	public static void combine(NodeTriple r, byte[] h, ExtendedPoint a, byte[] s) {
		BigInteger[] sum = add(multiply(fromLittleEndian(h, 0, 32), affine(a)),
				multiply(fromLittleEndian(s, 0, 32), new BigInteger[] { BX, BY }));
		r.primary.value = sum[0];
		r.secondary.value = sum[1];
		r.tertiary.value = BigInteger.ONE;
	}

	public static void encodeNodes(byte[] out, NodeTriple r) {
		BigInteger zInv = r.tertiary.value.modInverse(P);
		encode(r.primary.value.multiply(zInv).mod(P), r.secondary.value.multiply(zInv).mod(P), out);
	}

	public static void scalarMult(byte[] scalar, byte[] point, byte[] out) {
		X25519.scalarMult(scalar, 0, point, 0, out, 0);
	}

	public static void scalarMult448(byte[] scalar, byte[] point, byte[] out) {
		X448.scalarMult(scalar, 0, point, 0, out, 0);
	}
}
