/*
 * KeySpec holding key bytes and their KeyParams; the array reference is stored as given.
 */
package JalraTor;

import java.security.spec.KeySpec;

class KeyMaterialSpec implements KeySpec
{

	private KeyParams keyParams;
	private byte[] keyData;

	public KeyMaterialSpec(byte[] data, KeyParams params)
	{
		this.keyParams = params;
		this.keyData = data;
	}

}
