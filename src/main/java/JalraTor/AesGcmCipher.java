/*
 * Envelope-encrypts a byte array: each call draws a fresh random key, encrypts the data with it,
 * then encrypts that key under the caller's master key with a random IV, and decrypt undoes the
 * two steps from the packed bytes. Both steps go through encryptPayload and decryptPayload, which
 * build a new CipherBase in mode 2 for every call, so no cipher state is shared between calls.
 */
package JalraTor;

public class AesGcmCipher {

    public static final int IV_LENGTH = 16;
    public static final int KEY_LENGTH = 32;
    public static final String ALGORITHM = "AES256";

    // Output layout: IV, random key encrypted with the master key, data encrypted with the random key.
    public byte[] encrypt(byte[] masterKey, byte[] data) throws Exception {
        byte[] zeroIv = new byte[IV_LENGTH];
        byte[] encryptionKey = randomBytes(KEY_LENGTH);
        byte[] iv = randomBytes(IV_LENGTH);

        byte[] dataCipher = encryptPayload(encryptionKey, zeroIv, data);
        byte[] keyCipher = encryptPayload(masterKey, iv, encryptionKey);
        return concatBytes(iv, keyCipher, dataCipher);
    }

    /**
     * Splits the input at fixed offsets: IV at 0–15, key ciphertext at 16–47, data ciphertext from
     * 48 on, so a 200-byte input gives 152 data bytes. The key ciphertext must be exactly
     * KEY_LENGTH bytes, and an input under 48 bytes makes the data length negative, so copyRange
     * throws.
     */
    public byte[] decrypt(byte[] masterKey, byte[] encrypted) throws Exception {
        byte[] zeroIv = new byte[IV_LENGTH];

        byte[] iv = copyRange(encrypted, 0, IV_LENGTH);
        byte[] encryptedKey = copyRange(encrypted, IV_LENGTH, KEY_LENGTH);
        byte[] encryptedData = copyRange(encrypted, IV_LENGTH + KEY_LENGTH, encrypted.length - IV_LENGTH - KEY_LENGTH);

        byte[] encryptionKey = decryptPayload(masterKey, iv, encryptedKey);
        return decryptPayload(encryptionKey, zeroIv, encryptedData);
    }

    private byte[] randomBytes(int length) {
        SecureRandomSource secureRandomSource = new SecureRandomSource();
        secureRandomSource.setLength(length);
        secureRandomSource.generate();
        return secureRandomSource.getBytes();
    }

    private byte[] concatBytes(byte[] firstChunk, byte[] secondChunk, byte[] lastChunk) {
        byte[] output = new byte[firstChunk.length + secondChunk.length + lastChunk.length];
        System.arraycopy(firstChunk, 0, output, 0, firstChunk.length);
        System.arraycopy(secondChunk, 0, output, firstChunk.length, secondChunk.length);
        System.arraycopy(lastChunk, 0, output, firstChunk.length + secondChunk.length, lastChunk.length);
        return output;
    }

    private byte[] copyRange(byte[] source, int startIndex, int length) {
        byte[] output = new byte[length];
        System.arraycopy(source, startIndex, output, 0, length);
        return output;
    }

    private byte[] encryptPayload(byte[] key, byte[] iv, byte[] data) throws Exception {
        // Null or empty input skips the cipher and yields an empty array, so empty data
        // round-trips as an empty data section.
        if (null != data && data.length > 0) {
            CipherBase cipher = newCipher();
            cipher.setKey(key);
            cipher.setIv(iv);
            cipher.setInput(data);
            cipher.encryptData();
            return cipher.getOutput();
        }

        return new byte[0];
    }

    private byte[] decryptPayload(byte[] key, byte[] iv, byte[] data) throws Exception {
        if (null != data && data.length > 0) {
            CipherBase cipher = newCipher();
            cipher.setKey(key);
            cipher.setIv(iv);
            cipher.setInput(data);
            cipher.decryptData();
            return cipher.getOutput();
        }

        return new byte[0];
    }

    private CipherBase newCipher() {
        CipherBase cipher = new CipherBase();
        cipher.setMode(2);
        return cipher;
    }
}
