package JalraTor;

import java.math.BigInteger;

/**
 * Point arithmetic of the elliptic curve code in affine coordinates on FieldElements, the point at
 * infinity being (0, 0) with size 0. ladder25519 and combine work on y^2 = x^3 + ax + b over the
 * prime field of modulus; ladder448 and combine448 on y^2 + xy = x^3 + ax^2 + b over the binary
 * field that the reduction polynomial poly gives. The ladders multiply the point by k; the
 * combines add two points. The cofactor does not change these results.
 */
class PointMath {

	public static void ladder25519(FieldElement x, FieldElement y, FieldElement modulus, FieldElement a, FieldElement k,
			int cofactor, FieldElement outX, FieldElement outY) {
		BigInteger[] r = null;
		BigInteger[] p = { x.value, y.value };
		BigInteger m = modulus.value;
		for (int i = k.value.bitLength() - 1; i >= 0; i--) {
			r = addPrime(r, r, m, a.value);
			if (k.value.testBit(i))
				r = addPrime(r, p, m, a.value);
		}
		store(r, outX, outY);
	}

	public static void combine(FieldElement x1, FieldElement y1, FieldElement x2, FieldElement y2, FieldElement modulus,
			FieldElement a, int cofactor, FieldElement outX, FieldElement outY) {
		store(addPrime(point(x1, y1), point(x2, y2), modulus.value, a.value), outX, outY);
	}

	public static void ladder448(FieldElement x, FieldElement y, FieldElement a, FieldElement b, FieldElement poly,
			FieldElement k, int cofactor, FieldElement outX, FieldElement outY) {
		BigInteger[] r = null;
		BigInteger[] p = { x.value, y.value };
		for (int i = k.value.bitLength() - 1; i >= 0; i--) {
			r = addBinary(r, r, poly.value, a.value);
			if (k.value.testBit(i))
				r = addBinary(r, p, poly.value, a.value);
		}
		store(r, outX, outY);
	}

	public static void combine448(FieldElement x1, FieldElement y1, FieldElement x2, FieldElement y2, FieldElement a,
			FieldElement poly, int cofactor, FieldElement outX, FieldElement outY) {
		store(addBinary(point(x1, y1), point(x2, y2), poly.value, a.value), outX, outY);
	}

	/**
	 * The value in exactly length big-endian bytes.
	 */
	public static byte[] toBytes(FieldElement value, int length) {
		return AsymmetricKey.toFixedLength(value.value.toByteArray(), length);
	}

	private static BigInteger[] point(FieldElement x, FieldElement y) {
		return x.size == 0 && y.size == 0 ? null : new BigInteger[] { x.value, y.value };
	}

	private static void store(BigInteger[] p, FieldElement outX, FieldElement outY) {
		outX.set(p == null ? BigInteger.ZERO : p[0]);
		outY.set(p == null ? BigInteger.ZERO : p[1]);
	}

	private static BigInteger[] addPrime(BigInteger[] p, BigInteger[] q, BigInteger m, BigInteger a) {
		if (p == null)
			return q;
		if (q == null)
			return p;
		BigInteger lambda;
		if (p[0].equals(q[0])) {
			if (p[1].add(q[1]).mod(m).signum() == 0)
				return null;
			lambda = p[0].pow(2).multiply(BigInteger.valueOf(3)).add(a).multiply(p[1].shiftLeft(1).modInverse(m)).mod(m);
		} else {
			lambda = q[1].subtract(p[1]).multiply(q[0].subtract(p[0]).modInverse(m)).mod(m);
		}
		BigInteger x = lambda.pow(2).subtract(p[0]).subtract(q[0]).mod(m);
		BigInteger y = lambda.multiply(p[0].subtract(x)).subtract(p[1]).mod(m);
		return new BigInteger[] { x, y };
	}

	private static BigInteger[] addBinary(BigInteger[] p, BigInteger[] q, BigInteger poly, BigInteger a) {
		if (p == null)
			return q;
		if (q == null)
			return p;
		BigInteger lambda;
		BigInteger x;
		if (p[0].equals(q[0])) {
			if (p[0].signum() == 0 || q[1].equals(p[0].xor(p[1])))
				return null;
			lambda = p[0].xor(mulPoly(p[1], invPoly(p[0], poly), poly));
			x = mulPoly(lambda, lambda, poly).xor(lambda).xor(a);
		} else {
			lambda = mulPoly(p[1].xor(q[1]), invPoly(p[0].xor(q[0]), poly), poly);
			x = mulPoly(lambda, lambda, poly).xor(lambda).xor(p[0]).xor(q[0]).xor(a);
		}
		BigInteger y = mulPoly(lambda, p[0].xor(x), poly).xor(x).xor(p[1]);
		return new BigInteger[] { x, y };
	}

	private static BigInteger mulPoly(BigInteger a, BigInteger b, BigInteger poly) {
		BigInteger r = BigInteger.ZERO;
		for (int i = b.bitLength() - 1; i >= 0; i--) {
			r = r.shiftLeft(1);
			if (b.testBit(i))
				r = r.xor(a);
		}
		return modPoly(r, poly);
	}

	private static BigInteger modPoly(BigInteger a, BigInteger poly) {
		int degree = poly.bitLength() - 1;
		while (a.bitLength() - 1 >= degree)
			a = a.xor(poly.shiftLeft(a.bitLength() - 1 - degree));
		return a;
	}

	private static BigInteger invPoly(BigInteger a, BigInteger poly) {
		BigInteger u = modPoly(a, poly);
		BigInteger v = poly;
		BigInteger g1 = BigInteger.ONE;
		BigInteger g2 = BigInteger.ZERO;
		while (u.bitLength() > 1) {
			int j = u.bitLength() - v.bitLength();
			if (j < 0) {
				BigInteger t = u;
				u = v;
				v = t;
				t = g1;
				g1 = g2;
				g2 = t;
				j = -j;
			}
			u = u.xor(v.shiftLeft(j));
			g1 = g1.xor(g2.shiftLeft(j));
		}
		return modPoly(g1, poly);
	}
}
