/*
 * Mutable name and text pair whose text can grow by appended words.
 */
package JalraTor;

public class NamedValue extends ElementBase {
    private String name;
    private String text;

    public NamedValue() {
        this("", "");
    }

    public NamedValue(String name, String text) {
        this.name = "";
        this.text = "";
        this.name = name;
        this.text = text;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void appendWord(String str) {
        // A space is added only when text is non-empty: "" then "a" gives "a", then "b" gives "a
        // b"; appendText with separate false would give "ab".
        if (this.text.length() > 0) {
            this.text += " ";
        }
        this.text += str;
    }

    public void appendText(String str, boolean separate) {
        if (this.text.length() > 0 && separate) {
            this.text += " ";
        }
        this.text += str;
    }

    public boolean isNamed(String str) {
        // Case-insensitive; a null argument throws, and a null name gives false.
        return str.equalsIgnoreCase(this.name);
    }
}
