package JalraTor;

/**
 * Block mode whose blocks go through XxteaCipher using a 4-int key expanded from the byte key.
 * Chaining and padding are always on.
 */
class BlockCipherStream3 extends BlockCipherMode {
	
	private int[] key;


	BlockCipherStream3(byte [] key,
			          byte [] input,
			          int encode,
			          int padding,
			          int blockSize
			          ) 
	{
		super(input, input.length, input.length, encode, padding, blockSize);
		
		this.key = new int[4];
		XxteaCipher.loadKey(key, this.key);
		canTransformMultipleBlocks = true;
		this.canReuseTransform = true;
	}
	

	protected void cipherBlock()
		throws Exception
	{
		// Modes 3 and 4 encrypt; every other mode decrypts.
		if (mode == 4 || mode == 3)
			XxteaCipher.encrypt(block, key);
		else
			XxteaCipher.decrypt(block, key);
	}
}
