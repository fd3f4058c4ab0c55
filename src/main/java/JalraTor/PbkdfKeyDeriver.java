package JalraTor;

/**
 * Class to derive keys and IV from a pass-phrase and salt key data.
 *
 */
public class PbkdfKeyDeriver {
	// static members
	private static byte[] EMPTY_BYTES = new byte[0];

	// instance members
	private String hashAlgorithm = "MD5";
	private String password = "";
	private byte[] salt = new byte[0];

	/**
	 * Accessor for hash algorithm to be used for key derivation such as "SHA1".
	 * Implements the "hashAlgorithm" parameter in pbkdf1().
	 * @param hashAlgorithm String denoting the hashing algorithm to be used.
	 */
	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * Accessor for setting the pass-phrase to be used to derive the key data.
	 * Implements the "password" parameter in pbkdf1().
	 * @param password String to be used to generate key bytes.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Accessor for setting the salt key data to be used to derive the key.
	 * The salt data is added after the pass-phrase.
	 * Implements the "salt" parameter in pbkdf1().
	 * @param salt Salt key bytes.
	 */
	public void setSalt(byte[] salt) {
		this.salt = salt;
	}

	/**
	 * Derives key and IV data based on the specified hashing algorithm,
	 * the pass-phrase, and a salt key.
	 * @param iterations Denotes the number of iterations to calculate the key data.
	 * @param key Buffer for storage of calculated key bytes.  This may include
	 * zero or more bytes to be used as an IV vector.
	 * @param vector Buffer for storage of calculated IV key bytes.
	 * @throws CryptoException if a cryptography exception has occurred.
	 */
	public void deriveKey(int iterations, byte[] key, byte[] vector) throws CryptoException {
		deriveKeyInto(iterations, key, vector, false);
	}

	/**
	 * Derives key and IV data based on the specified hashing algorithm,
	 * the pass-phrase, and a salt key.
	 * @param iterations Denotes the number of iterations to calculate the key data.
	 * @param key Buffer for storage of calculated key bytes.  This may include
	 * zero or more bytes to be used as an IV vector.
	 * @param vector Buffer for storage of calculated IV key bytes.
	 * @param saltAfter Specifies whether the previous digest is added after the pass-phrase.
	 * @throws CryptoException if a cryptography exception has occurred.
	 */
	public void deriveKeyInto(int iterations, byte[] key, byte[] vector, boolean saltAfter) throws CryptoException {
		// Derive the bytes for the key and initialization vector.
		int bytesNeeded = ((null != key) ? key.length : 0) + ((null != vector) ? vector.length : 0);

		// Derive using the specified hash algorithm and other parameters.
		byte[] newBytes = pbkdf1(iterations, hashAlgorithm, password, salt, bytesNeeded, saltAfter);

		// Copy the appropriate number of bytes to the key and initialization vector.
		int curPos = 0;

		if (null != key) {
			System.arraycopy(newBytes, curPos, key, 0, key.length);
			curPos += key.length;
		}

		if (null != vector) {
			System.arraycopy(newBytes, curPos, vector, 0, vector.length);
			curPos += vector.length;
		}
	}

	/**
	 * Derives key data from the password and salt using the hash length and hash algorithm provided.
	 * Based on the PBKDF1 algorithm; HMAC algorithms are handed to PBKDF2.
	 * @param iterations The number of iterations to calculate the derived key bytes.
	 * @param hashAlgorithm The hash algorithm used to derive the key.
	 * @param password The password to be used for key generation.
	 * @param salt The salt value to be used for key generation.
	 * @param hashLength The number of bytes to calculate for the derived hash.
	 * @param saltAfter Specifies whether the previous digest is added after the password.
	 * @return The derived key bytes.
	 * @throws CryptoException If an error occurs in cryptographic processing for this method.
	 */
	public static byte[] pbkdf1(int iterations, String hashAlgorithm, String password,
			byte[] salt, int hashLength, boolean saltAfter) throws CryptoException {
		// Any algorithm name containing "hmac" in any case is passed to PBKDF2, and the saltAfter
		// setting does not apply to it.
		if (hashAlgorithm.toLowerCase().indexOf("hmac") >= 0) {
			return CryptoFacade.pbkdf2(hashAlgorithm, ByteUtil.toBytes(password), salt, iterations, hashLength);
		}

		if (CryptoFacade.isFipsMode()) {
			throw new CryptoException("PBKDF1 is not supported in FIPS approved mode.");
		}

		CryptoFacade hashEngine = new CryptoFacade();
		hashEngine.initHash(hashAlgorithm);
		byte[] passwordBytes = EMPTY_BYTES;

		if (null != password && password.length() > 0) {
			passwordBytes = ByteUtil.toBytes(password);
		}
		if (null == salt) {
			salt = EMPTY_BYTES;
		}

		byte[] derivedBytes = new byte[hashLength];
		byte[] digest = EMPTY_BYTES;
		int digestCurrentIdx = 0;
		int targetCurrentIdx = 0;
		int resultIdx = 0;

		// Produces digest blocks until hashLength bytes are filled; each block after the first
		// chains in the previous digest. For example, a 24-byte request with MD5 takes two blocks,
		// and 8 bytes of the second one are used.
		while (resultIdx < derivedBytes.length) {
			// Start the next digest.
			hashEngine.resetEngine();

			// Add in the previous block iteration hash if not saltAfter.
			if (!saltAfter) {
				// The first block uses an empty previous digest, so both orderings hash the same
				// data for it.
				hashEngine.updateHash(digest, false);
			}

			// Always add in the pass-phrase.
			hashEngine.updateHash(passwordBytes, false);

			// Add in the previous block iteration hash if saltAfter is true.
			if (saltAfter) {
				hashEngine.updateHash(digest, false);
			}

			// Always add in the salt bytes at the end.
			hashEngine.updateHash(salt, true);
			digest = hashEngine.getDigest();

			// Advance through the remaining iterations.
			for (int n = 1; n < iterations; n++) {
				digest = hashEngine.doHashFinal(digest);
			}

			// Copy digest segment to the result.
			digestCurrentIdx = 0;

			while (resultIdx < derivedBytes.length && digestCurrentIdx < digest.length) {
				derivedBytes[resultIdx++] = digest[digestCurrentIdx++];
			}

			// This counter is incremented but never read.
			targetCurrentIdx++;
		}

		return derivedBytes;
	}
}
