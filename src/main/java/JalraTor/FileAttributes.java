package JalraTor;

/**
 * A numeric attribute value, such as a file attribute mask (READONLY 1, HIDDEN 2, SYSTEM 4,
 * ARCHIVE 32), read from its decimal text.
 */
public class FileAttributes {
    private final int value;

    public FileAttributes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Throws NumberFormatException when the text is not a decimal number.
     */
    public static int parse(String text) {
        return Integer.parseInt(text.trim());
    }

    public static int parseInt(String text) {
        return parse(text);
    }
}
