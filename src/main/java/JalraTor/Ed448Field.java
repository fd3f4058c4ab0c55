package JalraTor;

import java.math.BigInteger;

/**
 * A point of Ed448 that EdMath computes on while verifying, in affine coordinates.
 */
class Ed448Field
{
	public BigInteger x = BigInteger.ZERO;
	public BigInteger y = BigInteger.ONE;
}
