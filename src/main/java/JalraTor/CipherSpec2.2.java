package JalraTor;

public class CipherSpec2 extends AbstractSqlProvider
{    
    public CipherSpec2() {
       // The key range is 112 to 128 bits in steps of 8, or 40 to 128 bits when weak keys are
       // allowed.
       keySizes = new KeySize[] { new KeySize(AesConfig.allowWeakKeyLengths ? 40 : 112, 128, 8) };
       blockSizes = new KeySize[] { new KeySize(64, 64, 0) };
       // The IV and block sizes are both 64 bits, which is 8 bytes.
       ivBits = 64;
       blockBits = 64;
       keyBits = 128;
       mode = 1;
       padding = 1;
    }

    @Override
    public BlockCipher3 createEncryptor(byte[] key, byte[] iv) throws CryptoException {
       return new Encryptor(key, iv, mode, padding, blockBits);
    }

    @Override
    public BlockCipher3 createDecryptor(byte[] key, byte[] iv) throws CryptoException {
       return new Decryptor(key, iv, mode, padding, blockBits);
    }

    @Override
    public void generateKey() throws CryptoException {
       // A 128-bit key gives 16 random bytes.
       setKey(CryptoUtil.randomBytes(keyBits / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
       setIv(CryptoUtil.randomBytes(ivBits / 8));
    }

    @Override
    public void setKey(byte[] keyData) throws CryptoException {
       super.setKey(keyData);
    }  
}
