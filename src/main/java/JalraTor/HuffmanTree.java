package JalraTor;

/**
 * Canonical Huffman code of a deflate block, built from the code length of each symbol (0 for a
 * symbol that is not used). Codes are read from a BitBuffer one bit at a time, in stream order.
 */
public class HuffmanTree
{
	private static final int MAX_BITS = 15;

	private final int[] counts = new int[MAX_BITS + 1];
	private final int[] symbols;

	public HuffmanTree(byte[] lengths)
	{
		for (int i = 0; i < lengths.length; i++)
		{
			counts[lengths[i]]++;
		}
		counts[0] = 0;

		int left = 1;
		for (int len = 1; len <= MAX_BITS; len++)
		{
			left <<= 1;
			left -= counts[len];
			if (left < 0)
			{
				throw new ProtocolException(101, "Error in file header");
			}
		}

		int[] offsets = new int[MAX_BITS + 2];
		for (int len = 1; len <= MAX_BITS; len++)
		{
			offsets[len + 1] = offsets[len] + counts[len];
		}

		symbols = new int[offsets[MAX_BITS + 1]];
		for (int symbol = 0; symbol < lengths.length; symbol++)
		{
			if (lengths[symbol] != 0)
			{
				symbols[offsets[lengths[symbol]]++] = symbol;
			}
		}
	}

	/**
	 * Returns the next symbol and consumes its bits, or -1 without consuming anything when the
	 * buffer does not yet hold the whole code.
	 */
	public int decode(BitBuffer input)
	{
		int code = 0;
		int first = 0;
		int index = 0;

		for (int len = 1; len <= MAX_BITS; len++)
		{
			int bits = input.peekBits(len);
			if (bits == -1)
			{
				return -1;
			}

			code |= (bits >>> (len - 1)) & 1;
			int count = counts[len];
			if (code - first < count)
			{
				input.skipBits(len);
				return symbols[index + code - first];
			}

			index += count;
			first += count;
			first <<= 1;
			code <<= 1;
		}

		throw new ProtocolException(101, "Error in file header");
	}
}
