package JalraTor;

/**
 * Frame of type 0x11 carrying a stream ID and its data limit, each as a variable-length integer.
 */
class MaxStreamDataFrame extends QuicFrame {
    public long streamId,maxStreamData;

    public MaxStreamDataFrame() {
        this.type = 0x11;
    }

    public MaxStreamDataFrame(long streamId,long maxDataReceived) {
        this.type = 0x11;
        this.streamId = streamId;
        this.maxStreamData = maxDataReceived;
    }

    @Override
    public void readFrom(VarIntBuffer buffer) {

        // The type byte is not read here, while writeTo emits it, so the caller must consume it
        // first.
        streamId = buffer.readVarInt();
        maxStreamData = buffer.readVarInt();
       
    }

    @Override
    public void writeTo(VarIntBuffer buffer) {
        buffer.writeByte(0x11);
        buffer.writeVarInt(streamId);
        buffer.writeVarInt(maxStreamData);

    }

    @Override
    public String toString() {
        return "MAX_STREAM_DATA: (StreamID: " + this.streamId + ", MaxStreamData: " + this.maxStreamData +")";
    }
}
