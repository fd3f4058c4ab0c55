package JalraTor;

/**
 * Holds a block of bytes along with its length and position.
 */
class ByteSegment
{
	/**
	 * The bytes to be stored
	 */
    public byte[] bytes  = null;
    
    /**
     * The length of this segment
     */
    public long length = 0;
    
    /**
     * The position of this segment.
     */
    public int position = 0;

    /**
     * @param bytes the bytes to be stored.
     */
    public ByteSegment(byte[] bytes)
    {
        // This constructor leaves length at 0 regardless of the array size.
        this.bytes = bytes;
    }
    
    /**
     * @param bytes the bytes to be stored.
     * @param length the length of this segment.
     */
    public ByteSegment(byte[] bytes, long length)
    {
        this.bytes = bytes;
        this.length = length;
    }

}
