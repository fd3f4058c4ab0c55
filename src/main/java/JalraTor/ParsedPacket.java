/*
 * Mutable holder of one packet's fields: set fills every field in one call and returns 0, and the
 * getters read them back unchanged, with hasFlag testing bits of flags.
 */
package JalraTor;

public class ParsedPacket extends BinaryFieldReader {

    private byte type;

    private String name;

    private int size;

    private byte[] data;

    private int start;

    private int flags;

    private int count;

    private int status;

    private String message;

    public int set(byte type, String name, int size, byte[] data, int start, int flags, int count, int status, String message)  {
        this.type = type;
        this.size = size;
        this.flags = flags;
        this.count = count;
        this.status = status;
        this.start = start;
        // The array reference is stored as passed, so later writes to it by the caller show
        // through getData.
        this.data = data;
        this.name = name;
        this.message = message;
        return 0;
    }

    public byte getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public byte[] getData() {
        return data;
    }

    public int getFlags() {
        return flags;
    }

    public int getCount() {
        return count;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage(){ return message; }

    /**
     * True when flag and flags share a set bit; e.g. flags 0b0110 with flag 0b0100 gives 4, true,
     * while flag 0b1000 gives 0, false.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) > 0;
    }
}
