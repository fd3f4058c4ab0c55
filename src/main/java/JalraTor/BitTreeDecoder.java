/*
 * Decodes fixed-width numbers from a RangeDecoder one bit at a time, using a binary tree of
 * adaptive probabilities kept in a single array. Call reset before decoding so every probability
 * starts from its initial value.
 */
package JalraTor;

import java.io.IOException;

public class BitTreeDecoder
{
  short[] probs;
  int numBits;

  public BitTreeDecoder(int numBits)
  {
    this.numBits = numBits;
    probs = new short[1 << numBits];
  }

  public void reset()
  {
    RangeDecoder.initProbs(probs);
  }

  public int decode(RangeDecoder rangeDecoder) throws IOException
  {
    int m = 1;
    for (int i = numBits; i != 0; i--)
      m = (m << 1) + rangeDecoder.decodeBit(probs, m);
    // The starting 1 ends up as the top bit of m, so subtracting 1 << numBits leaves just the
    // decoded bits. With numBits 3 and bits 1,0,1, m goes 3, 6, 13, and the result is 13 - 8 = 5.
    return m - (1 << numBits);
  }

  public int reverseDecode(RangeDecoder rangeDecoder) throws IOException
  {
    int m = 1;
    int symbol = 0;
    for(int i = 0; i < numBits; i++)
    {
      int bit = rangeDecoder.decodeBit(probs, m);
      m = (m << 1) + bit;
      // The first decoded bit becomes the lowest bit of the symbol, so bits 1,0,1 give 5 and bits
      // 1,1,0 give 3.
      symbol |= (bit << i);
    }
    return symbol;
  }

  public static int reverseDecodeAt(short[] probs, int startIndex, RangeDecoder rangeDecoder, int numBits) throws IOException
  {
    int m = 1;
    int symbol = 0;
    for(int i = 0; i < numBits; i++)
    {
      int bit = rangeDecoder.decodeBit(probs, startIndex + m);
      m = (m << 1) + bit;
      symbol |= (bit << i);
    }
    return symbol;
  }
}
