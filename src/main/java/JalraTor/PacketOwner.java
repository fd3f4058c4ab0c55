package JalraTor;

/**
 * The session a ControlSink writes for: its name and id, the header settings of each block, the
 * flush size, and the receiver of each reassembled block.
 */
interface PacketOwner {

	String getSessionName();

	int getSessionId();

	int getHeaderType();

	int getHeaderFlags();

	int getFlushSize();

	void writeBlock(byte[] block, String sessionName, int sessionId);
}
