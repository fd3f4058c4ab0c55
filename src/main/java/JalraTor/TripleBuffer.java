/*
 * Holds three strings, each in its own TextBuffer, plus a timestamp. reset empties all three
 * buffers and sets the timestamp to -1; the constructor calls it, so a new instance starts the
 * same way.
 */
package JalraTor;

public class TripleBuffer implements Cloneable 
{
    private TextBuffer primary = new TextBuffer();

    private TextBuffer secondary = new TextBuffer();

    private TextBuffer tertiary = new TextBuffer();

    private long timestamp;

    public TripleBuffer()
    {
        reset();
    }

    public void reset() {
        timestamp = -1L;
        primary.reset();
        secondary.reset();
        tertiary.reset();
    }

    public String getPrimary() {
        return primary.get();
    }

    public void setPrimary(String value) {
        primary.set(value);
    }

    public String getSecondary() {
        return secondary.get();
    }

    public void setSecondary(String value) {
        secondary.set(value);
    }

    public String getTertiary() {
        return tertiary.get();
    }

    public void setTertiary(String value)
    {
        tertiary.set(value);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Object.clone copies field references, so a clone shares the same three TextBuffer objects
     * with the original; only timestamp is copied by value.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
