/*
 * Configures a symmetric block cipher with a fixed 128-bit key and 64-bit block and feedback size,
 * and hands encryption and decryption to separate engine classes built from the current mode,
 * padding and feedback settings.
 */
package JalraTor;

public class IdeaCipherFactory extends SymmetricCipher {
    public IdeaCipherFactory() {
        this.legalKeySizes = new KeySize[]{new KeySize(128, 128, 0)};
        this.legalBlockSizes = new KeySize[]{new KeySize(64, 64, 0)};
        this.blockSize = 64;
        this.feedbackSize = 64;
        this.keySize = 128;
        this.mode = 1;
        this.padding = 1;
    }

    @Override
    public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        return new BlockCipherEngine(key, iv, this.mode, this.padding, this.feedbackSize);
    }

    @Override
    public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        return new BlockCipherDecryptor(key, iv, this.mode, this.padding, this.feedbackSize);
    }

    @Override
    public void generateKey() throws CryptoException {
        // keySize / 8 gives 16 random bytes; generateIv likewise draws blockSize / 8 = 8 bytes.
        setKey(CryptoUtils.randomBytes(this.keySize / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        setIv(CryptoUtils.randomBytes(this.blockSize / 8));
    }

    @Override
    public void setKey(byte[] key) throws CryptoException {
        super.setKey(key);
    }
}
