/*
 * Returns the hex form of a random UUID's 32-bit hash, at most eight digits.
 */
package JalraTor;

import java.util.UUID;

class UniqueIdGenerator {

    public static String randomId() {
        return Integer.toHexString(UUID.randomUUID().hashCode());
    }
}
