package JalraTor;

import java.math.BigInteger;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc7748.X448;

/**
 * The curve arithmetic of EciesCipher's Edwards and Montgomery keys. Ed25519 (RFC 8032): scalars
 * and field elements are little-endian, scalars are reduced modulo the group order L, and points
 * are ExtendedPoints or, for the result of combine, NodeTriples in projective coordinates.
 * decodePoint gives the negated point, as verification subtracts it: combine then yields
 * [s]B - [h]A. Ed448 scalars are 14 little-endian 32-bit words, its points Ed448Points and
 * Ed448Fields, and an Ed448Scalar carries a point as the 28-bit limbs of its x, y and t. X25519
 * and X448 (RFC 7748) are Bouncy Castle's.
 */
class EdMath {

	private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
	private static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
	private static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
	private static final BigInteger SQRT_M1 = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
	private static final BigInteger BX = new BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202");
	private static final BigInteger BY = new BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960");

	private static final BigInteger P448 = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224)).subtract(BigInteger.ONE);
	private static final BigInteger L448 = BigInteger.ONE.shiftLeft(446).subtract(
		new BigInteger("13818066809895115352007386748515426880336692474882178609894547503885"));
	private static final BigInteger D448 = BigInteger.valueOf(-39081).mod(P448);
	private static final BigInteger[] B448 = {
		new BigInteger("224580040295924300187604334099896036246789641632564134246125461686950415467406032909029192869357953282578032075146446173674602635247710"),
		new BigInteger("298819210078481492676017930443930673437544040154080242095928241372331506189835876003536878655418784733982303233503462500531545062832660") };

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

	// ---- Ed448 (RFC 8032) ----

	private static BigInteger[] add448(BigInteger[] p, BigInteger[] q) {
		BigInteger xy = p[0].multiply(q[0]).multiply(p[1]).multiply(q[1]).multiply(D448).mod(P448);
		BigInteger x = p[0].multiply(q[1]).add(p[1].multiply(q[0])).multiply(BigInteger.ONE.add(xy).modInverse(P448)).mod(P448);
		BigInteger y = p[1].multiply(q[1]).subtract(p[0].multiply(q[0])).multiply(BigInteger.ONE.subtract(xy).mod(P448).modInverse(P448)).mod(P448);
		return new BigInteger[] { x, y };
	}

	private static BigInteger[] multiply448(BigInteger k, BigInteger[] p) {
		BigInteger[] r = { BigInteger.ZERO, BigInteger.ONE };
		for (int i = k.bitLength() - 1; i >= 0; i--) {
			r = add448(r, r);
			if (k.testBit(i))
				r = add448(r, p);
		}
		return r;
	}

	private static BigInteger fromWords(int[] words, int count) {
		BigInteger v = BigInteger.ZERO;
		for (int i = count - 1; i >= 0; i--)
			v = v.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xFFFFFFFFL));
		return v;
	}

	private static void toWords(BigInteger value, int[] words) {
		for (int i = 0; i < words.length; i++)
			words[i] = value.shiftRight(32 * i).intValue();
	}

	private static BigInteger fromLimbs(int[] limbs) {
		BigInteger v = BigInteger.ZERO;
		for (int i = limbs.length - 1; i >= 0; i--)
			v = v.shiftLeft(28).or(BigInteger.valueOf(limbs[i] & 0x0FFFFFFF));
		return v;
	}

	private static void toLimbs(BigInteger value, int[] limbs) {
		for (int i = 0; i < limbs.length; i++)
			limbs[i] = value.shiftRight(28 * i).intValue() & 0x0FFFFFFF;
	}

	/**
	 * The 56 bytes of data as the words of s; 1 when that value is below the group order, else 0.
	 */
	public static int decodeScalar(int[] s, byte[] data) {
		BigInteger v = fromLittleEndian(data, 0, 56);
		toWords(v, s);
		return v.compareTo(L448) < 0 ? 1 : 0;
	}

	/**
	 * The length bytes of data, little-endian, modulo the group order.
	 */
	public static void decodeWide(int[] r, byte[] data, int length) {
		toWords(fromLittleEndian(data, 0, length).mod(L448), r);
	}

	/**
	 * r = (r + v * s) mod L over the first words of each, as the signature's S is made.
	 */
	public static void multiplyAdd(int[] r, int rWords, int[] v, int vWords, int[] s, int sWords, int sign) {
		BigInteger product = fromWords(v, vWords).multiply(fromWords(s, sWords));
		toWords(fromWords(r, rWords).add(product).mod(L448), r);
	}

	public static void encodeScalar(byte[] out, int[] r, int length) {
		toLittleEndian(fromWords(r, r.length), out, 0, length);
	}

	/**
	 * p = [r]B.
	 */
	public static void encodeEd448Point(Ed448Point p, int[] r) {
		BigInteger[] q = multiply448(fromWords(r, r.length), B448);
		p.x = q[0];
		p.y = q[1];
	}

	/**
	 * The 57-byte encoding of p: y little-endian, the low bit of x in the top bit of the last byte.
	 */
	public static void encodeEd448(byte[] out, Ed448Point p) {
		toLittleEndian(p.y, out, 0, 56);
		out[56] = (byte) (p.x.testBit(0) ? 0x80 : 0);
	}

	public static boolean decodePoint448(Ed448Point p, byte[] encoded) {
		if ((encoded[56] & 0x7F) != 0)
			return false;
		BigInteger y = fromLittleEndian(encoded, 0, 56);
		if (y.compareTo(P448) >= 0)
			return false;
		BigInteger u = y.multiply(y).subtract(BigInteger.ONE).mod(P448);
		BigInteger v = D448.multiply(y).multiply(y).subtract(BigInteger.ONE).mod(P448);
		BigInteger x = u.multiply(v.modInverse(P448)).modPow(P448.add(BigInteger.ONE).shiftRight(2), P448);
		if (!v.multiply(x).multiply(x).mod(P448).equals(u))
			return false;
		boolean sign = (encoded[56] & 0x80) != 0;
		if (x.signum() == 0 && sign)
			return false;
		if (x.testBit(0) != sign)
			x = P448.subtract(x);
		p.x = x;
		p.y = y;
		return true;
	}

	/**
	 * f = [s]B, s being the first bits / 32 words of s.
	 */
	public static void fieldFromInts(Ed448Field f, int[] s, int bits) {
		BigInteger[] q = multiply448(fromWords(s, bits / 32), B448);
		f.x = q[0];
		f.y = q[1];
	}

	public static void fieldFromPoint(Ed448Field f, Ed448Point p) {
		f.x = p.x;
		f.y = p.y;
	}

	/**
	 * f = [h]f.
	 */
	public static void fieldScale(Ed448Field f, int[] h) {
		BigInteger[] q = multiply448(fromWords(h, h.length), new BigInteger[] { f.x, f.y });
		f.x = q[0];
		f.y = q[1];
	}

	public static void fieldFromScalar(Ed448Scalar out, Ed448Field f) {
		toLimbs(f.x, out.point.x);
		toLimbs(f.y, out.point.y);
		toLimbs(f.x.multiply(f.y).mod(P448), out.point.t);
		toLimbs(BigInteger.ONE, out.scale);
	}

	/**
	 * f = f + the point of q.
	 */
	public static void fieldMul(Ed448Field f, Ed448Scalar q) {
		BigInteger[] sum = add448(new BigInteger[] { f.x, f.y }, new BigInteger[] { fromLimbs(q.point.x), fromLimbs(q.point.y) });
		f.x = sum[0];
		f.y = sum[1];
	}

	/**
	 * f = f - the point of q.
	 */
	public static void subtractScalar(Ed448Field f, Ed448Scalar q) {
		BigInteger[] sum = add448(new BigInteger[] { f.x, f.y }, new BigInteger[] { P448.subtract(fromLimbs(q.point.x)).mod(P448), fromLimbs(q.point.y) });
		f.x = sum[0];
		f.y = sum[1];
	}

	// ---- the Ed448 table that TableGenerator builds ----

	/**
	 * The base point's coordinates as limbs.
	 */
	public static void initPair(IntArrayPair pair) {
		toLimbs(B448[0], pair.x);
		toLimbs(B448[1], pair.y);
	}

	public static void pointFromPair(Ed448Point p, IntArrayPair pair) {
		p.x = fromLimbs(pair.x);
		p.y = fromLimbs(pair.y);
	}

	public static void copyPoint(Ed448Point to, Ed448Point from) {
		to.x = from.x;
		to.y = from.y;
	}

	public static void copyField(Ed448Field to, Ed448Field from) {
		to.x = from.x;
		to.y = from.y;
	}

	public static void doublePoint(Ed448Point p) {
		BigInteger[] q = add448(new BigInteger[] { p.x, p.y }, new BigInteger[] { p.x, p.y });
		p.x = q[0];
		p.y = q[1];
	}

	public static void doubleField(Ed448Field f) {
		BigInteger[] q = add448(new BigInteger[] { f.x, f.y }, new BigInteger[] { f.x, f.y });
		f.x = q[0];
		f.y = q[1];
	}

	public static void setExpanded(ExpandedPoint to, ExpandedPoint from) {
		copyWords(to.x, from.x);
		copyWords(to.y, from.y);
		copyWords(to.t, from.t);
	}

	public static void copyWords(int[] to, int[] from) {
		System.arraycopy(from, 0, to, 0, Math.min(to.length, from.length));
	}

	private static BigInteger modulus(Parameters params) {
		return BigInteger.ONE.shiftLeft(32 * (params.wordLength - 1) + params.fixedBitLength)
				.subtract(fromWords(params.fixedWords, params.fixedWordCount));
	}

	/**
	 * The first count words of words, from offset, reduced modulo the modulus of params; the
	 * words after the result are cleared.
	 */
	public static void reduceModulo(int[] words, int count, int offset, Parameters params) {
		int[] value = new int[count];
		System.arraycopy(words, offset, value, 0, count);
		int[] result = new int[count];
		toWords(fromWords(value, count).mod(modulus(params)), result);
		System.arraycopy(result, 0, words, offset, count);
	}

	/**
	 * out[offset .. offset + aWords) = a + sign * b modulo 2^(32 * aWords).
	 */
	public static void combineWords(int[] out, int offset, int[] a, int aWords, int[] b, int bWords, int sign) {
		BigInteger value = fromWords(a, aWords).add(fromWords(b, bWords).multiply(BigInteger.valueOf(sign)));
		int[] result = new int[aWords];
		toWords(value.mod(BigInteger.ONE.shiftLeft(32 * aWords)), result);
		System.arraycopy(result, 0, out, offset, aWords);
	}

	/**
	 * out[i] = 1 / in[i] modulo p for the first count entries, limbs in and out; zero stays zero.
	 */
	public static void invertAll(int[][] out, int[][] in, int count) {
		for (int i = 0; i < count; i++) {
			BigInteger v = fromLimbs(in[i]).mod(P448);
			toLimbs(v.signum() == 0 ? v : v.modInverse(P448), out[i]);
		}
	}

	public static void multiply(int[] out, int[] a, int[] b) {
		toLimbs(fromLimbs(a).multiply(fromLimbs(b)).mod(P448), out);
	}

	public static void normalize(int[] limbs) {
		toLimbs(fromLimbs(limbs).mod(P448), limbs);
	}

	/**
	 * 1 when the limbs are zero modulo p, else 0.
	 */
	public static int checkZero(int[] limbs) {
		return fromLimbs(limbs).mod(P448).signum() == 0 ? 1 : 0;
	}

	public static void fieldNeg(Ed448Field f) {
		f.x = P448.subtract(f.x).mod(P448);
	}

	public static boolean fieldEquals(Ed448Field a, Ed448Field b) {
		return a.x.equals(b.x) && a.y.equals(b.y);
	}

	public static void scalarMult(byte[] scalar, byte[] point, byte[] out) {
		X25519.scalarMult(scalar, 0, point, 0, out, 0);
	}

	public static void scalarMult448(byte[] scalar, byte[] point, byte[] out) {
		X448.scalarMult(scalar, 0, point, 0, out, 0);
	}
}
