/*
 * Holds DSA values as BigIntegers and turns them into key objects. buildKeys needs p, q and g plus
 * at least one of the public or private value, derives a missing public value from the private
 * one, and builds the keys through a KeyFactory obtained for the given provider.
 */
package JalraTor;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

class DsaKeyHolder2 extends AbstractKeyHolder
{
	public BigInteger privateValue = null;
	public BigInteger prime = null;
	public BigInteger subgroup = null;
	public BigInteger generator = null;
	public BigInteger publicValue = null;
	
	public DsaKeyHolder2()
	{
		keySize = 2;
	}
	
	public void buildKeys(String provider)
	{
		if (prime == null || subgroup == null || generator == null)
			throw new ProtocolException(280, "DSA key data is missing one or more parameters.");

		if (publicValue == null && privateValue == null)
			throw new ProtocolException(280, "DSA key data contained no public or private values.");

		// Derives y = g^x mod p, for example g = 2, x = 3, p = 11 gives 8.
		if (publicValue == null)
			publicValue = generator.modPow(privateValue, prime);

		try
		{
			KeyFactory kf = getKeyFactory("DSA", provider);

			if (publicValue != null)
				publicKey = kf.generatePublic(new DSAPublicKeySpec(publicValue, prime, subgroup, generator));

			// privateKey is set only when a private value was supplied.
			if (privateValue != null)			
				privateKey = kf.generatePrivate(new DSAPrivateKeySpec(privateValue, prime, subgroup, generator));
		}
		catch (Exception e)
		{
			throw new ProtocolException(280, "Could not validate DSA key data.");
		}
	}

	/**
	 * Bit length of p, for example 2048 for a 2048-bit prime, or 0 before p is set.
	 */
	@Override
    public int getAlgorithmId() {
		return prime != null ? prime.bitLength() : 0;
    }
}
