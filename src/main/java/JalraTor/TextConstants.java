/*
 * Shared constants for an empty byte array, an empty string, and carriage return and line feed as
 * both chars and strings.
 */
package JalraTor;

class TextConstants {
    public static final byte[] EMPTY_BYTES = new byte[]{};
    public static final String EMPTY = "";
    public static final char CR = '\r';
    public static final char LF = '\n';
    public static final String CR_STRING = "\r";
    public static final String LF_STRING = "\n";
}
