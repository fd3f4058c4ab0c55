/*
 * A frame of type 0x16 carrying one variable-length integer, maxStreams, read and written through
 * VarIntBuffer.
 */
package JalraTor;

class StreamsBlockedFrame extends QuicFrame
{
public long maxStreams;

public StreamsBlockedFrame()
  {
  type=0x16;
  }
  

@Override
public void readFrom(VarIntBuffer buffer)
   {
   // readFrom expects the buffer positioned after the type, because writeTo writes the type but
   // this reads only maxStreams.
   maxStreams=buffer.readVarInt();
   }
  
@Override
public void writeTo(VarIntBuffer buffer)
  {
  // The type is written, followed by maxStreams.
  buffer.writeVarInt(0x16);
  buffer.writeVarInt(maxStreams);
  }

public String toString()
  {
  return "STREAMS_BLOCKED: (MaxStreams: " + maxStreams + ", Bidirectional: " + (type == 0x16) + ")";
  }
}
