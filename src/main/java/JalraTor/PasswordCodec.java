/*
 * Encrypts and decrypts strings with a key given at construction. Text is converted to bytes
 * before encryption, and the decrypted bytes are turned back into text. The codec identifies
 * itself by the scheme name PASSWORD.
 */
package JalraTor;

class PasswordCodec
        extends CipherScheme {
    public static final String NAME = "PASSWORD";

    private final String key;

    public PasswordCodec(String key) {
        this.key = key;
    }


    public static PasswordCodec create(String key) throws Exception {
        return new PasswordCodec(key);
    }

    @Override
    public String getScheme() {
        return NAME;
    }

    @Override
    public String encrypt(String plainText) throws Exception {
        return CryptoHelper.encrypt(this.key, StringUtils3.toBytes(plainText));
    }

    @Override
    public String decrypt(String cipherText) throws Exception {
        byte[] decryptedBytes = CryptoHelper.decrypt(this.key, cipherText);
        return StringUtils3.bytesToString(decryptedBytes);
    }

    @Override
    public void clearKey() {
    }
}
