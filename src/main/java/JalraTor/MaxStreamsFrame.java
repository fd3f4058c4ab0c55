/*
 * Models a QUIC frame of type 18 that carries a stream limit. readFrom reads only the count, while
 * writeTo writes the type and then the count.
 */
package JalraTor;

class MaxStreamsFrame extends QuicFrame {
	public long maxStreams;
	
	public MaxStreamsFrame() {
		super();
		type = 18;
	}
	
	@Override
	public void readFrom(VarIntBuffer buffer) {
		maxStreams = buffer.readVarInt();
	}

	@Override
	public void writeTo(VarIntBuffer buffer) {
		buffer.writeVarInt(type);
		buffer.writeVarInt(maxStreams);
	}

	@Override
	public String toString() {
		return "MAX_STREAMS: (MaxStreams: " + maxStreams + ")";
	}

}
