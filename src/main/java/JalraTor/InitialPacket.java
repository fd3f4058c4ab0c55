/*
 * Initial packet that adds a token after the common header fields; writeTo and readFrom run the
 * shared header code, then the token, then payload protection with the context's write or read
 * keys.
 */
package JalraTor;

class InitialPacket extends ProtocolHeader {
	private byte[] token = SettingsBase.EMPTY_BYTES;
	public void setToken(byte[] token) { this.token = token; }
	public InitialPacket() {
		this.flags = 0xC0;
	}
	@Override
	public int getSize() {
		return 0;
	}
	@Override
	public void writeTo(VarIntBuffer buffer, PacketContext context) {
		// The token goes after the common header fields and before encryptPayload, so the protection
		// step covers the token bytes too.
		int baseOffset = buffer.getPosition();
		writeTo(buffer);
		buffer.writeBytes2(token);
		encryptPayload(buffer, baseOffset, context.getWriteKeys());
		this.offset = buffer.getPosition() - baseOffset;
	}

	@Override
	public void readFrom(VarIntBuffer buffer, PacketContext context) {
		int baseOffset = buffer.getPosition();
		readFrom(buffer);
		// The token is read as a variable-length byte count followed by that many bytes.
		this.token = buffer.readBytes((int) buffer.readVarInt());
		parsePayload(buffer, baseOffset, context.getReadKeys());
		// offset ends as the number of bytes this packet took in the buffer, counted from where
		// the call started.
		this.offset = buffer.getPosition() - baseOffset;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[INITIAL    ] ");
		appendTo(sb);
		sb.append(", Token(" + StringUtils3.toHex(token) + ")");
		sb.append(", PkNum(" + numericValue + ")");
		appendItems(sb);
		return sb.toString();
	}
}
