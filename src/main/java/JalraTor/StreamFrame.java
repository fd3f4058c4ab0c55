/*
 * QUIC STREAM frame whose type byte carries three flags on top of 8: 4 when an offset field is
 * present, 2 when a length field is present, and 1 for the final frame of the stream.
 */
package JalraTor;

class StreamFrame extends QuicFrame
{
	public long   streamId;
	
	public long   offset;
	
	public int    length;
	
	public byte[] data;
	
	public StreamFrame()
	{
		type = 8;
	}
	
	public StreamFrame(long streamId, long offset, int length, byte[] data, boolean finished)
	{
		this.streamId = streamId;
		
		type = 8;
		
		// A negative offset or length means that field is left out. Example: offset 0, length -1
		// and finished true give type 8|4|1 = 13.
		if (offset >= 0)
			type |= 4;
		if (length >= 0)
			type |= 2;
		if (finished)
			type |= 1;
		
		this.offset = offset;
		this.length = length;
		this.data = data;
	}
	
	public boolean hasOffset()
	{
		return (type & 4) > 0;
	}
	
	public boolean hasLength()
	{
		return (type & 2) > 0;
	}
	
	public boolean isFinished()
	{
		return (type & 1) > 0;
	}
	
	public void setFinished(boolean finished)
	{
		if (finished)
		{
			type |= 1;
		}
		else
		{
			type &= ~1;
		}
	}
	
	@Override
	public void readFrom(VarIntBuffer reader)
	{
		streamId = reader.readVarInt();
		// The flags must already be in type, since absent fields are decided from them; without a
		// length the data runs to the end of the buffer, and a length of 0 takes that path too.
		offset = hasOffset() ? reader.readVarInt() : 0;
		length = hasLength() ? ((int) reader.readVarInt()) : -1;
		
		if (length > 0)
		{
			data = reader.readBytes(length);
		}
		else
		{
			data = reader.readRemaining();
		}
	}
	
	@Override
	public void writeTo(VarIntBuffer writer)
	{
		writer.writeByte(type);
		writer.writeVarInt(streamId);
		
		// Fields are written by the sign of offset and length, which matches the flags the
		// constructor derived from the same values.
		if (offset >= 0)
			writer.writeVarInt(offset);
		if (length >= 0)
			writer.writeVarInt((long) length);
		
		writer.writeBytes(data);
	}
	
	@Override
	public String toString()
	{
		return "STREAM: (" + "StreamID: " + streamId + (streamId + offset >= 0 ? ", Offset: " + offset : "") + ", Length: " + data.length + (isFinished() ? ", Finished" : "") + ")";
	}
}
