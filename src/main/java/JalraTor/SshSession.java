package JalraTor;

/**
 * An SSH transport session: algorithm and setting lists applied before connect, and the channel
 * operations that SshChannel2 hands its data and control messages to.
 */
public interface SshSession {
	void setCompression(String value);

	void setEncryption(String value);

	void setLanguage(String value);

	void setKeyExchange(String value);

	void setMacAlgorithms(String value);

	void setHostKeyAlgorithms(String value);

	void setHostKey(Certificate2 hostKey);

	void setCompressionLevel(String algorithm, int level);

	byte[] getSettingBytes(String name);

	void setSettingBytes(String name, byte[] value);

	void setRawSetting(String name, byte[] value);

	void setIndexedSetting(String name, int index, byte[] value);

	void setSettingText(String name, String value);

	String encodeToText(byte[] data);

	String encodeWithCharset(byte[] data, String charset);

	byte[] decodeWithCharset(byte[] data, String charset);

	byte[] transformBytes(byte[] data, String fromCharset, String toCharset);

	boolean isConnected();

	boolean isFlowControlSupported();

	int getSendMode();

	void addChannel(SshChannel2 channel, Object[] args);

	void detachChannel(SshChannel2 channel);

	void onChannelPacket(SshChannel2 channel, PacketBuffer3 packet);

	void sendPacket(PacketBuffer3 packet);

	void sendImmediate(SshChannel2 channel, byte[] data, int index, int length);

	void sendWindowed(SshChannel2 channel, byte[] data, int index, int length);
}
