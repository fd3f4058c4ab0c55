/*
 * Abstract AEAD layer over SymmetricCipher that stores a nonce, a tag length, default associated
 * data and the allowed tag ranges, and leaves engine construction to subclasses. Encryptors come
 * from createEngineCore with the stored nonce; decryptors come from createEngineCoreAad with the
 * stored nonce and defaultAad. The no-argument createEncryptor generates a key first if none is
 * set. setNonce and setIv store copies, so the nonce must be set before the engine meant to use it
 * is created.
 */
package JalraTor;

// Base class for authenticated encryption (AEAD) ciphers.

public abstract class AeadCipherBase extends SymmetricCipher {
    protected byte[] defaultAad = new byte[0]; // aad = Associated Authentication Data

    /**
     * Starts empty rather than null, so engines built before setNonce still receive an array.
     */
    private byte[] nonce = new byte[0];
    private int tagLength;

    // Allowed tag lengths, as min/max/step ranges.
    protected KeySize[] validTagRanges = null;

    public void setNonce(byte[] nonce) {
        // Cloned so later edits to the caller's array do not change the nonce of engines built
        // afterwards.
        this.nonce = nonce.clone();
    }

    public int getTagLength() {
        return tagLength;
    }

    public void setTagLength(int length) throws CryptoException {
        // Zero bypasses the range check; any other length must appear in one of validTagRanges.
        if (length == 0 || isValidTagLength(length)) {
            this.tagLength = length;
        } else
        {
            throw new CryptoException("Tag length is not valid.");
        }
    }

    @Override
    public void setIv(byte[] iv) {
        // Stored as a copy, like the nonce.
        this.iv = iv.clone();
    }

    public abstract ByteBuffered createEngineCore(byte[] key, byte[] iv, byte[] nonce) throws CryptoException;
    public abstract ByteBuffered createEngineCoreAad(byte[] key, byte[] iv, byte[] nonce, byte[] aad) throws CryptoException;

    @Override
    public BlockCipher3 createEncryptor() throws CryptoException {
        // Only this no-argument encryptor fills in a missing key; the decryptor uses whatever key
        // is already stored.
        if (key == null) {
            generateKey();
        }

        return this.createEngine(key, iv, nonce);
    }

    @Override
    public BlockCipher3 createDecryptor() throws CryptoException {
        return createEngineWithAad(key, iv, nonce);
    }

    @Override
    public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        return createEngineCore(key, iv, nonce);
    }

    @Override
    public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        return createEngineCoreAad(key, iv, nonce, defaultAad);
    }

    public ByteBuffered createEngine(byte[] key, byte[] iv, byte[] nonce) throws CryptoException {
        return createEngineCore(key, iv, nonce);
    }

    public ByteBuffered createEngineWithAad(byte[] key, byte[] iv, byte[] nonce) throws CryptoException {
        return createEngineCoreAad(key, iv, nonce, defaultAad);
    }

    /**
     * Enumerates min, min+step, … up to max for each range; with min 12, max 16, step 2, lengths
     * 12, 14 and 16 are accepted and 13 is not.
     */
    private boolean isValidTagLength(int tLength) {
        for(int x = 0; x < this.validTagRanges.length; x++) {
            KeySize range = this.validTagRanges[x];
            for(int y = range.getMin(); y <= range.getMax(); y += range.getStep()) {
                if(y == tLength) {
                    return true;
                }
            }
        }
        return false;
    }
}
