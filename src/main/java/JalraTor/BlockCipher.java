/*
 * Declares a cipher contract: setup takes algorithm, key, IV, mode, key size and padding, then
 * paired encrypt and decrypt calls transform an offset and length slice of a byte array.
 */
package JalraTor;

public interface BlockCipher {

    void initialize(String algorithm, byte[] key, byte[] iv,
                    boolean keyAgreement, int mode, int keySize, String padding) throws CryptoException;

    byte[] encrypt(byte[] bytes, int offset, int length, boolean bool) throws Exception;

    byte[] decrypt(byte[] bytes, int offset, int length, boolean bool) throws Exception;

    void updateKey(byte[] key, int tagLength, byte[] nonce, boolean resetAfter) throws CryptoException;

    byte[] encryptBlock(byte[] bytes, int offset, int length, boolean bool) throws Exception;

    byte[] decryptBlock(byte[] bytes, int offset, int length, boolean bool) throws Exception;
}
