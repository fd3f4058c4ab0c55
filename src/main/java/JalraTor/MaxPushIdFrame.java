package JalraTor;

/**
 * Payload of a MAX_PUSH_ID frame (type=0x0D).
 * This indicates the maximum value of Push ID that the client can use.
 */
class MaxPushIdFrame extends Http3Frame2 {
    /**
     * -1 marks a push id that was never set or decoded.
     */
    private long pushId = -1;
    
    public MaxPushIdFrame() {
        super();
        frameType = 0x0D;
    }
    
    public void setPushId (long id) {
        pushId = id;
    }

    @Override
    protected void encodePayload() {
        // The payload is a single variable-length integer holding the push id.
        VarIntBuffer writer = new VarIntBuffer();
        
        writer.writeVarInt(pushId);
              
        setPayload(writer.toByteArray());
    }
    
    @Override
    protected void decodePayload() {
        // Decoding reads one varint from the payload and ignores any trailing bytes.
        VarIntBuffer reader = new VarIntBuffer(payload);
        pushId = reader.readVarInt();
    }
        
    @Override
    public String toString() {
        StringBuilder frame = new StringBuilder();
        frame.append("[Http3.MaxPushId] ");
        frame.append("Length(" + payload.length+ "), ");        
        frame.append("PushId(" + pushId + ")");
        return frame.toString();
    }
}
