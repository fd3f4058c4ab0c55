package JalraTor;

/**
 * A symmetric algorithm: its key and IV, the sizes it allows (in bits), the cipher mode (1 CBC,
 * 2 ECB, 3 OFB, 4 CFB, 5 CTS, 6 CTR) and the padding (1 none, 2 PKCS7, 3 zeros, 4 ANSI X9.23, 5 ISO
 * 10126). Subclasses make the transforms and the random key and IV.
 */
public abstract class BlockCipherBase
{
	protected byte[] key;
	protected byte[] iv;
	protected int keySize;
	protected int blockSize;
	protected int feedbackSize;
	protected KeySize[] legalKeySizes;
	protected KeySize[] legalBlockSizes;
	protected int mode = 1;
	protected int padding = 2;

	public abstract BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException;

	public abstract BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException;

	public abstract void generateKey() throws CryptoException;

	public abstract void generateIv() throws CryptoException;

	/**
	 * A missing key or IV is generated first.
	 */
	public BlockCipher3 createEncryptor() throws CryptoException
	{
		return createEncryptor(getKey(), getIv());
	}

	public BlockCipher3 createDecryptor() throws CryptoException
	{
		return createDecryptor(getKey(), getIv());
	}

	public byte[] getKey() throws CryptoException
	{
		if (key == null)
			generateKey();
		return key.clone();
	}

	/**
	 * The key's length must be a legal key size; keySize follows it.
	 */
	public void setKey(byte[] key) throws CryptoException
	{
		if (key == null)
			throw new NullParameterException("key");
		if (!KeySize.isLegal(legalKeySizes, key.length * 8))
			throw KeySize.invalidSize(legalKeySizes);
		this.key = key.clone();
		this.keySize = key.length * 8;
	}

	public byte[] getIv() throws CryptoException
	{
		if (iv == null)
			generateIv();
		return iv.clone();
	}

	public void setIv(byte[] iv) throws CryptoException
	{
		if (iv == null)
			throw new NullParameterException("iv");
		if (iv.length != blockSize / 8)
			throw new CryptoException("Specified initialization vector (IV) does not match the block size for this algorithm.");
		this.iv = iv.clone();
	}

	public int getKeySize()
	{
		return keySize;
	}

	/**
	 * A new size drops the key, so the next use generates one of that size.
	 */
	public void setKeySize(int keySize) throws CryptoException
	{
		if (!KeySize.isLegal(legalKeySizes, keySize))
			throw KeySize.invalidSize(legalKeySizes);
		this.keySize = keySize;
		this.key = null;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * A new size drops the IV, whose length is the block size.
	 */
	public void setBlockSize(int blockSize) throws CryptoException
	{
		if (!KeySize.isLegal(legalBlockSizes, blockSize))
			throw KeySize.invalidSize(legalBlockSizes);
		this.blockSize = blockSize;
		this.iv = null;
	}

	public void setFeedbackSize(int feedbackSize) throws CryptoException
	{
		if (feedbackSize <= 0 || feedbackSize > blockSize || feedbackSize % 8 != 0)
			throw new CryptoException("Specified feedback size is not valid for this algorithm.");
		this.feedbackSize = feedbackSize;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode) throws CryptoException
	{
		if (mode < 1 || mode > 6)
			throw new CryptoException("Specified cipher mode is not valid for this algorithm.");
		this.mode = mode;
	}

	public int getPadding()
	{
		return padding;
	}

	public void setPadding(int padding) throws CryptoException
	{
		if (padding < 1 || padding > 5)
			throw new CryptoException("Specified padding mode is not valid for this algorithm.");
		this.padding = padding;
	}
}
