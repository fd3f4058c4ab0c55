/*
 * Text goes in and out as strings but is held in a ByteQueue, which also serves byte ranges and
 * the length. Name and type default to empty strings.
 */
package JalraTor;

/**
 * Holds a named, typed text value whose content is kept as UTF-8 bytes.
 */
public class LobValue extends ElementBase {

    private String name;
    private ByteQueue buffer = new ByteQueue();
    private String type;

    public LobValue() {
        this("", "", "");
    }

    public LobValue(String name, String value) {
        this(name,value,"");
    }

    public LobValue(String name, String value, String type) {
        this.name = name;
        // The encoding is set before the text is stored, and clone repeats that order for its own
        // buffer.
        this.buffer.setEncoding("UTF8");
        this.buffer.setString(value);
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return buffer.getString();
    }

    public byte[] getBytes(int start, int length) {
        // Converts a start and a length into the start and end indexes the buffer takes, so
        // getBytes(2, 3) asks the buffer for 2 to 5.
        return buffer.getBytes(start, start + length);
    }

    public int getLength() {
        return buffer.getLength();
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText(String value) {
        this.buffer.setString(value);
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        LobValue copy = (LobValue) super.clone();
        // The copy gets its own buffer holding the same text, so a later setText on either object
        // leaves the other unchanged.
        copy.buffer = new ByteQueue();
        copy.buffer.setEncoding("UTF8");
        copy.buffer.setString(buffer.getString());
        return copy;
    }
}
