/*
 * Holds the id, size, attribute bits, type and name of one file record, all set together through
 * update.
 */
package JalraTor;

public class FileRecord extends AbstractCloneable {
    public static int instanceCount = 0;

    private int id;

    private long size;

    private short attributes;

    private short type;

    private String name;

    public int update(int id, long size, short attributes, short type, String name) {
        this.id = id;
        this.size = size;
        this.attributes = attributes;
        this.type = type;
        this.name = name;
        // The result is always 0.
        return 0;
    }

    public int getId() {
        return this.id;
    }

    public long getSize() {
        return this.size;
    }

    public short getAttributes() {
        return this.attributes;
    }

    public short getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public boolean hasAttribute(short flag) {
        // True when any bit of flag is set in the attributes, e.g. attributes 6 and flag 2 give 2,
        // so true.
        return (this.attributes & flag) > 0;
    }
}
