/*
 * Wraps one secure random generator, either filling a caller's array or drawing setLength bytes
 * into a buffer that getBytes returns.
 */
package JalraTor;

import java.security.SecureRandom;

public class SecureRandomSource {
    SecureRandom random;
    private int length;
    private byte[] bytes = new byte[0];

    public SecureRandomSource() {
        try {
            random = CryptoUtils.getSecureRandom((String)null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize random number generator.");
        }
    }

    public void fillRandom(byte[] array) {
        random.nextBytes(array);
    }

    /**
     * The number of bytes that generate draws.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public void generate() {
        // Call setLength first; with the default length of 0 this draws an empty array.
        bytes = new byte[length];
        random.nextBytes(bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
