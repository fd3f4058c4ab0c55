package JalraTor;

/**
 * An HTTP/3 frame: a variable-length type, the payload length and the payload. Subclasses turn
 * their fields into the payload in encodePayload and back in decodePayload.
 */
class Http3Frame2 {

    protected long frameType;

    protected byte[] payload;

    public long getType() {
        return frameType;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Frames whose payload is their whole content (DATA, HEADERS, unknown types) keep it as set.
     */
    protected void encodePayload() {
        if (payload == null) {
            payload = LineConstants.EMPTY_BYTES;
        }
    }

    protected void decodePayload() {
    }

    public void writeTo(VarIntBuffer buffer) {
        encodePayload();
        buffer.writeVarInt(frameType);
        buffer.writeVarInt(payload.length);
        buffer.writeBytes(payload);
    }

    /**
     * Reads one frame from the buffer's position. When the buffer does not yet hold the whole
     * frame, the position is left where it was and null is returned.
     */
    public static Http3Frame2 parse(VarIntBuffer buffer) {
        int start = buffer.getPosition();
        int lengthAt = varIntEnd(buffer, start);
        if (lengthAt < 0 || varIntEnd(buffer, lengthAt) < 0) {
            return null;
        }
        long type = buffer.readVarInt();
        long length = buffer.readVarInt();
        if (buffer.remaining() < length) {
            buffer.seek(start);
            return null;
        }
        Http3Frame2 frame;
        switch ((int) type) {
        case 0:
            frame = new Http3Data();
            break;
        case 1:
            frame = new Http3Headers();
            break;
        case 3:
            frame = new CancelPushFrame();
            break;
        case 4:
            frame = new SettingsFrame();
            break;
        case 5:
            frame = new HttpPushPromiseFrame();
            break;
        case 7:
            frame = new GoawayFrame();
            break;
        case 0x0D:
            frame = new MaxPushIdFrame();
            break;
        default:
            frame = new Http3Frame2();
            break;
        }
        frame.frameType = type;
        frame.payload = buffer.readBytes((int) length);
        frame.decodePayload();
        buffer.discardRead();
        return frame;
    }

    private static int varIntEnd(VarIntBuffer buffer, int index) {
        if (index >= buffer.getLength()) {
            return -1;
        }
        int end = index + (1 << ((buffer.getByte(index) & 0xC0) >> 6));
        return end <= buffer.getLength() ? end : -1;
    }
}
