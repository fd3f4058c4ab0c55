package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bzip2 data: the "BZh" header with its block size, then blocks of Huffman-coded
 * move-to-front symbols that undo to a Burrows-Wheeler block and a final run-length stage. Each
 * block's CRC, and the stream's combined CRC, is checked as the data is read.
 */
public class ArchiveReader extends InputStream
{
	private static final long BLOCK_MAGIC = 0x314159265359L;
	private static final long END_MAGIC = 0x177245385090L;
	private static final int MAX_CODE_LENGTH = 20;
	private static final int GROUP_SIZE = 50;
	private static final int[] CRC_TABLE = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			int c = i << 24;
			for (int k = 0; k < 8; k++)
				c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
			CRC_TABLE[i] = c;
		}
	}

	private final InputStream in;
	private long bitBuffer = 0;
	private int bitCount = 0;

	private int blockSize100k = 0;
	private boolean headerRead = false;
	private boolean streamEnded = false;
	private int combinedCrc = 0;

	private byte[] block = new byte[0];
	private int[] next = new int[0];
	private int blockLength = 0;
	private int blockPos = 0;
	private int tPos = 0;
	private int expectedBlockCrc = 0;
	private int blockCrc = -1;

	private int lastByte = -1;
	private int sameCount = 0;
	private int repeat = 0;

	public ArchiveReader(InputStream in)
	{
		this.in = in;
	}

	/**
	 * Reads the stream header; read does this itself when it has not been done.
	 */
	public void init() throws IOException
	{
		if (headerRead)
			return;
		if (readBits(8) != 'B' || readBits(8) != 'Z' || readBits(8) != 'h')
			throw new IOException("Not in bzip2 format.");
		int level = readBits(8) - '0';
		if (level < 1 || level > 9)
			throw new IOException("Not in bzip2 format.");
		blockSize100k = level;
		headerRead = true;
	}

	public void readHeader() throws IOException
	{
		init();
	}

	@Override
	public int read() throws IOException
	{
		init();
		while (true)
		{
			if (repeat > 0)
			{
				repeat--;
				return emit(lastByte);
			}
			if (blockPos < blockLength)
			{
				int b = block[tPos] & 0xFF;
				tPos = next[tPos];
				blockPos++;
				if (sameCount == 4)
				{
					// After four equal bytes the next one counts further repeats of that byte.
					repeat = b;
					sameCount = 0;
					continue;
				}
				if (b == lastByte)
					sameCount++;
				else
				{
					lastByte = b;
					sameCount = 1;
				}
				return emit(b);
			}
			if (blockLength > 0 || blockCrc != -1)
				endBlock();
			if (streamEnded || !readBlock())
				return -1;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		int n = 0;
		while (n < len)
		{
			int c = read();
			if (c < 0)
				break;
			b[off + n++] = (byte) c;
		}
		return n == 0 ? -1 : n;
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}

	private int emit(int b)
	{
		blockCrc = (blockCrc << 8) ^ CRC_TABLE[((blockCrc >>> 24) ^ b) & 0xFF];
		return b;
	}

	private void endBlock() throws IOException
	{
		int crc = ~blockCrc;
		if (crc != expectedBlockCrc)
			throw new IOException("The bzip2 block CRC is incorrect.");
		combinedCrc = ((combinedCrc << 1) | (combinedCrc >>> 31)) ^ crc;
		blockLength = 0;
		blockCrc = -1;
	}

	/** Reads the next block; false at the end of the stream, whose CRC is then checked. */
	private boolean readBlock() throws IOException
	{
		long magic = ((long) readBits(24) << 24) | readBits(24);
		if (magic == END_MAGIC)
		{
			int streamCrc = readBits(32);
			if (streamCrc != combinedCrc)
				throw new IOException("The bzip2 stream CRC is incorrect.");
			streamEnded = true;
			return false;
		}
		if (magic != BLOCK_MAGIC)
			throw new IOException("The bzip2 data is corrupt.");
		expectedBlockCrc = readBits(32);
		if (readBits(1) != 0)
			throw new IOException("Randomised bzip2 blocks are not supported.");
		int origPtr = readBits(24);

		int[] seqToUnseq = new int[256];
		int inUse = 0;
		int used16 = readBits(16);
		for (int i = 0; i < 16; i++)
		{
			if ((used16 & (0x8000 >>> i)) != 0)
			{
				int bits = readBits(16);
				for (int j = 0; j < 16; j++)
					if ((bits & (0x8000 >>> j)) != 0)
						seqToUnseq[inUse++] = i * 16 + j;
			}
		}
		if (inUse == 0)
			throw new IOException("The bzip2 data is corrupt.");
		int alphaSize = inUse + 2;

		int groups = readBits(3);
		int selectorCount = readBits(15);
		if (groups < 2 || groups > 6 || selectorCount < 1)
			throw new IOException("The bzip2 data is corrupt.");
		int[] order = new int[groups];
		for (int i = 0; i < groups; i++)
			order[i] = i;
		int[] selectors = new int[selectorCount];
		for (int i = 0; i < selectorCount; i++)
		{
			int j = 0;
			while (readBits(1) != 0)
			{
				if (++j >= groups)
					throw new IOException("The bzip2 data is corrupt.");
			}
			int chosen = order[j];
			System.arraycopy(order, 0, order, 1, j);
			order[0] = chosen;
			selectors[i] = chosen;
		}

		int[][] limit = new int[groups][MAX_CODE_LENGTH + 2];
		int[][] base = new int[groups][MAX_CODE_LENGTH + 2];
		int[][] perm = new int[groups][alphaSize];
		int[] minLength = new int[groups];
		for (int t = 0; t < groups; t++)
		{
			int[] length = new int[alphaSize];
			int current = readBits(5);
			for (int s = 0; s < alphaSize; s++)
			{
				while (true)
				{
					if (current < 1 || current > MAX_CODE_LENGTH)
						throw new IOException("The bzip2 data is corrupt.");
					if (readBits(1) == 0)
						break;
					current += readBits(1) == 0 ? 1 : -1;
				}
				length[s] = current;
			}
			minLength[t] = buildTable(length, limit[t], base[t], perm[t]);
		}

		int maxBlock = blockSize100k * 100000;
		if (block.length < maxBlock)
		{
			block = new byte[maxBlock];
			next = new int[maxBlock];
		}
		int[] counts = new int[256];
		int[] mtf = new int[256];
		for (int i = 0; i < 256; i++)
			mtf[i] = i;
		int endOfBlock = inUse + 1;
		int length = 0;
		int groupIndex = -1;
		int groupLeft = 0;
		int run = 0;
		int runWeight = 1;
		while (true)
		{
			if (groupLeft == 0)
			{
				if (++groupIndex >= selectorCount)
					throw new IOException("The bzip2 data is corrupt.");
				groupLeft = GROUP_SIZE;
			}
			groupLeft--;
			int t = selectors[groupIndex];
			int symbol = decodeSymbol(limit[t], base[t], perm[t], minLength[t]);
			if (symbol <= 1)
			{
				// RUNA and RUNB write the length of a run of the front symbol in bijective base 2.
				run += (symbol + 1) * runWeight;
				runWeight <<= 1;
				if (run > maxBlock)
					throw new IOException("The bzip2 data is corrupt.");
				continue;
			}
			if (run > 0)
			{
				if (length + run > maxBlock)
					throw new IOException("The bzip2 data is corrupt.");
				int b = seqToUnseq[mtf[0]];
				counts[b] += run;
				while (run-- > 0)
					block[length++] = (byte) b;
				run = 0;
				runWeight = 1;
			}
			if (symbol == endOfBlock)
				break;
			if (length >= maxBlock)
				throw new IOException("The bzip2 data is corrupt.");
			int index = symbol - 1;
			int front = mtf[index];
			System.arraycopy(mtf, 0, mtf, 1, index);
			mtf[0] = front;
			int b = seqToUnseq[front];
			counts[b]++;
			block[length++] = (byte) b;
		}
		if (origPtr >= length)
			throw new IOException("The bzip2 data is corrupt.");

		int[] start = new int[256];
		for (int i = 1; i < 256; i++)
			start[i] = start[i - 1] + counts[i - 1];
		for (int i = 0; i < length; i++)
			next[start[block[i] & 0xFF]++] = i;
		tPos = next[origPtr];
		blockLength = length;
		blockPos = 0;
		blockCrc = -1;
		lastByte = -1;
		sameCount = 0;
		return true;
	}

	private static int buildTable(int[] length, int[] limit, int[] base, int[] perm)
	{
		int min = MAX_CODE_LENGTH;
		int max = 0;
		for (int l : length)
		{
			min = Math.min(min, l);
			max = Math.max(max, l);
		}
		int p = 0;
		for (int l = min; l <= max; l++)
			for (int s = 0; s < length.length; s++)
				if (length[s] == l)
					perm[p++] = s;
		int[] count = new int[MAX_CODE_LENGTH + 2];
		for (int l : length)
			count[l + 1]++;
		for (int i = 1; i < count.length; i++)
			count[i] += count[i - 1];
		int code = 0;
		for (int l = 0; l < limit.length; l++)
			limit[l] = -1;
		for (int l = min; l <= max; l++)
		{
			code += count[l + 1] - count[l];
			limit[l] = code - 1;
			code <<= 1;
		}
		// base[l] is the first code of length l less the index in perm of its first symbol.
		base[min] = 0;
		for (int l = min + 1; l <= max; l++)
			base[l] = ((limit[l - 1] + 1) << 1) - count[l];
		return min;
	}

	private int decodeSymbol(int[] limit, int[] base, int[] perm, int min) throws IOException
	{
		int length = min;
		int code = readBits(length);
		while (length <= MAX_CODE_LENGTH && code > limit[length])
		{
			length++;
			code = (code << 1) | readBits(1);
		}
		if (length > MAX_CODE_LENGTH)
			throw new IOException("The bzip2 data is corrupt.");
		int index = code - base[length];
		if (index < 0 || index >= perm.length)
			throw new IOException("The bzip2 data is corrupt.");
		return perm[index];
	}

	private int readBits(int n) throws IOException
	{
		while (bitCount < n)
		{
			int b = in.read();
			if (b < 0)
				throw new IOException("The bzip2 data ended early.");
			bitBuffer = (bitBuffer << 8) | b;
			bitCount += 8;
		}
		bitCount -= n;
		return (int) ((bitBuffer >>> bitCount) & ((1L << n) - 1));
	}
}
