/*
 * Frame carrying a token: readFrom reads a varint length and then that many bytes, and writeTo
 * emits type byte 7 followed by the token.
 */
package JalraTor;

class NewTokenFrame extends QuicFrame
{

	public byte[] token;
	
	public NewTokenFrame()
	{
		super();
		type = 7;
	}
	
	@Override
	public void readFrom(VarIntBuffer buf)
	{
		token = buf.readBytes((int)buf.readVarInt());
	}
	
	@Override
	public void writeTo(VarIntBuffer buf)
	{
		buf.writeByte(7);
		buf.writeBytes2(token);
	}
	
	@Override
	public String toString()
	{
		return "NEW_TOKEN: (TokenLen: " + token.length + ", Token: " + StringUtils3.encodeBase64(token) + ")";
	}

}
