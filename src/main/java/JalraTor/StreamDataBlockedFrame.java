package JalraTor;

/**
 * Frame type 0x15 carrying a stream ID and a limit, both written as variable-length integers.
 */
class StreamDataBlockedFrame extends QuicFrame {

    public long streamId;
    public long maxStreamData;

    public StreamDataBlockedFrame() {
        type = 0x15;
    }

    public StreamDataBlockedFrame(final long streamID, final long maxStreamData) {
        type = 0x15;
        this.streamId = streamID;
        this.maxStreamData = maxStreamData;
    }

    /**
     * readFrom expects the type byte to be consumed already. writeTo writes it before the fields, so
     * the two are not symmetric.
     */
    @Override
    public void readFrom(final VarIntBuffer buf) {
        streamId = buf.readVarInt();
        maxStreamData = buf.readVarInt();
    }

    @Override
    public void writeTo(final VarIntBuffer buf) {
        buf.writeByte(0x15);
        buf.writeVarInt(streamId);
        buf.writeVarInt(maxStreamData);
    }

    @Override
    public String toString() {
        return "STREAM_DATA_BLOCKED: (StreamID: " + streamId + ", MaxStreamData: " + maxStreamData + ")";
    }

}
