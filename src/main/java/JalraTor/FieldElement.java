package JalraTor;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * A non-negative integer of the elliptic curve code, with size its length in 32-bit words (0 for
 * zero). The statics put their result in their last argument: subtract reduces its first argument
 * modulo the second, divMod inverts modulo the second, and setLength draws a random value of the
 * given number of words.
 */
class FieldElement {

	private static final SecureRandom RANDOM = new SecureRandom();

	BigInteger value = BigInteger.ZERO;
	public int size;

	void set(BigInteger v) {
		value = v;
		size = (v.bitLength() + 31) >>> 5;
	}

	static void decode(byte[] data, int offset, int length, FieldElement out) {
		byte[] bytes = new byte[length];
		System.arraycopy(data, offset, bytes, 0, length);
		out.set(new BigInteger(1, bytes));
	}

	static int bitLength(FieldElement a) {
		return a.value.bitLength();
	}

	static boolean isZero(FieldElement a) {
		return a.value.signum() == 0;
	}

	static boolean isAtLeast(FieldElement a, FieldElement b) {
		return a.value.compareTo(b.value) >= 0;
	}

	static boolean isEqual(FieldElement a, FieldElement b) {
		return a.value.equals(b.value);
	}

	static void copy(FieldElement target, FieldElement source) {
		target.set(source.value);
	}

	static void subtract(FieldElement a, FieldElement modulus, FieldElement out) {
		out.set(a.value.mod(modulus.value));
	}

	static void add(FieldElement a, FieldElement b, FieldElement out) {
		out.set(a.value.add(b.value));
	}

	static void addSmall(FieldElement a, int b, FieldElement out) {
		out.set(a.value.add(BigInteger.valueOf(b)));
	}

	static void multiply(FieldElement a, FieldElement b, FieldElement out) {
		out.set(a.value.multiply(b.value));
	}

	/**
	 * out is the inverse of a modulo modulus; reduced is a modulo modulus.
	 */
	static void divMod(FieldElement a, FieldElement modulus, FieldElement reduced, FieldElement out) {
		reduced.set(a.value.mod(modulus.value));
		out.set(reduced.value.modInverse(modulus.value));
	}

	static void trimBits(FieldElement a, int bits) {
		a.set(a.value.shiftRight(bits));
	}

	static void setLength(FieldElement a, int words) {
		a.set(new BigInteger(words * 32, RANDOM));
	}
}
