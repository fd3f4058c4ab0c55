/*
 * Wraps an engine in an encrypt/decrypt API where updateKey sets the engine's key, tag length and
 * nonce, then builds the working cipher as an encryptor or decryptor. Every other method uses that
 * cipher, so updateKey must run first. The methods take one of two paths. transform handles whole
 * messages. processBlock's output is cut down to the byte count it reports. The tagged block
 * methods append the cipher's tag bytes after the ciphertext, or split them off the end of the
 * input before decrypting.
 */
package JalraTor;

/**
* Encrypts and decrypts data with a cipher created from the engine.
*/
public abstract class AbstractCipherStream implements BlockCipher {
	protected BlockCipherBase engine;
	protected BlockCipher3 cipher;
	/**
	 * Decides which cipher updateKey builds. encrypt and decrypt run identical code, so this flag
	 * sets the direction, not the method that is called.
	 */
	protected boolean forEncryption;
	
	@Override
	public byte[] encrypt(byte[] data, int start, int end, boolean noTag) throws Exception {
		byte[] output;
		
		if (noTag) {
			output = cipher.transform(data, start, end);
		}
		else {
			// The buffer is sized from end and cut down to the count processBlock returns. For
			// example, end 32 with 16 bytes transferred gives a 16-byte array.
			output = new byte[end];
			int transferred = cipher.processBlock(data, start, end, output, 0);
			if (transferred != end) {
				byte[] buf = new byte[transferred];
				System.arraycopy(output, 0, buf, 0, buf.length);
				output = buf;
			}
		}
		
		return output;
	}

	@Override
	public byte[] decrypt(byte[] data, int start, int end, boolean noTag) throws Exception {
		byte[] output;
		
		if (noTag) {
			output = cipher.transform(data, start, end);
		}
		else {
			output = new byte[end];
			int transferred = cipher.processBlock(data, start, end, output, 0);
			if (transferred != end) {
				byte[] buf = new byte[transferred];
				System.arraycopy(output, 0, buf, 0, buf.length);
				output = buf;
			}
		}
		
		return output;
	}

	@Override
	public void updateKey(byte[] key, int tagLength, byte[] nonce, boolean resetAfter) throws CryptoException {
		// An empty key leaves the engine's current key in place, so only the tag length and nonce
		// change.
		if (key.length > 0) {
			if (engine instanceof SymmetricCipher) {
				((SymmetricCipher)engine).setKey(key);
			} else {
				engine.setKey(key);
			}
		}
		
		// the tag length is given in bytes and set in bits
		((AeadCipherBase)engine).setTagLength(8 * tagLength);
		((AeadCipherBase)engine).setNonce(nonce);

		if (engine instanceof ResettableEngine) {
			// This only ever switches auto-reset on, never off.
			if (resetAfter)
				((ResettableEngine)engine).setAutoReset(true);
		}
		
		if (forEncryption) {
			cipher = engine.createEncryptor();
		}
		else {
			cipher = engine.createDecryptor();
		}
	}

	@Override
	public byte[] encryptBlock(byte[] plaintext, int offset, int length, boolean reinit) throws Exception {
		byte[] output;
		
		if (reinit) {
			// the tag is appended after the encrypted data
			byte[] encryptedData = cipher.transform(plaintext, offset, length);
			byte[] tagData = ((ByteBuffered)cipher).getBytes();

			// With 20 encrypted bytes and a 16-byte tag the result is 36 bytes, with the tag last.
			output = new byte[encryptedData.length + tagData.length];
			System.arraycopy(encryptedData, 0, output, 0, encryptedData.length);
			System.arraycopy(tagData, 0, output, encryptedData.length, tagData.length);
		}
		else {
			output = new byte[length];
			int transferred = cipher.processBlock(plaintext, offset, length, output, 0);
			if (transferred != length) {
				byte[] buf = new byte[transferred];
				System.arraycopy(output, 0, buf, 0, buf.length);
				output = buf;
			}
		}
		
		return output;
	}

	@Override
	public byte[] decryptBlock(byte[] inputData, int offset, int length, boolean tagchecks) throws Exception {
		byte[] output;

		if (tagchecks) {
			// the tag is taken from the end of the input and the rest is decrypted
			byte[] tagblock = new byte[((AeadCipherBase)engine).getTagLength()/8];
			System.arraycopy(inputData, offset+length-tagblock.length, tagblock, 0, tagblock.length);
			
			((ByteBuffered)cipher).setBytes(tagblock);
			output = cipher.transform(inputData, offset, length-tagblock.length);
		}
		else {
			output = new byte[length];
			int transferred = cipher.processBlock(inputData, offset, length, output, 0);
			if (transferred != length) {
				byte[] buf = new byte[transferred];
				System.arraycopy(output, 0, buf, 0, buf.length);
				output = buf;
			}
		}
		
		return output;
	}
	
}
