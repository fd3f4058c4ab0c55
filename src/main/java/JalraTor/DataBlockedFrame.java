package JalraTor;

/**
 * Frame of type 0x14: the connection-level data limit at which the sender is blocked.
 */
class DataBlockedFrame extends QuicFrame {
    public long maximumData;

    public DataBlockedFrame() {
        this.type = 0x14;
    }

    public DataBlockedFrame(long maximumData) {
        this.type = 0x14;
        this.maximumData = maximumData;
    }

    @Override
    public void readFrom(VarIntBuffer buffer) {
        maximumData = buffer.readVarInt();
    }

    @Override
    public void writeTo(VarIntBuffer buffer) {
        buffer.writeByte(0x14);
        buffer.writeVarInt(maximumData);
    }

    @Override
    public String toString() {
        return "DATA_BLOCKED: (MaxData: " + maximumData + ")";
    }
}
