package JalraTor;

/**
 * Starts SSH messages: each begins with its one-byte message number (96 CHANNEL_EOF, 97
 * CHANNEL_CLOSE), then its fields are written after it.
 */
class SshPacketFactory {

	public static PacketBuffer3 createPacket(byte messageType) {
		PacketBuffer3 packet = new PacketBuffer3();
		packet.writeByte(messageType);
		return packet;
	}
}
