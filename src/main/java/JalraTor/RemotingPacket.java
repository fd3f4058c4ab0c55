/*
 * A packet whose payload wraps a raw byte array. toBytes writes the array through PacketBuffer3,
 * sets type 6 and encodes the result; parse reverses this by reading the rest of the payload back
 * out. Bit 0 of the status marks compression.
 */
package JalraTor;

class RemotingPacket extends Packet {
    private byte[] payload3 = null;

    public void setPayload2(byte[] payload) {
        this.payload3 = payload;
    }

    public byte[] getPayload2() {
        return this.payload3;
    }

    public boolean isCompressed() {
        return ((getStatus() & 1) == 1);
    }

    public void setCompressed() {
        setStatus(getStatus() | 0x1);
    }

    @Override
    public byte[] toBytes() {
        PacketBuffer3 buffer = new PacketBuffer3();
        buffer.writeBytes(this.payload3);
        // Building the bytes also overwrites this packet's type and payload.
        setType(6);
        setPayload(buffer.toArray());
        return super.toBytes();
    }

    @Override
    public void parse(byte[] data) {
        super.parse(data);
        this.payload3 = (new PacketBuffer3(getPayload())).readRemaining();
    }
}
