/*
 * Builds and reads a frame message with header value 17 whose positional fields 0 to 4 hold the
 * remote channel, next outgoing id, incoming and outgoing windows and handle max. Getters read
 * each slot with a default value, and the setters encode longs into slots 1 to 4 only.
 */
package JalraTor;

class BeginFrame extends MessageBase
{
    //type 17
    public int getRemoteChannel()
    {
        return super.readInt(this.fieldAt(0), 0);
    }

    public long getNextOutgoingId()
    {
        return super.readLong(this.fieldAt(1), 0);
    }
    public long getIncomingWindow()
    {
        return super.readLong(this.fieldAt(2), 0);
    }
    public long getOutgoingWindow()
    {
        return super.readLong(this.fieldAt(3), 0);
    }
    public long getHandleMax()
    {
        // Handle max defaults to -1, while the other getters default to 0.
        return super.readLong(this.fieldAt(4), -1);
    }

    public void setNextOutgoingId(long value) {
        super.setField(super.encodeLong(value), 1);
    }

    public void setIncomingWindow(long value) {
        super.setField(super.encodeLong(value), 2);
    }
    public void setOutgoingWindow(long value) {
        super.setField(super.encodeLong(value), 3);
    }
    public void setHandleMax(long value) {
        super.setField(super.encodeLong(value), 4);
    }

    public BeginFrame() {
        super.setHeader(super.encodeValue(17L));
        // Sets bits 7 and 6, giving flags 0xC0 (192).
        int byte1 = (1 << 7)
                | (1 << 6);
        super.setFlags(byte1);
    }
}
