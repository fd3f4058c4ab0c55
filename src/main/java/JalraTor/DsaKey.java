package JalraTor;

/**
 * The parameters of a DSA key as unsigned big-endian bytes: prime p, subprime q, generator g,
 * the private value x and the public value y = g^x mod p.
 */
public class DsaKey
{
	public byte[] prime;
	public byte[] subprime;
	public byte[] generator;
	public byte[] privateX;
	public byte[] publicY;
}
