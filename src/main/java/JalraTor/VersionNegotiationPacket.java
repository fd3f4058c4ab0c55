/*
 * Packet that carries a list of 32-bit version numbers after a common header. writeTo and readFrom
 * first handle the header through their one-argument overloads, then the versions. Both record the
 * final buffer position in offset.
 */
package JalraTor;

class VersionNegotiationPacket extends ProtocolHeader 
{
	private long[] supportedVersions = null;
	
	public VersionNegotiationPacket()
	{
	}
	
	@Override
	public void writeTo(VarIntBuffer buf, PacketContext context)
	{
		writeTo(buf);
		
		for(int i = 0; i < supportedVersions.length; i++)
		{
			buf.writeInt((int) supportedVersions[i]);
		}
		
		offset = buf.getPosition();
	}

	@Override
	public void readFrom(VarIntBuffer buf, PacketContext context)
	{
		readFrom(buf);
		
		// The count is the remaining bytes divided by 4; 10 remaining bytes give 2 versions and
		// leave 2 bytes unread.
		supportedVersions = new long[buf.remaining() / 4];
		
		for(int i = 0; i < supportedVersions.length; i++)
		{				
			// The mask keeps each version as an unsigned value in the long.
			supportedVersions[i] = buf.readInt() & 0xffffffffL;
		}
		
		offset = buf.getPosition();
	}
		
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[VERSION_NEG] ");
		appendTo(sb);
		sb.append(", SupportedVers(");
		
		for(int i = 0; i < supportedVersions.length; i++)
		{
			sb.append(i > 0 ? ", " : "");
			// Each version is printed as hex over 4 bytes.
			sb.append(ByteUtil.toHex(supportedVersions[i], 4));
		}
		
		sb.append(")");
		return sb.toString();
	}
}
