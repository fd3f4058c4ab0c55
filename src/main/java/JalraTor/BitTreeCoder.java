/*
 * Codes fixed-width symbols bit by bit against a binary tree of adaptive probabilities held in
 * probs, and sums the coding price of a symbol. Each method walks the tree from node 1 and moves
 * to child 2m or 2m+1 by the current bit. The plain variants go from the most significant bit
 * down; the reverse variants go from the least significant bit up. The static pair do the reverse
 * walk inside a shared array, offset by startIndex.
 */
package JalraTor;

import java.io.IOException;

public class BitTreeCoder {
  short[] probs;
  int numBits;
  public BitTreeCoder(int numBits) {
    this.numBits = numBits;
    // Node indices stay between 1 and 2^numBits-1, so slot 0 is never used.
    probs = new short[1 << numBits];
  }

  public void reset() {
	  RangeDecoder.initProbs(probs);
  }

  public void encode(RangeEncoder rc, int symbol) throws IOException {
    int m = 1;
    // Example: with numBits 3, symbol 6 (binary 110) sends bits 1, 1, 0 through nodes 1, 3, 7.
    for (int bitIndex = numBits; bitIndex != 0;) {
      bitIndex--;
      int bit = (symbol >>> bitIndex) & 1;
      rc.encodeBit(probs, m, bit);
      m = (m << 1) | bit;
    }
  }

  public void encodeReverse(RangeEncoder rc, int symbol) throws IOException {
    int m = 1;
    // The same symbol 6 taken in reverse sends bits 0, 1, 1 through nodes 1, 2, 5.
    for (int i = 0; i < numBits; i++) {
      int bit = symbol & 1;
      rc.encodeBit(probs, m, bit);
      m = (m << 1) | bit;
      symbol >>= 1;
    }
  }

  // Prices methods
  public int decode(int symbol) {
    int price = 0;
    int m = 1;
    for (int bitIndex = numBits; bitIndex != 0;) {
      bitIndex--;
      int bit = (symbol >>> bitIndex) & 1;
      price += RangeEncoder.getPrice(probs[m], bit);
      m = (m << 1) + bit;
    }
    return price;
  }

  public int decodeReverse(int symbol) {
    int price = 0;
    int m = 1;
    for (int bitIndex = numBits; bitIndex != 0; bitIndex--) {
      int bit = (symbol & 1);
      symbol >>>= 1;
      price += RangeEncoder.getPrice(probs[m], bit);
      m = (m << 1) | bit;
    }
    return price;
  }

  // Reverse-order price of a symbol in a shared probability array
  public static int decode(short[] probs, int startIndex, int numBits, int symbol) {
    int price = 0;
    int m = 1;
    for (int bitIndex = numBits; bitIndex != 0; bitIndex--) {
      int bit = symbol & 1;
      symbol >>>= 1;
      price += RangeEncoder.getPrice(probs[startIndex + m], bit);
      m = (m << 1) | bit;
    }
    return price;
  }

  // Reverse-order encoding into a shared probability array
  public static void encode(short[] probs, int startIndex, RangeEncoder rc, int numBits, int symbol) throws IOException {
    int m = 1;
    for (int i = 0; i < numBits; i++) {
      int bit = symbol & 1;
      rc.encodeBit(probs, startIndex + m, bit);
      m = (m << 1) | bit;
      symbol >>= 1;
    }
  }

}
