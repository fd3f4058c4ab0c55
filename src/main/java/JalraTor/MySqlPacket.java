/*
 * Packet whose payload is a sequence number, written as an int, followed by one flags byte;
 * toBytes and parse handle them in that same order.
 */
package JalraTor;

class MySqlPacket extends Packet {

    private int sequenceNumber = 0;
    private int flags = 0;
    
    public MySqlPacket() {
        super();
    }

    @Override
    public byte[] toBytes() {
        PacketBuffer3 buffer = new PacketBuffer3();
        buffer.writeInt(this.sequenceNumber);
        buffer.writeByte((byte)this.flags);
        // Every toBytes call sets type 2 and replaces the payload.
        this.setType(2);
        this.setPayload(buffer.toArray());
        return super.toBytes();
    }

    @Override
    public void parse(byte[] data) {

        super.parse(data);

        PacketBuffer3 buffer = new PacketBuffer3(this.getPayload());
        this.sequenceNumber = buffer.readInt();
        // Masking keeps flags in 0..255, e.g. byte -1 reads as 255.
        this.flags = ((int)buffer.readByte()) & 0xFF;

    }
}
