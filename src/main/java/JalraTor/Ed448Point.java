package JalraTor;

import java.math.BigInteger;

/**
 * A point of Ed448 in affine coordinates.
 */
class Ed448Point
{
	public BigInteger x = BigInteger.ZERO;
	public BigInteger y = BigInteger.ONE;
}
