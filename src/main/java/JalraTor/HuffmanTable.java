package JalraTor;

/**
 * Canonical Huffman code of a deflate encoder: the code length of each symbol (0 for a symbol that
 * is not used), the symbol counts the lengths are chosen from, and the writing of a symbol's code
 * to a deflate bit stream.
 */
class HuffmanTable
{
  byte[] codeLengths;
  int[] frequencies;
  int maxBits;
  int[] codes;
  BitBuffer2 output;

  public HuffmanTable(int elementCount, int maxBits)
  {
    this.codeLengths = new byte[elementCount];
    this.frequencies = new int[elementCount];
    this.maxBits = maxBits;
  }

  /**
   * Directs the following writeSymbol calls to output, with the codes assigned from the code
   * lengths as they stand now.
   */
  public void setBitOutput(BitBuffer2 output)
  {
    this.output = output;
    this.codes = assignCodes(this.codeLengths, this.maxBits);
  }

  /**
   * Codes are handed out in symbol order within each length, shorter lengths first (RFC 1951,
   * 3.2.2).
   */
  static int[] assignCodes(byte[] lengths, int maxBits)
  {
    int[] count = new int[maxBits + 1];
    for (int i = 0; i < lengths.length; i++)
      count[lengths[i]]++;
    count[0] = 0;

    int[] next = new int[maxBits + 1];
    int code = 0;
    for (int bits = 1; bits <= maxBits; bits++)
    {
      code = (code + count[bits - 1]) << 1;
      next[bits] = code;
    }

    int[] result = new int[lengths.length];
    for (int i = 0; i < lengths.length; i++)
    {
      if (lengths[i] != 0)
        result[i] = next[lengths[i]]++;
    }
    return result;
  }

  /**
   * Deflate packs bits from the low end but sends a Huffman code from its first bit, so the code
   * goes out reversed.
   */
  public void writeSymbol(int symbol)
  {
    int len = this.codeLengths[symbol];
    if (len == 0)
      throw new ProtocolException(199, "Symbol " + symbol + " has no code.");

    int code = this.codes[symbol];
    int reversed = 0;
    for (int i = 0; i < len; i++)
    {
      reversed = (reversed << 1) | (code & 1);
      code >>= 1;
    }
    this.output.writeBits(reversed, len);
  }
}
