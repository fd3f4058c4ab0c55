/*
 * A frame of type 5 whose payload is a variable-length push ID followed by the encoded field
 * section. encodePayload builds the payload from these two fields, and decodePayload splits a
 * payload back into them.
 */
package JalraTor;

class HttpPushPromiseFrame
	extends Http3Frame2
{
	/**
	 * Stays -1 until decodePayload reads an ID from a payload.
	 */
	private long pushId = -1;
	private byte[] encodedFieldSection = LineConstants.EMPTY_BYTES;

	public HttpPushPromiseFrame()
	{
		frameType = 5L;
	}
	
	public byte[] getFieldSection()
	{
		return encodedFieldSection;
	}

	@Override
	protected void encodePayload()
	{
		VarIntBuffer buffer = new VarIntBuffer();
		buffer.writeVarInt(pushId);
		buffer.writeBytes2(encodedFieldSection);
		setPayload(buffer.toByteArray());
	}
	
	@Override
	protected void decodePayload()
	{
		VarIntBuffer buffer = new VarIntBuffer(payload);
		pushId = buffer.readVarInt();
		// The field section has no length prefix of its own; it is whatever bytes remain after the
		// push ID.
		encodedFieldSection = buffer.readBytes(buffer.remaining());
	}
	
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("[Http3.PushPromiseFrame] Length(" + payload.length + "), PushId(" + pushId + "), EncodedFieldSection(" + ByteUtil.toHexString(encodedFieldSection) + ")");
		return s.toString();
	}
}
