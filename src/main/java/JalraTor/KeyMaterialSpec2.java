/*
 * Pairs raw key bytes with a KeyParams object as a KeySpec; the constructor stores both
 * references.
 */
package JalraTor;

import java.security.spec.KeySpec;

class KeyMaterialSpec2 implements KeySpec
{
	private KeyParams keyParams;

	/**
	 * 密钥数据 */
	private byte[] keyBytes;

	public KeyMaterialSpec2(byte[] keyBytes, KeyParams keyParams)
	{
		this.keyParams = keyParams;
		this.keyBytes = keyBytes;
	}
}
