package JalraTor;

/**
 * HMAC (RFC 2104) over the hash named at construction ("MD5", "SHA1", "SHA256" ...) that
 * createDigest makes, by default the platform's or the named provider's; the content is the key.
 */
abstract class HmacBase extends ByteContentBase
{
	private final String hashName;
	private final String provider;
	private ByteTransform digest;
	private byte[] outerPad;

	protected HmacBase(String hashName, byte[] key) throws CryptoException
	{
		this(hashName, key, null);
	}

	protected HmacBase(String hashName, byte[] key, String provider) throws CryptoException
	{
		this.hashName = hashName;
		this.provider = provider;
		if (key != null)
			this.content = key.clone();
		reset();
		this.size = digest.size;
	}

	protected ByteTransform createDigest(String algID) throws CryptoException
	{
		return StringUtils3.isEmpty(provider) ? CryptoUtils.getDigest(algID) : new DigestAlgorithm(algID, provider);
	}

	@Override
	public void setContent(byte[] key) throws CryptoException
	{
		super.setContent(key);
		reset();
	}

	/**
	 * Starts over with the key: a key longer than the hash's block is hashed first, and the inner
	 * pad goes into the hash.
	 */
	@Override
	public void reset() throws CryptoException
	{
		digest = createDigest(hashName);
		// SHA-384 and SHA-512 work on 128-byte blocks, the other hashes on 64-byte blocks.
		int blockSize = digest.size > 256 ? 128 : 64;
		byte[] key = content.length > blockSize ? digest.computeHash(content) : content;
		byte[] innerPad = new byte[blockSize];
		outerPad = new byte[blockSize];
		for (int i = 0; i < blockSize; i++) {
			byte k = i < key.length ? key[i] : 0;
			innerPad[i] = (byte) (k ^ 0x36);
			outerPad[i] = (byte) (k ^ 0x5C);
		}
		digest.update(innerPad, 0, blockSize);
	}

	@Override
	protected void update(byte[] data, int offset, int length) throws CryptoException
	{
		digest.update(data, offset, length);
	}

	@Override
	protected byte[] finishBytes() throws CryptoException
	{
		byte[] inner = digest.computeHash(new byte[0]);
		digest.update(outerPad, 0, outerPad.length);
		digest.update(inner, 0, inner.length);
		return digest.computeHash(new byte[0]);
	}
}
