package JalraTor;

import java.math.BigInteger;

/**
 * The domain parameters of an elliptic curve as unsigned big-endian bytes: the field prime, the
 * coefficients a and b of a Weierstrass curve, the base point and the order of the base point.
 */
class EcCurveParams
{
	public byte[] prime;
	public byte[] curveA;
	public byte[] curveB;
	public byte[] baseX;
	public byte[] baseY;
	public byte[] order;

	/**
	 * The point (x, y) in SEC 1 form: 0x04 X Y, or 0x02/0x03 X when compressed, each coordinate the
	 * field size long; without the leading byte when bare is set.
	 */
	public static byte[] deriveGenerator(byte[] x, byte[] y, EcCurveParams curve, boolean compressed, boolean bare)
	{
		int size = (new BigInteger(1, curve.prime).bitLength() + 7) / 8;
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
