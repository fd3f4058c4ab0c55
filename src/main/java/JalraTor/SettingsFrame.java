package JalraTor;

/**
 * HTTP/3 SETTINGS frame, frame type 4: pairs of setting id and value, each a variable-length
 * integer. Only the QPACK and field-section settings are kept; other ids are skipped.
 */
class SettingsFrame extends Http3Frame2 {
    private static final long QPACK_MAX_TABLE_CAPACITY = 0x01;
    private static final long MAX_FIELD_SECTION_SIZE = 0x06;
    private static final long QPACK_BLOCKED_STREAMS = 0x07;

    private long maxTableCapacity = 0;
    private long maxFieldSectionSize = -1;
    private long blockedStreams = 0;

    public SettingsFrame() {
        frameType = 4L;
    }

    public long getMaxTableCapacity() {
        return maxTableCapacity;
    }

    public void setMaxTableCapacity(long maxTableCapacity) {
        this.maxTableCapacity = maxTableCapacity;
    }

    public long getBlockedStreams() {
        return blockedStreams;
    }

    public void setBlockedStreams(long blockedStreams) {
        this.blockedStreams = blockedStreams;
    }

    public long getMaxFieldSectionSize() {
        return maxFieldSectionSize;
    }

    @Override
    protected void encodePayload() {
        VarIntBuffer writer = new VarIntBuffer();
        writer.writeVarInt(QPACK_MAX_TABLE_CAPACITY);
        writer.writeVarInt(maxTableCapacity);
        writer.writeVarInt(QPACK_BLOCKED_STREAMS);
        writer.writeVarInt(blockedStreams);
        if (maxFieldSectionSize >= 0) {
            writer.writeVarInt(MAX_FIELD_SECTION_SIZE);
            writer.writeVarInt(maxFieldSectionSize);
        }
        setPayload(writer.toByteArray());
    }

    @Override
    protected void decodePayload() {
        VarIntBuffer reader = new VarIntBuffer(payload);
        while (reader.remaining() > 0) {
            long id = reader.readVarInt();
            long value = reader.readVarInt();
            if (id == QPACK_MAX_TABLE_CAPACITY) {
                maxTableCapacity = value;
            } else if (id == QPACK_BLOCKED_STREAMS) {
                blockedStreams = value;
            } else if (id == MAX_FIELD_SECTION_SIZE) {
                maxFieldSectionSize = value;
            }
        }
    }

    @Override
    public String toString() {
        return "[Http3.Settings] Length(" + payload.length + "), QpackMaxTableCapacity(" + maxTableCapacity
            + "), QpackBlockedStreams(" + blockedStreams + "), MaxFieldSectionSize(" + maxFieldSectionSize + ")";
    }
}
