/*
 * Reads and writes a long by passing the same offset and length through to ByteUtil.
 */
package JalraTor;

class LongCodec extends BinaryStreamAccessor
{
	@Override
	public void writeBytes(long value, byte[] dest, int destOffset, int length)
	{
		ByteUtil.writeLong(value, dest, destOffset, length);
	}

	@Override
	public long readBytes(byte[] src, int srcOffset, int length)
	{
		return ByteUtil.readLong(src, srcOffset, length);
	}
}
