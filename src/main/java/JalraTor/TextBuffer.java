package JalraTor;

/**
 * Mutable string holder; setText turns null into "", so getters never return null unless copyFrom
 * copies one in.
 */
public class TextBuffer {

    private String text = "";

    public int length() {
        return text.length();
    }

    public int clear() {
        text = "";
        return 0;
    }

    public String getValue() {
        return text;
    }

    public String getContent() {
        return text;
    }

    public String getString() {
        return text;
    }

    public int setText(String str) {
        if (str == null)
            str = "";
        text = str;
        return 0;
    }

    /**
     * Copies the other buffer's current string; later changes to either do not affect the other.
     */
    public int copyFrom(TextBuffer other) {
        text = other.getString();
        return 0;
    }

    public int append(String str) {
        text = text + str;
        return 0;
    }
}
