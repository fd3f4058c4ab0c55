package JalraTor;

import java.security.SecureRandom;

/**
 * Random bytes from a SecureRandom: the platform's default, or from a named provider its
 * "DEFAULT" generator, or "NONCEANDIV" for one that makes nonces and IVs. Additional data, if
 * given, is mixed into the seed.
 */
class RandomProvider extends RandomEngine
{
	private final SecureRandom random;

	public RandomProvider(boolean forNonceAndIv, String provider, byte[] additionalData)
	{
		try {
			if (provider == null || provider.length() == 0)
				random = new SecureRandom();
			else
				random = SecureRandom.getInstance(forNonceAndIv ? "NONCEANDIV" : "DEFAULT", provider);
		}
		catch (Exception ex) {
			throw new ProtocolException(702, "Could not create random number generator: " + ex.getMessage());
		}
		if (additionalData != null)
			random.setSeed(additionalData);
	}

	@Override
	public void nextBytes(byte[] data)
	{
		random.nextBytes(data);
	}
}
