package JalraTor;

import java.math.BigInteger;

/**
 * The domain parameters of an elliptic curve as unsigned big-endian bytes: the field prime, the
 * coefficients a and b of a Weierstrass curve, the base point (gx, gy), the order of the base
 * point and the cofactor. fieldType is PRIME_FIELD for a curve over a prime field; scalarFactor
 * is the factor that cofactor key agreement multiplies the secret scalar by.
 */
class CurveParams
{
	public static final int PRIME_FIELD = 24577;

	public byte[] prime;
	public byte[] coeffA;
	public byte[] coeffB;
	public byte[] gx;
	public byte[] gy;
	public byte[] order;
	public int cofactor = 1;
	public int scalarFactor = 1;
	public int fieldType;

	public boolean isValid()
	{
		return prime != null && prime.length > 0 && order != null && order.length > 0;
	}

	public int fieldBits()
	{
		return bitLength(prime);
	}

	public static int bitLength(byte[] value)
	{
		return new BigInteger(1, value).bitLength();
	}

	/**
	 * The unsigned number in data, reduced modulo modulus.
	 */
	public static void decode(byte[] data, FieldElement modulus, FieldElement out)
	{
		out.set(new BigInteger(1, data).mod(modulus.value));
	}

	/**
	 * The point (x, y) in SEC 1 form: 0x04 X Y, or 0x02/0x03 X when compressed, each coordinate the
	 * field size long; without the leading byte when bare is set.
	 */
	public static byte[] deriveGenerator(byte[] x, byte[] y, CurveParams curve, boolean compressed, boolean bare)
	{
		int size = (curve.fieldBits() + 7) / 8;
		byte[] xs = AsymmetricKey.toFixedLength(x, size);
		byte[] ys = AsymmetricKey.toFixedLength(y, size);
		int start = bare ? 0 : 1;
		byte[] point = new byte[start + (compressed ? size : 2 * size)];
		if (!bare)
			point[0] = (byte) (compressed ? (new BigInteger(1, ys).testBit(0) ? 3 : 2) : 4);
		System.arraycopy(xs, 0, point, start, size);
		if (!compressed)
			System.arraycopy(ys, 0, point, start + size, size);
		return point;
	}
}
