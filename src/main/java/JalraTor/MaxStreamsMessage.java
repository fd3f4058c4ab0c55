package JalraTor;

class MaxStreamsMessage extends Packet2 {
	public long maxStreams;
	
	public MaxStreamsMessage() {
		super();
		type = 18;
	}
	
	@Override
	public void readFields(VarIntBuffer buffer) {
		maxStreams = buffer.readVarInt();
	}

	@Override
	public void writeFields(VarIntBuffer buffer) {
		// The type is written here; readFields reads only the varint count.
		buffer.writeInt(type);
		buffer.writeVarInt(maxStreams);
	}

	@Override
	public String toString() {
		return "MAX_STREAMS: (MaxStreams: " + maxStreams + ")";
	}

}
