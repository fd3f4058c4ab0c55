/*
 * Sets up a DES cipher with fixed 64-bit key, block and feedback sizes. Encryptors and decryptors
 * are built only while the global weak-algorithm setting allows them. Every key passed to setKey,
 * including generated ones, is rejected if it is weak or semi-weak.
 */
package JalraTor;

/** This class enables creating DES encryptor and decryptor objects. */
public class DesCipherFactory extends SymmetricCipher {

	public DesCipherFactory() {
		super();
		// Each legal key and block size range has 64 as both its bounds, so 64 bits is the only
		// accepted size.
		super.legalKeySizes = new KeySize[]{new KeySize(64, 64, 0)};
		super.legalBlockSizes = new KeySize[]{new KeySize(64, 64, 0)};
		super.blockSize = 64;
		super.feedbackSize = 64;
		super.keySize = 64;
		super.mode = 1;
		super.padding = 1;
	}

	public BlockCipher3 createEncryptor(byte[] key, byte[] iv)
			throws CryptoException {

		if (!SettingsBase.allowWeakAlgorithms)
			throw new CryptoException("DES is deprecated.");
		
		return new DesEncryptor(key, iv, mode, padding, feedbackSize);
	}

	public BlockCipher3 createDecryptor(byte[] key, byte[] iv)
			throws CryptoException {
		if (!SettingsBase.allowWeakAlgorithms)
			throw new CryptoException("DES is deprecated.");
	
		return new DesDecryptor(key, iv, mode, padding, feedbackSize);
	}
	
	public void generateKey() throws CryptoException {
		
		// A keySize of 64 gives 8 random bytes. setKey checks their strength, so a weak draw
		// throws instead of being redrawn.
		setKey(CryptoUtils.randomBytes(keySize / 8));
	}
	
	
	public void generateIv() throws CryptoException {
		
		// A blockSize of 64 gives an 8-byte IV.
		setIv(CryptoUtils.randomBytes(blockSize / 8));
	}
	
	
	/** Sets the value of the secret key. */
	public void setKey(byte[] value) throws CryptoException {
			
		checkKeyStrength(value, 0);
		
		super.setKey(value);
	}


	static protected void checkKeyStrength(byte[] bytes, int index) throws CryptoException
	{
		// Check for very weak and semi-weak keys.
		if (CryptoUtils.isWeakKey(bytes, 0) || CryptoUtils.isSemiWeakKey(bytes, 0))
			throw new CryptoException("Invalid key: too weak.");
	}
}
