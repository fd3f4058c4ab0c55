package JalraTor;

/**
 * This class represents the Salsa20 cipher.
 */
public class Salsa20CipherFactory extends SymmetricCipher
{
	/**
	 * Starting block counter passed to each new encryptor and decryptor.
	 */
	protected long counter = 0;
	
    private int rounds = 0;
    /**
     * Defaults to 1; passed unchanged to each new encryptor and decryptor.
     */
    private int variant = 1;

    /**
     * Initializes a new instance of the Salsa20 class.
     */
    public Salsa20CipherFactory() {
        // Keys may be 128 or 256 bits, in 128-bit steps.
        legalKeySizes = new KeySize[] { 
            new KeySize(128, 256, 128)
            };
        legalBlockSizes = new KeySize[] {
            new KeySize(512, 512, 0)
            };
        blockSize = 512;
        // ivSize is in bits, so generateIv produces 512 / 8 = 64 bytes.
        feedbackSize = 512;
        keySize = 256;
        rounds = 20;
        padding = 0x01;
    }

    /**
     * Specifies the number of rounds to use in the algorithm when transforming data.
     *
     * @param   rounds specifies the number of rounds. The accepted values are 8, 12, and 20.
     *
     * @throws  CryptoException if the rounds value is not supported
     */
    public void setRounds(int rounds) throws CryptoException {
        // Only takes effect for ciphers created after the call; cipher objects already created
        // keep the value they were given.
        if (rounds != 8 && rounds != 12 && rounds != 20)
            throw new CryptoException("The number of rounds must be 8, 12, or 20.");
        
        this.rounds = rounds;
    }

    /**
     * The variant to use when transforming data.
     */
    public void setVariant(int variant) {
        this.variant = variant;
    }

    /**
     * Stores a copy of the initialization vector to use when transforming data.
     */
    @Override
    public void setIv(byte[] iv) {
        // Cloned so later changes to the caller's array do not alter the stored IV; a null
        // argument throws NullPointerException.
        this.iv = iv.clone();
    }

    /**
     * Generates a random key for the algorithm.
     * @throws CryptoException 
     */
    @Override
    public void generateKey() throws CryptoException {
        // keySize is in bits; the default 256 gives 32 random bytes.
        setKey(CryptoUtils.randomBytes(keySize / 8));
    };

    /**
     * Generates a random initialization vector.
     * @throws CryptoException 
     */
    @Override
    public void generateIv() throws CryptoException {
        setIv(CryptoUtils.randomBytes(feedbackSize / 8));
    };

    /**
     * Creates a symmetric Salsa20 encryptor object using the key and the
     * initialization vector (IV).
     *
     * @param   key a new secret key to use from the new cipher object.
     * @param   iv a new initialization vector to use in the new cipher object.
     * @return  a reference to the newly created Salsa20 encryptor object.
     * @throws  CryptoException
     */
    @Override
    public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        // The counter, rounds and variant are copied into the new object at creation time.
        return new BlockDecoder(key, iv, mode, padding, counter, rounds, variant);
    }

    /**
     * Creates a symmetric Salsa20 decryptor object using the key and the IV.
     *
     * @param   key a new secret key to use for the new cipher object.
     * @param   iv a new initialization vector to use for the new cipher object.
     * @return  a reference to the newly created Salsa20 decryptor object.
     * @throws  CryptoException
     */
    @Override
    public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        return new StreamWorker(key, iv, mode, padding, counter, rounds, variant);
    }
}
