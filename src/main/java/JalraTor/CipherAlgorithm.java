/*
 * Wraps a javax.crypto Cipher behind the SymmetricCipher interface. The constructor turns an
 * algorithm name into legal key and block sizes and default mode and padding codes. generateKey
 * and generateIv fill in the key and IV, and createEncryptor or createDecryptor builds an inner
 * transform that passes all data to a Cipher. Mode and padding are small integer codes that
 * getModeName and getPaddingName turn into transformation strings. Each transform builds its
 * Cipher on the first block and reuses it afterwards, so key, IV and transformation are fixed once
 * processing starts.
 */
package JalraTor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CipherAlgorithm extends SymmetricCipher
{
	private String algorithm;
	private String provider;
	/**
	 * Source of IV bytes, built with the same provider name as the ciphers.
	 */
	private RandomProvider random;
	/**
	 * Created on the first generateKey call and kept, so it stays initialised with the keySize in
	 * force at that first call.
	 */
	private KeyGenerator keyGenerator = null;
	
	public CipherAlgorithm(String algorithm, String provider)
	{
		// Upper-casing makes the name match regardless of case; two aliases are then replaced by
		// the standard names DESede and ARCFOUR.
		this.algorithm = algorithm.toUpperCase();
		this.provider = provider;
		
		if (this.algorithm.equals("AES"))
		{
			this.legalKeySizes = new KeySize[] { new KeySize(128, 256, 64)};
			this.legalBlockSizes = new KeySize[] { new KeySize(128, 128, 0)};
			this.blockSize = 128;
			this.feedbackSize = 128;
			this.keySize = 256;
			// Mode 1 is CBC and padding 1 is NoPadding, per getModeName and getPaddingName; every
			// branch below starts from the same padding.
			this.mode = 1;
			this.padding = 1;
		}
		else if (this.algorithm.equals("3DES") || this.algorithm.equals("TRIPLEDES"))
		{
			this.algorithm = "DESede";
			this.legalKeySizes = new KeySize[] { new KeySize(128, 192, 64)};
			this.keySize = 128;
			this.blockSize = 64;
			this.feedbackSize = 64;
			this.mode = 1;
			this.padding = 1;
		}
		else if (this.algorithm.equals("DES"))
		{
			this.legalKeySizes = new KeySize[] { new KeySize(64, 64, 0)};
			this.legalBlockSizes = new KeySize[] { new KeySize(64, 64, 0)};
			this.blockSize = 64;
			this.feedbackSize = 64;
			this.keySize = 64;
			this.mode = 1;
			this.padding = 1;
		}
		else if (this.algorithm.equals("BLOWFISH"))
		{
			// When SettingsBase allows weak key lengths, the lower bound drops to 32 bits;
			// otherwise it is 112.
			this.legalKeySizes = new KeySize[] { new KeySize(SettingsBase.allowWeakKeyLengths ? 32 : 112, 448, 1)};
			this.legalBlockSizes = new KeySize[] { new KeySize(64, 64, 0)};
			this.blockSize = 64;
			this.feedbackSize = 64;
			this.keySize = 128;
			this.mode = 1;
			this.padding = 1;
		}
		else if (this.algorithm.equals("RC2"))
		{
			this.legalKeySizes = new KeySize[] { new KeySize(SettingsBase.allowWeakKeyLengths ? 8 : 112, 128, 8)};
			this.legalBlockSizes = new KeySize[] { new KeySize(64, 64, 0)};
			this.blockSize = 64;
			this.feedbackSize = 64;
			this.keySize = 64;
			this.mode = 1;
			this.padding = 1;
		}
		else if (this.algorithm.equals("RC4") || this.algorithm.equals("ARCFOUR"))
		{
			this.algorithm = "ARCFOUR";
			this.legalKeySizes = new KeySize[] { new KeySize(SettingsBase.allowWeakKeyLengths ? 8 : 112, 2048, 8)};
			this.legalBlockSizes = new KeySize[] { new KeySize(8, 2048, 8)};
			this.blockSize = 64;
			this.feedbackSize = 64;
			this.keySize = 128;
			// RC4 is a stream cipher, so it gets mode 2 (ECB), which the transforms read as "pass
			// no IV"; its 64-bit blockSize still makes generateIv produce 8 bytes.
			this.mode = 2;
			this.padding = 1;
		}

		this.random = new RandomProvider(true, provider, null);
	}
	
    @Override
    public void generateKey() throws CryptoException
    {
		if (this.keyGenerator == null)
		{
			try
			{
				if (this.provider != null)
	               this.keyGenerator = KeyGenerator.getInstance(this.algorithm, this.provider);
	            else
	               this.keyGenerator = KeyGenerator.getInstance(this.algorithm);
			}
			catch (Exception ex)
			{
				throw new CryptoException(ex.getMessage());
			}
					
			// keySize is in bits, the unit KeyGenerator.init takes, e.g. 256 for the AES default.
			this.keyGenerator.init(keySize);
		}
		
		// getEncoded gives the raw key bytes, e.g. 32 bytes for a 256-bit AES key.
		this.setKey(this.keyGenerator.generateKey().getEncoded());
    }
    
    @Override
    public void generateIv() throws CryptoException
    {
		// blockSize is in bits, so AES gets a 16-byte IV and DES, 3DES, Blowfish and RC2 get 8
		// bytes.
		byte[] iv = new byte[this.blockSize / 8];
		this.random.nextBytes(iv);
		this.setIv(iv);
    }
    
    @Override
    public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException
    {
    	// The block size is passed in bytes but the feedback size stays in bits, as the BCFIPS
    	// CFB/OFB transformation string uses it.
    	return new Encryptor(key, iv, this.mode, this.padding, this.blockSize / 8, this.feedbackSize, this.algorithm, this.provider);
    }
    
    @Override
    public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException
    {
		return new Decryptor(key, iv, this.mode, this.padding, this.blockSize / 8, this.feedbackSize, this.algorithm, this.provider);
    }

	public static String getModeName(int mode)
	{
		// A code outside 1 to 6 leaves the mode segment of the transformation empty.
		switch (mode)
		{
		case 1:
			return "CBC";
		case 2:
			return "ECB";
		case 3:
			return "OFB";
		case 4:
			return "CFB";
		case 5:
			return "CTS";
		case 6:
			return "CTR";
		}
	
		return "";
	}
	
	public static String getPaddingName(int padding, String provider) throws CryptoException
	{
		switch (padding)
		{
		case 1:
			return "NoPadding";
		case 2:
			// With no provider named, the JDK name PKCS5Padding is used; with a provider,
			// PKCS7Padding is requested.
			if (provider == null)
				return "PKCS5Padding";
			return "PKCS7Padding";
		case 3:
			// Code 3 is refused instead of being mapped to a name.
			throw new CryptoException("Invalid padding mode.");
		case 4:
			return "X9.23Padding";
		case 5:
			return "ISO10126-2Padding";
		}
	
		return "";
	}
	
	/**
	 * Encrypting transform: all data goes through a Cipher in processBlock and
	 * transformFinalBlock, so the base class's per-block routine encryptBlock only throws.
	 */
	class Encryptor extends BlockCipherMode2
	{
		private Cipher cipher = null;
		private byte[] key;
		private String algorithm;
		private String transformation;
		private String provider;
		
		Encryptor(byte[] key, byte[] iv, int mode, int padding, int blockSize, int feedbackBits, String algorithm, String provider) throws CryptoException
		{
			super(iv, blockSize, blockSize, mode, padding, feedbackBits);
			this.algorithm = algorithm;
			
			// For the BCFIPS provider in OFB (3) or CFB (4), the feedback bits are appended to the
			// mode, e.g. AES with 128 gives "AES/CFB128/NoPadding".
			if (provider != null && provider.equalsIgnoreCase("BCFIPS") && feedbackBits > 0 && (mode == 3 || mode == 4))
				this.transformation = algorithm + "/" + getModeName(mode) + feedbackBits + "/" + getPaddingName(padding, this.provider);
			else if (algorithm.equalsIgnoreCase("arcfour"))
			{
				// ARCFOUR ignores the requested mode; setting mode 2 makes initCipher pass no IV.
				this.mode = 2;
				this.transformation = "ARCFOUR/ECB/NoPadding";
			}
			else
				this.transformation = algorithm + "/" + getModeName(mode) + "/" + getPaddingName(padding, this.provider);
			
			// a 16-byte (two-key) triple DES key is extended to 24 bytes by repeating the first part
			if (algorithm.equalsIgnoreCase("DESede") && key.length == 16)
			{
				this.key = new byte[24];
				System.arraycopy(key, 0, this.key, 0, 16);
				// Copies bytes 0 to 7 again into bytes 16 to 23, so the 24-byte key reads K1 K2
				// K1.
				System.arraycopy(key, 0, this.key, 16, 8);
			}
			else
				this.key = key;
				
			this.provider = provider;
		}
		
	    @Override
	    protected void encryptBlock() throws Exception
	    {
	        throw new ProtocolException("Fips should not call encrypt.");
	    }
	    
	    @Override
	    public int processBlock(byte[] input, int off, int len, byte[] output, int padding) throws Exception
	    {
	    	this.initCipher();
			
			// update can return null when the input does not yet complete a block; the bytes stay
			// buffered in the Cipher and 0 is reported.
			byte[] outputBytes = this.cipher.update(input, off, len);
			
			if (outputBytes == null)
				return 0;
			
			// The parameter named padding serves as the write offset into output.
			System.arraycopy(outputBytes, 0, output, padding, outputBytes.length);
			return outputBytes.length;
	    }
	    
	    @Override
	    public byte[] transformFinalBlock(byte[] input, int off, int len) throws Exception
	    {
	    	this.initCipher();
	    	// doFinal flushes buffered bytes and applies any padding; the Cipher then goes back to
	    	// its initialised state with the same key and IV.
	    	return this.cipher.doFinal(input, off, len);
	    }
	    
	    private void initCipher() throws Exception
	    {
			// One Cipher per transform, so later calls keep its internal chaining state.
			if (this.cipher != null)
				return;
		   	
	    	if (this.provider != null)
			    this.cipher = Cipher.getInstance(this.transformation, this.provider);
			else
			    this.cipher = Cipher.getInstance(this.transformation);
			
			// Mode 2 (ECB, also forced for ARCFOUR) takes no IV, so null is passed; other modes
			// need iv to be one block long, e.g. 16 bytes for AES.
			this.cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(this.key, this.algorithm), this.mode == 2 ? null : new IvParameterSpec(this.iv));
	    }
	}
	
	/**
	 * Decrypting counterpart of Encryptor, built the same way but extending BlockCipherMode and
	 * opening the Cipher in DECRYPT_MODE.
	 */
	class Decryptor extends BlockCipherMode
	{
		private Cipher cipher = null;
		private byte[] key;
		private String algorithm;
		private String transformation;
		private String provider;
		
		Decryptor(byte[] key, byte[] iv, int mode, int padding, int blockSize, int feedbackBits, String algorithm, String provider) throws CryptoException
		{
			super(iv, blockSize, blockSize, mode, padding, feedbackBits);
			this.algorithm = algorithm;
			
			if (provider != null && provider.equalsIgnoreCase("BCFIPS") && feedbackBits > 0 && (mode == 3 || mode == 4))
				this.transformation = algorithm + "/" + getModeName(mode) + feedbackBits + "/" + getPaddingName(padding, this.provider);
			else if (algorithm.equalsIgnoreCase("arcfour"))
			{
				this.mode = 2;
				this.transformation = "ARCFOUR/ECB/NoPadding";
			}
			else
				this.transformation = algorithm + "/" + getModeName(mode) + "/" + getPaddingName(padding, this.provider);
			
			// a 16-byte (two-key) triple DES key is extended to 24 bytes by repeating the first part
			if (algorithm.equalsIgnoreCase("DESede") && key.length == 16)
			{
				this.key = new byte[24];
				System.arraycopy(key, 0, this.key, 0, 16);
				System.arraycopy(key, 0, this.key, 16, 8);
			}
			else
				this.key = key;
				
			this.provider = provider;
		}
		
		@Override
		protected void cipherBlock() throws Exception
	    {
	        // Data is decrypted through the Cipher in processBlock instead, so this routine only
	        // throws.
	        throw new ProtocolException("Fips should not call decrypt.");
	    }

	    @Override
	    public int processBlock(byte[] input, int off, int len, byte[] output, int padding) throws Exception
	    {
	    	this.initCipher();
			
			byte[] outputBytes = this.cipher.update(input, off, len);
			
			if (outputBytes == null)
				return 0;
			
			System.arraycopy(outputBytes, 0, output, padding, outputBytes.length);
			return outputBytes.length;
	    }
	    
	    @Override
	    public byte[] transformFinalBlock(byte[] input, int off, int len) throws Exception
	    {
	    	this.initCipher();
	    	// With a padding scheme in use, doFinal strips it, so the result can be shorter than
	    	// len.
	    	return this.cipher.doFinal(input, off, len);
	    }
	    
	    private void initCipher() throws Exception
	    {
			if (this.cipher != null)
				return;
		   	
	    	if (this.provider != null)
			    this.cipher = Cipher.getInstance(this.transformation, this.provider);
			else
			    this.cipher = Cipher.getInstance(this.transformation);
			
			this.cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(this.key, this.algorithm), this.mode == 2 ? null : new IvParameterSpec(this.iv));
	    }
	}
}
