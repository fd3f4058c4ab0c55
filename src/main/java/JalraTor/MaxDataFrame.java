package JalraTor;

/**
 * Frame of type 0x10 carrying the connection's data limit as a variable-length integer.
 */
class MaxDataFrame extends QuicFrame {
    public long maximumData;

    public MaxDataFrame() {
        this.type = 0x10;
    }

    public MaxDataFrame(long maximumData) {
        this.type = 0x10;
        this.maximumData = maximumData;
    }

    @Override
    public void readFrom(VarIntBuffer buffer) {
        maximumData = buffer.readVarInt();
    }

    @Override
    public void writeTo(VarIntBuffer buffer) {
        buffer.writeByte(0x10);
        buffer.writeVarInt(maximumData);
    }

    @Override
    public String toString() {
        return "MAX_DATA: (MaxData: " + maximumData + ")";
    }
}
