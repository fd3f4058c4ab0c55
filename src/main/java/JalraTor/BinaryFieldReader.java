/*
 * Reads a field's begin value followed by one flag byte from either of two reader types and keeps
 * both for the getters; each readFrom returns 0.
 */
package JalraTor;

import java.io.IOException;

public class BinaryFieldReader {
    private int begin = 0;
    private byte flags = 0;

    public int getBegin() {
        return this.begin;
    }

    public int getFlags() {
        // The flag is stored as a signed byte, so masking with 0xFF returns it in 0..255; a stored
        // -1 reads back as 255.
        return this.flags & 0xFF;
    }

    public int readFrom(PacketReader input) throws IOException {
        int idx = 0;
        this.begin = input.readInt24();
        this.flags = (byte)input.readByte();
        return idx;
    }

    public int readFrom(AbstractStreamReader input) throws IOException {
        int idx = 0;
        this.begin = input.readUnsignedMediumLE();
        this.flags = (byte)input.readUnsignedByte();
        return idx;
    }
}
