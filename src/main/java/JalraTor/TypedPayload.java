/*
 * A record of a code and a byte payload, read and written as a short code, a short length, and
 * then the payload bytes.
 */
package JalraTor;

class TypedPayload {
    public int code = 0;
    public byte[] payload = LineConstants.EMPTY_BYTES;

    TypedPayload(PacketBuffer3 buffer) {
        this.code = buffer.readShort();
        int plen = buffer.readShort();
        this.payload = buffer.readBytes(plen);
    }

    public TypedPayload() {
        this.code = 0;
    }

    public TypedPayload(int code2, byte[] payload2) {
        this.code = code2;
        this.payload = payload2;
    }

    public byte[] toBytes() {
        ByteSink2 output = new ByteSink2();
        output.writeShort(this.code);
        // A null payload is written as length zero with no bytes following, so reading it back
        // gives an empty payload.
        int plen = this.payload == null ? 0 : this.payload.length;
        output.writeShort(plen);
        if (plen > 0) {
            byte[] buffer = this.payload;
            output.writeBytes(buffer);
        }
        return output.toByteArray();
    }
}
