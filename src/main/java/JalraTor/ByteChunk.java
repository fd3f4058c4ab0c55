package JalraTor;

/**
 * Pairs a byte array with its position.
 */
class ByteChunk 
{
	/**
	 * The binary data.
	 */
	public byte[] data = null;

	/**
	 * The position of the data.
	 */
	public long position = 0;

	/**
	 * Creates a ByteChunk.
	 *
	 * @param data The data associated with the ByteChunk.
	 */
	ByteChunk(byte[] data) 
	{
		this.data = data;
	}
}
