package JalraTor;

/**
 * Block filter with 8 byte blocks that ciphers each block with a key
 * loaded by {@code XteaCipher}.
 */
 
class KeyedBlockFilter extends BlockCipherMode
{

	private int key[] = new int[4];
	private int keyBits = 32;
	private int rounds = 0;

	KeyedBlockFilter(byte keyBytes[],byte iv[],int blockArg,int save, int keyBits, int rounds, int attributes) 
	{	
		// 8 and 8 are the block size and the IV size in bytes.
		super(iv, 8, 8, blockArg, save, attributes);
		XteaCipher.loadKey(keyBytes, key);		
		this.keyBits = keyBits; 
		this.rounds = rounds;

		canReuseTransform = true;
		canTransformMultipleBlocks = true;
	}
	
	
	@Override
	protected void cipherBlock() throws Exception {
		// Modes 3 and 4 encrypt. Any other mode decrypts.
		if(mode == 4 || mode == 3) {
			XteaCipher.encryptBlock(block, key, keyBits, rounds);
		} else {
			XteaCipher.decryptBlock(block, key, keyBits, rounds);
		}
	}
}
