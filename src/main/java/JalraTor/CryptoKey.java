package JalraTor;

/**
 * The parameters of an RSA key as unsigned big-endian bytes; a public key carries only modulus
 * and publicExponent.
 */
public class CryptoKey
{
	public byte[] modulus;
	public byte[] publicExponent;
	public byte[] privateExponent;
	public byte[] primeP;
	public byte[] primeQ;
	public byte[] exponentP;
	public byte[] exponentQ;
	public byte[] crtCoefficient;
}
