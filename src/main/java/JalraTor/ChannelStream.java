package JalraTor;

/**
 * Stream used by the channel layer; writes can raise CryptoException and wrap can raise
 * ProtocolException.
 */
public interface ChannelStream {

	public void writeString(String value) throws CryptoException;

	public void writeBytes(byte[] value, int start, int length, boolean last) throws CryptoException;

	public void flush() throws CryptoException;

	public byte[] readBytes();

	public ChannelStream wrap() throws ProtocolException;
}
