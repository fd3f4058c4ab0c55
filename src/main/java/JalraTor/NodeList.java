package JalraTor;

import java.math.BigInteger;

/**
 * An element of the field of Ed25519, the integers modulo 2^255 - 19.
 */
class NodeList
{
	public BigInteger value = BigInteger.ZERO;
}
