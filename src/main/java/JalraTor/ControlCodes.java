package JalraTor;

/**
 * Byte-level helpers for OFTP commands as they appear in the log: the carriage return that ends a
 * command, masking of the SSID password and replacement of control characters.
 */
class ControlCodes {

    public static final byte FIELD_END = 13;

    // Offset of SSIDPSWD in a packet: 4 bytes of stream header, then SSIDCMD (1), SSIDLEV (1)
    // and SSIDCODE (25).
    private static final int PASSWORD_OFFSET = 31;
    private static final int PASSWORD_LENGTH = 8;

    /**
     * Returns a copy of an SSID packet with its password replaced by asterisks.
     */
    public static byte[] maskPassword(byte[] packet) {
        byte[] masked = ByteUtil.copyOf(packet);
        int end = Math.min(masked.length, PASSWORD_OFFSET + PASSWORD_LENGTH);
        for (int i = PASSWORD_OFFSET; i < end; i++) {
            masked[i] = '*';
        }
        return masked;
    }

    /**
     * Returns a copy with every control character (below 32, and DEL) replaced by a dot.
     */
    public static byte[] replaceControlChars(byte[] data) {
        byte[] result = ByteUtil.copyOf(data);
        for (int i = 0; i < result.length; i++) {
            if ((result[i] >= 0 && result[i] < 32) || result[i] == 127) {
                result[i] = '.';
            }
        }
        return result;
    }
}
