package JalraTor;

/**
 * Block cipher mode with an 8-byte block and 8-byte IV, using subkeys expanded once from the key.
 */
class KeyedBlockStream extends BlockCipherMode
{
	private int[] subkeys;
	
	KeyedBlockStream(byte[] key, byte[] iv, int cipherMode, int padMode, int direction)
	{
		super(iv, 8, 8, cipherMode, padMode, direction);
		subkeys = BlockCipherCore.expandKey(key);
		keyInitialized = true;
		ivInitialized = true;
	}
	
	@Override
	protected void cipherBlock()
	throws Exception
	{
		// Modes 3 and 4 run the core in decrypt direction; every other mode encrypts.
		if((mode == 4) || (mode == 3))
			BlockCipherCore.decryptBlock(block, subkeys);
		else
			BlockCipherCore.encryptBlock(block, subkeys);
	}
}
