package JalraTor;

/**
 * The parameters of an ElGamal key as unsigned big-endian bytes: prime p, generator g, the
 * private value x and the public value y = g^x mod p.
 */
public class ElGamalPublicKeyData
{
	public byte[] prime;
	public byte[] generator;
	public byte[] privateX;
	public byte[] publicY;
}
