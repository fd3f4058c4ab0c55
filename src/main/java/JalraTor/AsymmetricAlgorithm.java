package JalraTor;

/**
 * An asymmetric algorithm ("rsa", "dsa", "ecdsa", "ecdh") of the platform or a named provider,
 * with the key sizes it allows: RSA 384 to 16384 bits, DSA 512 to 4096, the EC curves 256, 384
 * and 521.
 */
class AsymmetricAlgorithm extends AbstractKeyParameters
{
	private final String algorithm;
	private final String provider;

	public AsymmetricAlgorithm(String algorithm, String provider)
	{
		this.algorithm = algorithm.toLowerCase();
		this.provider = provider;
		if (this.algorithm.equals("rsa")) {
			keySchedule = new KeySize[] { new KeySize(384, 16384, 8) };
			keySize = 2048;
		}
		else if (this.algorithm.equals("dsa")) {
			keySchedule = new KeySize[] { new KeySize(512, 4096, 64) };
			keySize = 2048;
		}
		else {
			keySchedule = new KeySize[] { new KeySize(256, 256, 0), new KeySize(384, 384, 0), new KeySize(521, 521, 0) };
			keySize = 256;
		}
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public String getProvider()
	{
		return provider;
	}
}
