package JalraTor;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Names the parameter set of a key, such as the curve "Ed25519" or "Ed448".
 */
class KeyParams implements AlgorithmParameterSpec
{
	private final String name;

	public KeyParams(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
