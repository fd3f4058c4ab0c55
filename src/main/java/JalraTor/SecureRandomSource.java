package JalraTor;

import java.security.SecureRandom;

public class SecureRandomSource {
    SecureRandom random;

    public SecureRandomSource() {
        try {
            // Any failure to obtain the generator becomes an unchecked exception with the cause
            // dropped.
            random = CryptoUtils.getSecureRandom((String)null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize random number generator.");
        }
    }

    public void fillRandom(byte[] array) {
        random.nextBytes(array);
    }
}
