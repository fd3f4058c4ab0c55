package JalraTor;

/**
 * Symmetric ciphers of the Java platform's providers: AES, DES, 3DES, Blowfish, RC2 and RC4 as
 * the platform provider makes them, AES-GCM and ChaCha20-Poly1305 through AeadCipherFactory.
 * Of the options only "FeedbackSize=n" applies here.
 */
public class CipherProviderAlt extends AbstractCipherStream {

	protected BlockCipherBase createEngine(String name) throws CryptoException {
		if (name.equals("aes-gcm") || name.equals("aesgcm") || name.equals("chacha20-poly1305"))
			return new AeadCipherFactory(name, null);
		return new JavaCryptoProvider().createSymmetric(name);
	}

	@Override
	public void initialize(String cipherName, byte[] key, byte[] iv, boolean encrypt, int cipherMode, int paddingMode,
			String options) throws CryptoException {
		this.engine = createEngine(cipherName.toLowerCase());

		int feedbackSize = 0;
		String[] opts = StringUtils3.split(options, ",");
		for (int i = 0; i < opts.length; i++) {
			String[] pair = StringUtils3.split(opts[i], "=");
			if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("FeedbackSize"))
				feedbackSize = Integer.parseInt(pair[1].trim());
		}

		if (key.length > 0)
			this.engine.setKey(key);
		if (iv.length > 0)
			this.engine.setIv(iv);
		if (feedbackSize > 0)
			this.engine.setFeedbackSize(feedbackSize);
		if (cipherMode > 0)
			this.engine.setMode(cipherMode);
		if (paddingMode > 0)
			this.engine.setPadding(paddingMode);

		this.forEncryption = encrypt;
		this.cipher = encrypt ? this.engine.createEncryptor() : this.engine.createDecryptor();
	}
}
