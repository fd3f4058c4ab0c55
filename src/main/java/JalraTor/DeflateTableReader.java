/*
 * Decodes the header of a dynamic-Huffman DEFLATE block. It reads the literal, distance and
 * code-length counts, then the 3-bit code-length code lengths, then the run-length coded literal
 * and distance code lengths, from which the literal and distance HuffmanTree objects are built.
 * readHeader can resume: state, index, step and symbol keep its progress, so when input runs short
 * it returns false and a later call with more bits carries on where it stopped. getLiteralTree and
 * getDistanceTree need readHeader to have returned true first.
 */
package JalraTor;

public class DeflateTableReader
{
	/**
	 * Static, and replaced by every constructor call; maps the n-th 3-bit length read in state 3
	 * to its slot in codeLengthLengths.
	 */
	private static int[] codeOrder = new int[19];
	private int          literalCount;
	private int          distanceCount;
	private byte[]       literalLengths;
	private byte[]       distanceLengths;
	private byte[]       codeLengths;
	private byte[]       codeLengthLengths;
	private HuffmanTree  codeLengthTree;
	int                  index;
	int                  symbol;
	byte                 zeroByte = 0;
	int                  state;
	int                  step;
	int                  codeLengthCount;
	
	public int[] buildCodeOrder()
	{
		int[] nums = new int[19];
		
		nums[0] = 16;
		nums[1] = 17;
		nums[2] = 18;
		nums[3] = 0;
		nums[4] = 8;
		nums[5] = 7;
		nums[6] = 9;
		nums[7] = 6;
		nums[8] = 10;
		nums[9] = 5;
		nums[10] = 11;
		nums[11] = 4;
		nums[12] = 12;
		nums[13] = 3;
		nums[14] = 13;
		nums[15] = 2;
		nums[16] = 14;
		nums[17] = 1;
		nums[18] = 15;
		
		return nums;
	}
	
	public DeflateTableReader()
	{
		codeOrder = buildCodeOrder();
		
		state = 0;
	}
	
	/**
	 * Fills lens from index onward using codeLenTree. Step 6 means a new symbol must be decoded;
	 * step 7 means the symbol is decoded but not yet applied. A readBits result of -1 makes repeat
	 * 2 (or 10 for symbol 18), so the method returns false with step still 7, and the next call
	 * rereads the repeat bits for the same symbol. Symbol 16 copies the previous length, so at
	 * index 0 it throws ArrayIndexOutOfBoundsException, as does any run past lens.length;
	 * readHeader turns both into error 101.
	 */
	boolean readCodeLengths(BitBuffer input, byte[] lens, HuffmanTree codeLenTree) throws ArrayIndexOutOfBoundsException
	{
		while (index < lens.length)
		{
			if (step == 6)
			{
				symbol = codeLenTree.decode(input);
				
				if (symbol == -1)
				{
					return false;
				}
				
				step = 7;
			}
			
			switch (symbol)
			{
				case 16:
					byte val = lens[index - 1];
					
					// Example: two extra bits holding 2 give 5 copies of the previous length.
					int repeat = 3 + input.readBits(2);
					
					if (repeat == 2)
					{
						return false;
					}
					
					step = 6;
					
					for (int i = 0; i < repeat; i++)
					{
						lens[index++] = val;
					}
					
					break;
				
				case 17:
					repeat = 3 + input.readBits(3);
					
					if (repeat == 2)
					{
						return false;
					}
					
					step = 6;
					
					for (int i = 0; i < repeat; i++)
					{
						lens[index++] = 0;
					}
					
					break;
				
				case 18:
					repeat = 11 + input.readBits(7);
					
					if (repeat == 10)
					{
						return false;
					}
					
					step = 6;
					
					for (int i = 0; i < repeat; i++)
					{
						lens[index++] = 0;
					}
					
					break;
				
				default:
					lens[index++] = (byte) symbol;
					
					step = 6;
					
					break;
			}
		}
		
		return true;
	}
	
	public boolean readHeader(BitBuffer input) throws DriverException2
	{
		try
		{
			// The cases fall through on purpose, so each stage that finishes sets state and goes
			// straight on to the next in the same call. Example: 5-bit counts of 29 and 29 give
			// 286 literal and 30 distance lengths, so codeLengths has 316 entries.
			switch (state)
			{
				case 0:
					int literalCount = input.readBitsStrict(5);
					
					if (literalCount == -1)
					{
						return false;
					}
					
					this.literalCount = literalCount + 257;
					state = 1;
				
				case 1:
					int distanceCount = input.readBitsStrict(5);
					
					if (distanceCount == -1)
					{
						return false;
					}
					
					this.distanceCount = distanceCount + 1;
					state = 2;
					
					codeLengths = new byte[this.literalCount + this.distanceCount];
				
				case 2:
					int codeLengthCount = input.readBitsStrict(4);
					
					if (codeLengthCount == -1)
					{
						return false;
					}
					
					this.codeLengthCount = codeLengthCount + 4;
					codeLengthLengths = new byte[19];
					
					index = 0;
					state = 3;
				
				case 3:
					while (index < this.codeLengthCount)
					{
						int code = input.readBits(3);
						
						if (code == -1)
						{
							return false;
						}
						
						codeLengthLengths[codeOrder[index]] = (byte) code;
						
						index++;
					}
					
					codeLengthTree = new HuffmanTree(codeLengthLengths);
					
					index = 0;
					state = 4;
					step = 6;
				
				case 4:
					// Literal lengths come first in codeLengths and distance lengths follow, so
					// the array is split at literalCount.
					if (readCodeLengths(input, codeLengths, codeLengthTree))
					{
						literalLengths = new byte[this.literalCount];
						distanceLengths = new byte[this.distanceCount];
						
						System.arraycopy(codeLengths, 0, literalLengths, 0, literalLengths.length);
						System.arraycopy(codeLengths, literalLengths.length, distanceLengths, 0, distanceLengths.length);
						
						return true;
					}
					else
					{
						return false;
					}
				
				default:
					break;
			}
		} catch (Exception e)
		{
			// Any other failure, such as an index out of range from corrupt lengths, is reported
			// as DriverException2 with code 101.
			if (e instanceof DriverException2)
			{
				throw((DriverException2) e);
			}
			
			throw new DriverException2(101, "Error in file header");
		}
		
		return true;
	}
	
	public HuffmanTree getLiteralTree() throws DriverException2
	{
		return new HuffmanTree(literalLengths);
	}
	
	public HuffmanTree getDistanceTree() throws DriverException2
	{
		return new HuffmanTree(distanceLengths);
	}
}
