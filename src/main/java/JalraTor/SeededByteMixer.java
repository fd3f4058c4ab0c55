/*
 * Keeps three 32-bit state words, reset to fixed constants and then stirred byte by byte with CRC
 * updates and a wrapping multiply-add; nextKeyByte reads the state without changing it.
 */
package JalraTor;

class SeededByteMixer
{
	private int stateA = 0;

	private int stateB = 0;

	private int stateC = 0;

	public SeededByteMixer()
	{
	}

	public SeededByteMixer(byte[] data)
	{
		reset(data);
	}

	public void reset(byte[] data)
	{
		stateA = 0x12345678;
		stateB = 0x23456789;
		stateC = 0x34567890;
		mixBytes(data);
	}

	// Derives the next keystream byte from the third state word
	public byte nextKeyByte()
	{
		// Example: low bits of 0x0000 give temp 2; 2 times 3 is 6, and shifting right by 8 gives
		// 0.
		int temp = (stateC & 0xffff) | 0x0002;
		return (byte) (temp * (temp ^ 0x0001) >> 8);
	}

	public void mixByte(byte value)
	{
		stateA = Crc32Checksum.update(stateA, value);
		stateB += stateA & 0xff;
		stateB = stateB * 0x08088405 + 0x00000001;
		stateC = Crc32Checksum.update(stateC, (byte) (stateB >> 24));
	}

	public void mixBytes(byte[] data)
	{
		for (int i = 0; i < data.length; i++)
		{
			mixByte(data[i]);
		}
	}
}
