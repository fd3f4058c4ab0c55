package JalraTor;

class CancelPushFrame extends Http3Frame2 {
    /**
     * -1 marks a push id that has not been set or read yet; encodePayload encodes whatever value is
     * held.
     */
    private long pushId = -1;

	
	public CancelPushFrame() {
        // Fixed frame type 3 identifies this frame on the wire.
        this.frameType = 3L;
    }

    @Override
    protected void encodePayload(){
        VarIntBuffer w = new VarIntBuffer();
        w.writeVarInt(pushId);
        
        setPayload(w.toByteArray());
    }

    @Override
    protected void decodePayload(){
        VarIntBuffer r = new VarIntBuffer(this.payload);
        pushId = r.readVarInt();
    }

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
        // Reads payload.length, so this needs a payload to be set first.
        sb.append("[Http3.CancelPush]"
		+ " Length(" + this.payload.length + ")"
		+ ", PushId(" + this.pushId + ")"
		);

		return sb.toString();
	}

	

	
}
