/*
 * Holds a packet's sequence byte and length, built either from a full payload or by parsing a
 * 4-byte header. In that header the first three bytes are read as a little-endian length and the
 * fourth as the sequence.
 */
package JalraTor;

final class PacketHeader2
{
	public static final byte NULL_TYPE = 0;
	
	public final byte[] payload;
	public final byte sequenceId;
	public final int payloadLength;
	
	public PacketHeader2(byte sequence, byte[] payload)
	{
		this.sequenceId = sequence;
		this.payload = payload;
		// payload must not be null, or reading its length throws NullPointerException.
		this.payloadLength = payload.length;
	}
	
	private PacketHeader2(byte sequence, int payloadLength)
	{
		this.sequenceId = sequence;
		this.payloadLength = payloadLength;
		// A parsed header carries only the length, so payload.length is 0 while payloadLength is
		// the header value plus 4.
		this.payload = new byte[0];
	}
	
	public static PacketHeader2 parseHeader(byte[] buffer, long maxPacketSize) throws Exception
	{
		final int payloadLength = AbstractStreamReader.unsignedMediumLEAt(buffer, 0);
		
		// An oversized length fails with a ConnectorException before the sequence byte is read.
		if(payloadLength < 0 || payloadLength > maxPacketSize)
			throw new ConnectorException("Protocol", ErrorFactory4.format("Invalid packet size."));
		
		final int sequenceId = AbstractStreamReader.unsignedByteAt(buffer, 3);
		// the length includes the 4 header bytes
		return new PacketHeader2((byte)sequenceId, payloadLength + 4);
	}
	
	public static byte nextSequence(byte current)
	{
		// Wraps in byte range: 127 becomes -128, and -1 becomes 0.
		return (byte)(current + 1);
	}
}
