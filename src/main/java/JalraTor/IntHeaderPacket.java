/*
 * Packet that carries one int. toBytes writes the value as the payload and sets type 8 before the
 * base class serialises the packet; parse lets the base class split the payload off first and then
 * reads the int back.
 */
package JalraTor;

class IntHeaderPacket extends Packet {
    private int value = 0;

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public byte[] toBytes() {
        PacketBuffer3 pb = new PacketBuffer3();
        pb.writeInt(value);
        this.setType(8);
        this.setPayload(pb.toArray());

        return super.toBytes();
    }

    @Override
    public void parse(byte[] data) {
        super.parse(data);
        PacketBuffer3 pb = new PacketBuffer3(this.getPayload());
        value = pb.readInt();
    }
}
