/*
 * Builds AEAD ciphers (AES-GCM, AES-CCM, ChaCha20-Poly1305) on top of the platform's javax.crypto
 * Cipher, choosing the key type and transformation from the algorithm name given at construction.
 * The factory holds the key, the tag length and a random source. createEngineCore hands back an
 * encrypting engine and createEngineCoreAad a decrypting one, and each builds its Cipher lazily on
 * the first data chunk. Both engines keep the authentication tag in the factory's defaultAad
 * field: encryption writes it there on the final call, and decryption expects it there before the
 * final call. After each final call the engine drops its Cipher, so the next message starts afresh
 * with the current nonce and AAD.
 */
package JalraTor;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class AeadCipherFactory extends AeadCipherBase
{
	/**
	 * Compared with equals below, which is case-sensitive, so only the exact lowercase names take
	 * the AES branches.
	 */
	private String algorithm;
	/**
	 * Provider name passed to Cipher.getInstance and to the random source; null leaves the choice
	 * of provider to the platform.
	 */
	private String impl;
	private RandomProvider random;

	public AeadCipherFactory(String algorithm, String impl) throws CryptoException
	{
		// Valid key sizes are 128 to 256 bits in steps of 8. Valid tag lengths are 96 to 128 bits
		// for GCM, 8 to 128 bits for CCM and 128 bits alone for ChaCha20-Poly1305. The defaults are a
		// 256-bit key and a 96-bit tag, or a 128-bit tag for ChaCha20-Poly1305.
		super.legalBlockSizes = new KeySize[] { new KeySize(128, 128, 0) };
		this.legalKeySizes = new KeySize[] { new KeySize(128, 256, 8) };
		if (algorithm.equals("aesgcm") || algorithm.equals("aes-gcm"))
		{
			this.validTagRanges = new KeySize[] { new KeySize(96, 128, 8) };
		} else if (algorithm.equals("aes-ccm"))
			this.validTagRanges = new KeySize[] { new KeySize(8, 128, 8) };
		else
			this.validTagRanges = new KeySize[] { new KeySize(128, 128, 8) };
		this.keySize = 256;
		this.blockSize = 128;
		this.feedbackSize = 128;
		this.algorithm = algorithm;
		this.impl = impl;
		// Tag length is in bits; "aes-ccm" also starts with "aes", so it defaults to 96 bits like
		// GCM.
		this.setTagLength(algorithm.startsWith("aes") ? 96 : 128);
		random = new RandomProvider(true, impl, null);
	}

	@Override
	public void generateKey() throws CryptoException
	{
		// keySize / 8 bytes is 32 bytes for the default 256-bit key.
		byte[] iv = new byte[this.keySize / 8];
		// The key length follows whatever keySize holds when this runs, so keySize must be set
		// first to get a shorter key.
		random.nextBytes(iv);
		this.setKey(iv);
	}

	@Override
	public void generateIv() throws CryptoException
	{
		// A 12-byte (96-bit) nonce is used for every algorithm here and is passed unchanged to the
		// platform cipher's parameter spec.
		byte[] iv = new byte[12];
    	random.nextBytes(iv);
    	this.setIv(iv);
	}


	@Override
	public ByteBuffered createEngineCore(byte[] key, byte[] addIV, byte[] aad) throws CryptoException {
		// Java platforms supporting GCM only become available after Java SE 7 version
		checkJavaVersion();
		SecretKey secretKey = null;
		// The AES names get an "AES" key. Any other algorithm name gets a "ChaCha20-Poly1305" key,
		// which the engine hands to the platform's ChaCha20-Poly1305 cipher.
		if (algorithm.equals("aesgcm") || algorithm.equals("aes-gcm") || algorithm.equals("aes-ccm"))
			secretKey = new SecretKeySpec(key, "AES");
		else
			secretKey = new SecretKeySpec(key, "ChaCha20-Poly1305");
		// feedbackSize (128) fills the engine's aadSize parameter; the engine stores the key,
		// nonce and AAD and builds no Cipher yet.
		return new GcmEncryptEngine(secretKey, addIV, aad, this.getTagLength(), this.feedbackSize, this.impl);
	}

	@Override
	public ByteBuffered createEngineCoreAad(byte[] key, byte[] addIV, byte[] aad, byte[] tag) throws CryptoException
	{
		// Java platforms supporting GCM only become available after Java SE 7 version
		checkJavaVersion();
		SecretKey secretKey = null;
		if (algorithm.equals("aesgcm") || algorithm.equals("aes-gcm") || algorithm.equals("aes-ccm"))
			secretKey = new SecretKeySpec(key, "AES");
		else
			secretKey = new SecretKeySpec(key, "ChaCha20-Poly1305");
		// The expected tag is only stored here; it is verified when the decrypting engine
		// processes its final chunk.
		return new GcmDecryptEngine(secretKey, addIV, aad, tag, this.getTagLength(), this.feedbackSize, this.impl);
	}

	/**
	 * The ciphers of AES/GCM and AES/CCM modes need to check java version first,
	 * Because it is supported only after Java SE 7.
	 *
	 * @throws CryptoException
	 */
	public static void checkJavaVersion() throws CryptoException
	{
		String javaVersion = System.getProperty("java.version");
		// Versions up to 8 read like "1.8.0_292", so the leading "1." is cut off before the major
		// number is parsed.
		if (javaVersion.startsWith("1.")) {
			javaVersion = ByteUtil.substring(javaVersion, 2);
		}
		// The major number ends at the first '.' or '-', or at the end of the string: "17.0.2"
		// gives 17, "21-ea" gives 21, and "1.6.0_45" after the cut gives 6, which is rejected.
		int commaIndex = javaVersion.indexOf('.');
		int escapeIndex = javaVersion.indexOf('-');
		int v = commaIndex > -1 ? commaIndex : (escapeIndex > -1 ? escapeIndex : javaVersion.length());
		int majorVersion = Integer.parseInt(javaVersion.substring(0, v));
		if (majorVersion <= 6)
			throw new CryptoException("AEAD cipher only support after Java SE 7.");
	}

	/**
	 * processBlock streams chunks through the Cipher, and transformFinalBlock ends the message and
	 * returns all remaining ciphertext, while the tag is left in the factory for getBytes.
	 */
	class GcmEncryptEngine extends BlockCipherMode2 implements ByteBuffered
	{
		private javax.crypto.Cipher cipher;
		private byte[] iv = null;
		private byte[] aad = null;
		private SecretKey key = null;
		private String impl;

		protected GcmEncryptEngine(SecretKey key, byte[] addIV, byte[] aad, int numTagBits, int aadSize, String impl) throws CryptoException {
			super(addIV, 16, 16, 1, 1, aadSize);
			this.streamMode = true;
			this.authenticated = true;
			this.nativeEngine = true;
			this.key = key;
			this.iv = addIV;
			this.aad = aad;
			this.impl = impl;
			// Use the specified number of tag bits
			AeadCipherFactory.this.setTagLength(numTagBits);
			// Null tells updateCipher to create and initialise a fresh Cipher on its next call.
			this.cipher = null;
		}

		/**
		 * No-op for encryption, because the tag is produced here rather than supplied.
		 */
		@Override
		public void setBytes(byte[] bytes) {
		}

		/**
		 * Holds this message's tag only after processFinal has run; before that it returns
		 * whatever the factory field last held.
		 */
		@Override
		public byte[] getBytes() {
			return AeadCipherFactory.this.defaultAad;
		}

		/**
		 * Despite its name this only swaps in a new nonce, AAD and tag length, and they take
		 * effect only once the current Cipher has been dropped, so it belongs between messages.
		 */
		@Override
		public void checkTag(byte[] addIV, byte[] aad, int numTagBits) throws CryptoException
		{
			this.iv = addIV;
			this.aad = aad;
			AeadCipherFactory.this.setTagLength(numTagBits);
		}

		/**
		 * The platform Cipher in updateCipher does all the work, so this block-level path must not
		 * be reached.
		 */
		@Override
		protected void encryptBlock() throws Exception {
			// We should not call this method
			throw new CryptoException("Fips should not call encrypt.");
		}

		protected int updateCipher(byte[] dataChunk, int offset, int len, byte[] outputChunk, int outputOff) throws Exception {
			// The Cipher is built on the first chunk of each message, so iv and aad must be set
			// before then; later chunks reuse it.
			if (this.cipher == null) {
				String modeText1, modeText2 = null;
				// "aes-ccm" gets CCM and "chacha20-poly1305" gets ChaCha20-Poly1305; every other
				// name, both GCM spellings included, takes AES/GCM.
				if (AeadCipherFactory.this.algorithm.equals("aes-ccm"))
				{
					modeText1 = "AES/CCM/NoPadding";
					modeText2 = "javax.crypto.spec.GCMParameterSpec";
				}
				else if (AeadCipherFactory.this.algorithm.equals("chacha20-poly1305"))
					modeText1 = "ChaCha20-Poly1305";
				else
				{
					modeText1 = "AES/GCM/NoPadding";
					modeText2 = "javax.crypto.spec.GCMParameterSpec";
				}
				if (this.impl == null) {
					this.cipher = javax.crypto.Cipher.getInstance(modeText1);
				} else {
					this.cipher = javax.crypto.Cipher.getInstance(modeText1, this.impl);
				}
				// ChaCha20-Poly1305 takes its nonce in a plain IvParameterSpec, with no tag length.
				Object spec = new javax.crypto.spec.IvParameterSpec(iv);
				// For the AES modes the nonce goes into a GCMParameterSpec that carries the tag
				// length in bits; it is created by reflection, so a missing class fails here as
				// ClassNotFoundException.
				if (modeText2 != null)
					spec = Class.forName(modeText2).getConstructor(int.class, byte[].class).newInstance(AeadCipherFactory.this.getTagLength(), iv);
				this.cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, this.key, (java.security.spec.AlgorithmParameterSpec)spec);
				// The AAD must reach the Cipher before any data, which is why it is fed once in
				// this setup step.
				java.lang.reflect.Method method = javax.crypto.Cipher.class.getMethod("updateAAD", byte[].class);
				method.invoke(this.cipher, this.aad);
			}
			// The cipher may hold data back, so this can write fewer than len bytes; the count
			// actually written is returned.
			return this.cipher.update(dataChunk, offset, len, outputChunk, outputOff);
		}

		protected byte[] processFinal(byte[] dataChunk, int offset, int len) throws Exception {
			if ((offset + len) > dataChunk.length)
				throw new Exception("Offset and length combination goes beyond bounds of array.");
			byte[] temp = new byte[len];
			int outputOff = 0;
			// outputOff counts the ciphertext bytes already in temp; the rest comes back from
			// doFinal.
			outputOff = updateCipher(dataChunk, offset, len, temp, 0);
			// Process tag bytes
			AeadCipherFactory.this.defaultAad = this.cipher.doFinal();
			// Dropping the Cipher makes the next message start from a newly initialised one.
			this.cipher = null;

			// doFinal returns the held-back ciphertext followed by the tag, so its length minus
			// the tag bytes must equal the bytes still owed: with len 20, 16 bytes from update and
			// a 96-bit tag, doFinal gives 4 + 12 = 16 bytes, and 16 - 12 = 20 - 16.
			if (AeadCipherFactory.this.defaultAad.length - AeadCipherFactory.this.getTagLength() / 8 != len - outputOff) {
				throw new Exception("Tag size invalid.");
			}

			// Moves the held-back ciphertext into temp after the streamed part, then keeps only
			// the trailing tag in defaultAad; in the example, 4 bytes are copied and 12 remain.
			if (outputOff < len) {
				System.arraycopy(AeadCipherFactory.this.defaultAad, 0, temp, outputOff, len - outputOff);
				AeadCipherFactory.this.defaultAad = ByteUtil.subArray(AeadCipherFactory.this.defaultAad, len - outputOff, (AeadCipherFactory.this.defaultAad.length - (len - outputOff)));
			}

			return temp;
		}

		@Override
		public byte[] transformFinalBlock(byte[] dataChunk, int offset, int len) throws Exception
		{
			return processFinal(dataChunk, offset, len);
		}

		@Override
		public int processBlock(byte[] dataChunk, int offset, int len, byte[] outputArray, int outputOffset) throws Exception
		{
			return updateCipher(dataChunk, offset, len, outputArray, outputOffset);
		}
	}

	/**
	 * The expected tag sits in the factory's defaultAad, set by the constructor, init or setBytes,
	 * and is fed to the Cipher on the final call, where a mismatch makes doFinal throw.
	 */
	class GcmDecryptEngine extends BlockCipherMode implements ByteBuffered
	{
		private javax.crypto.Cipher cipher;
		private byte[] iv = null;
		private byte[] aad = null;
		private SecretKey key = null;
		private String impl;

		protected GcmDecryptEngine(SecretKey key, byte[] addIV, byte[] aad, byte[] tag, int numTagBits, int aadSize, String impl) throws CryptoException
		{
			super(addIV, 16, 16, 1, 1, aadSize);
			this.streamMode = true;
			this.authenticated = true;
			this.nativeEngine = true;
			this.key = key;
			this.iv = addIV;
			this.aad = aad;
			// Stored on the factory rather than the engine, so whichever engine or call sets it
			// last wins.
			AeadCipherFactory.this.defaultAad = tag;
			this.impl = impl;
			// Use the specified number of tag bits
			AeadCipherFactory.this.setTagLength(numTagBits);
			this.cipher = null;
		}

		/**
		 * Prepares the next message; the new nonce and AAD apply only once the current Cipher has
		 * been dropped.
		 */
		@Override
		public void init(byte[] addIV, byte[] aad, byte[] tag, int numTagBits) throws CryptoException
		{
			this.iv = addIV;
			this.aad = aad;
			AeadCipherFactory.this.defaultAad = tag;
			AeadCipherFactory.this.setTagLength(numTagBits);
		}

		@Override
		protected void cipherBlock() throws Exception {
			// We should not call this method
			throw new CryptoException("Fips should not call decrypt.");
		}

		/**
		 * Same lazy one-time setup as the encrypting engine, but the Cipher is initialised in
		 * DECRYPT_MODE.
		 */
		protected int updateCipher(byte[] dataChunk, int offset, int len, byte[] outputChunk, int outputOff) throws Exception {
			if (this.cipher == null) {
				String modeText1, modeText2 = null;
				if (AeadCipherFactory.this.algorithm.equals("aes-ccm"))
				{
					modeText1 = "AES/CCM/NoPadding";
					modeText2 = "javax.crypto.spec.GCMParameterSpec";
				}
				else if (AeadCipherFactory.this.algorithm.equals("chacha20-poly1305"))
					modeText1 = "ChaCha20-Poly1305";
				else
				{
					modeText1 = "AES/GCM/NoPadding";
					modeText2 = "javax.crypto.spec.GCMParameterSpec";
				}
				if (this.impl == null) {
					this.cipher = javax.crypto.Cipher.getInstance(modeText1);
				} else {
					this.cipher = javax.crypto.Cipher.getInstance(modeText1, this.impl);
				}
				// ChaCha20-Poly1305 takes its nonce in a plain IvParameterSpec, with no tag length.
				Object spec = new javax.crypto.spec.IvParameterSpec(iv);
				if (modeText2 != null)
					spec = Class.forName(modeText2).getConstructor(int.class, byte[].class).newInstance(AeadCipherFactory.this.getTagLength(), iv);
				this.cipher.init(javax.crypto.Cipher.DECRYPT_MODE, this.key, (java.security.spec.AlgorithmParameterSpec)spec);
				java.lang.reflect.Method method = javax.crypto.Cipher.class.getMethod("updateAAD", byte[].class);
				method.invoke(this.cipher, this.aad);
			}
			return this.cipher.update(dataChunk, offset, len, outputChunk, outputOff);
		}

		protected byte[] processFinal(byte[] dataChunk, int offset, int len) throws Exception {
			if ((offset + len) > dataChunk.length)
				throw new Exception("Offset and length combination goes beyond bounds of array.");
			// A missing tag is refused unless the tag length is zero.
			if (AeadCipherFactory.this.defaultAad.length <= 0 && AeadCipherFactory.this.getTagLength() != 0) // mac of algorithm mode is mandatory
				throw new ProtocolException("Tag must be specified.");
			String messageStr = "Failed to decrypt: invalid cipher/tag.";
			// The tag must be exactly tagLength/8 bytes, such as 12 for a 96-bit tag; a mismatch
			// fails with code 2001 before any data is decrypted.
			if (AeadCipherFactory.this.getTagLength()/8 != AeadCipherFactory.this.defaultAad.length)
				throw new ProtocolException(2001, messageStr);
			byte[] temp = new byte[len];
			int outputOff = 0;
			outputOff = updateCipher(dataChunk, offset, len, temp, 0);
			// JCE AEAD decryption takes the tag as the tail of the ciphertext, so passing it to
			// doFinal completes the input and verifies it; a wrong tag throws AEADBadTagException
			// and no plaintext is returned.
			byte[] finalbuf = this.cipher.doFinal(AeadCipherFactory.this.defaultAad);
			this.cipher = null;
			// Providers that hold back all plaintext until the tag is verified return 0 from
			// update, so finalbuf alone is the whole result; otherwise the two parts are joined.
			if (outputOff == 0) {
				return finalbuf;
			} else {
				byte[] out = new byte[outputOff + finalbuf.length];
				System.arraycopy(temp, 0, out, 0, outputOff);
				System.arraycopy(finalbuf, 0, out, outputOff, finalbuf.length);
				return out;
			}
		}

		@Override
		public byte[] transformFinalBlock(byte[] dataChunk, int offset, int len) throws Exception
		{
			return processFinal(dataChunk, offset, len);
		}

		@Override
		public int processBlock(byte[] dataChunk, int offset, int len, byte[] outputArray, int outputOffset) throws Exception
		{
			return updateCipher(dataChunk, offset, len, outputArray, outputOffset);
		}

		/**
		 * Sets the expected tag for the next final call.
		 */
		@Override
		public void setBytes(byte[] tag) {
			AeadCipherFactory.this.defaultAad = tag;
		}

		@Override
		public byte[] getBytes() {
			return AeadCipherFactory.this.defaultAad;
		}
	}

}
