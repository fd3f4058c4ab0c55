package JalraTor;

/**
 * A named way of encrypting stored text with a key; the name goes with the cipher text, so that
 * decryption picks the same scheme.
 */
abstract class CipherScheme {

    public abstract String getScheme();

    public abstract String encrypt(String data) throws Exception;

    public abstract String decrypt(String data) throws Exception;

    /** Forgets the key material the scheme holds. */
    public abstract void clearKey();

    /**
     * The UTF-8 bytes of the key text in an array of length bytes: a shorter text is padded with
     * zero bytes, a longer one is cut.
     */
    public static byte[] toBytesPadded(String key, int length) {
        byte[] text = ByteUtil.toBytes(key);
        byte[] result = new byte[length];
        System.arraycopy(text, 0, result, 0, Math.min(text.length, length));
        return result;
    }
}
