package JalraTor;

class AesKeyEncryptor 
	extends CipherScheme 
{
	
	private final byte[] key;
	private final AesGcmCipher cipher;

	public static final String ALGORITHM_PK = "AES256PK";
	public static final String ALGORITHM_PK_NEW = "AES256PKNEW";

	private final boolean newFormat;

	private AesKeyEncryptor(byte[] keyBytes, boolean isNew) throws Exception
	{
		cipher = new AesGcmCipher();
		key = keyBytes;
		newFormat = isNew;
	}

	/**
	 * Create the scheme from the key value padded to 48 bytes, of which the first 32 are used.
	 * 
	 * @param keyValue
	 *            the key value
	 * @return the schema object
	 * @throws Exception 
	 */
	public static AesKeyEncryptor create(String keyValue) throws Exception
	{
		// Value must be 32 bytes (256 bits)
		String value = keyValue;
		// The key text is padded to 48 bytes but only the first 32 are used as the AES-256 key.
		byte [] tmpBytes = CipherScheme.toBytesPadded(value, 48);
		byte [] keyBytes = new byte[16 * 2];
		System.arraycopy(tmpBytes, 0, keyBytes, 0, 32); 

		return new AesKeyEncryptor(keyBytes, false);
	}

	/**
	 * New schema that uses an encoded key.
	 * 
	 * @param keyValue
	 *            the encoded key.
	 * @return the schema object; the legacy schema if the key can't be decoded to 32 bytes.
	 * @throws Exception 
	 */
	public static AesKeyEncryptor fromEncodedKey(String keyValue) throws Exception
	{
		try {
			byte[] tmpBytes  = StringUtils3.decodeBase64(keyValue);
			// A decoded key longer than 32 bytes is cut to its first 32; a shorter one, or a
			// decode failure, falls back to the padded text key with the older scheme name.
			if (tmpBytes != null && tmpBytes.length >= 32)
			{
				byte [] keyBytes = new byte[16 * 2];
				System.arraycopy(tmpBytes, 0, keyBytes, 0, 32); 
				return new AesKeyEncryptor(keyBytes, true);
			}
		} 
		catch (Exception ex) {
		}
		return create(keyValue);
	}

	@Override
	public String getScheme() 
	{
		// The scheme name records which key derivation was used, so decryption must pick the same
		// one.
		return (newFormat) ? ALGORITHM_PK_NEW : ALGORITHM_PK;
	}

	@Override
	public String encrypt(String text) throws Exception 
	{
		byte[] textBytes = StringUtils3.getBytes(text, "utf-8");
		return StringUtils3.encodeBase64(cipher.encrypt(key, textBytes));
	}

	@Override
	public String decrypt(String text) throws Exception 
	{
		byte[] textBytes = (StringUtils3.decodeBase64(text));
		return StringUtils3.bytesToString(cipher.decrypt(key, textBytes), "utf-8");
	}

	@Override
	public void clearKey() 
	{
	}

}
