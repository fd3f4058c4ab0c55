/*
 * Fills the base-value and extra-bit tables a decoder uses to turn length and distance codes into
 * numbers. It then sets up an empty bit buffer and a sliding window of size 65536 for output. The
 * constructor runs initCodeTables, zeroes bitCount and bitValue, builds the inherited input and
 * output, and sets the inherited state to 0, so each new instance starts from the same point. The
 * four arrays are parallel in pairs: entry i of a base table goes with entry i of its extra-bits
 * table.
 */
package JalraTor;

/**
 * Generate static compression tables
 */
public class CompressionTables extends DecoderBase {

  /**
   * Each length base equals the previous base plus 2 raised to the previous extra-bit count. For
   * example, index 8 has base 11 and 1 extra bit, which covers 11 and 12, so index 9 starts at 13.
   */
  protected int[] lengthBase = new int[29];
  protected int[] lengthExtraBits = new int[29];
  protected int[] distanceBase = new int[32];
  protected int[] distanceExtraBits = new int[32];
  protected int bitCount;
  protected int bitValue;

  public CompressionTables() {
    // initialize tables
    initCodeTables();

    // initialize Bitbuffer
    bitCount = 0;
    bitValue = 0;
    // The arrays exist before this body runs, because field initializers run first, so
    // initCodeTables can fill them before input and output are created.
    input = new BitBuffer();

    // initialize SlidingWindow
    output = new SlidingWindow(65536);

    state = 0;
  }

  @Override
  protected void initCodeTables() {
    // Every block fills its array from index 0 with i++; one entry more than the array's declared
    // length would throw ArrayIndexOutOfBoundsException, so each length must be changed together
    // with its block.
    int i = 0;
    lengthBase[i++] = 3;
    lengthBase[i++] = 4;
    lengthBase[i++] = 5;
    lengthBase[i++] = 6;
    lengthBase[i++] = 7;
    lengthBase[i++] = 8;
    lengthBase[i++] = 9;
    lengthBase[i++] = 10;
    lengthBase[i++] = 11;
    lengthBase[i++] = 13;
    lengthBase[i++] = 15;
    lengthBase[i++] = 17;
    lengthBase[i++] = 19;
    lengthBase[i++] = 23;
    lengthBase[i++] = 27;
    lengthBase[i++] = 31;
    lengthBase[i++] = 35;
    lengthBase[i++] = 43;
    lengthBase[i++] = 51;
    lengthBase[i++] = 59;
    lengthBase[i++] = 67;
    lengthBase[i++] = 83;
    lengthBase[i++] = 99;
    lengthBase[i++] = 115;
    lengthBase[i++] = 131;
    lengthBase[i++] = 163;
    lengthBase[i++] = 195;
    lengthBase[i++] = 227;
    // The last length entry breaks the pattern: 227 with 5 extra bits ends at 258, and this entry
    // restarts at base 3.
    lengthBase[i++] = 3;

    // i must be reset before each block, since the previous block leaves it equal to that array's
    // length.
    i = 0;
    lengthExtraBits[i++] = 0;
    lengthExtraBits[i++] = 0;
    lengthExtraBits[i++] = 0;
    lengthExtraBits[i++] = 0;
    lengthExtraBits[i++] = 0;
    lengthExtraBits[i++] = 0;
    lengthExtraBits[i++] = 0;
    lengthExtraBits[i++] = 0;
    lengthExtraBits[i++] = 1;
    lengthExtraBits[i++] = 1;
    lengthExtraBits[i++] = 1;
    lengthExtraBits[i++] = 1;
    lengthExtraBits[i++] = 2;
    lengthExtraBits[i++] = 2;
    lengthExtraBits[i++] = 2;
    lengthExtraBits[i++] = 2;
    lengthExtraBits[i++] = 3;
    lengthExtraBits[i++] = 3;
    lengthExtraBits[i++] = 3;
    lengthExtraBits[i++] = 3;
    lengthExtraBits[i++] = 4;
    lengthExtraBits[i++] = 4;
    lengthExtraBits[i++] = 4;
    lengthExtraBits[i++] = 4;
    lengthExtraBits[i++] = 5;
    lengthExtraBits[i++] = 5;
    lengthExtraBits[i++] = 5;
    lengthExtraBits[i++] = 5;
    // With 16 extra bits this entry spans 3 up to 3 + 65535 = 65538.
    lengthExtraBits[i++] = 16;

    i = 0;
    // Distance bases follow the same rule as lengths: base 5 with 1 extra bit covers 5 and 6, so
    // the next base is 7.
    distanceBase[i++] = 1;
    distanceBase[i++] = 2;
    distanceBase[i++] = 3;
    distanceBase[i++] = 4;
    distanceBase[i++] = 5;
    distanceBase[i++] = 7;
    distanceBase[i++] = 9;
    distanceBase[i++] = 13;
    distanceBase[i++] = 17;
    distanceBase[i++] = 25;
    distanceBase[i++] = 33;
    distanceBase[i++] = 49;
    distanceBase[i++] = 65;
    distanceBase[i++] = 97;
    distanceBase[i++] = 129;
    distanceBase[i++] = 193;
    distanceBase[i++] = 257;
    distanceBase[i++] = 385;
    distanceBase[i++] = 513;
    distanceBase[i++] = 769;
    distanceBase[i++] = 1025;
    distanceBase[i++] = 1537;
    distanceBase[i++] = 2049;
    distanceBase[i++] = 3073;
    distanceBase[i++] = 4097;
    distanceBase[i++] = 6145;
    distanceBase[i++] = 8193;
    distanceBase[i++] = 12289;
    distanceBase[i++] = 16385;
    distanceBase[i++] = 24577;
    distanceBase[i++] = 32769;
    // The largest entry, 49153 with 14 extra bits, reaches 49153 + 16383 = 65536, the same as the
    // sliding window size set in the constructor.
    distanceBase[i++] = 49153;

    i = 0;
    // After four zeros, each count from 1 to 14 appears twice, so the span a code covers doubles
    // every two codes.
    distanceExtraBits[i++] = 0;
    distanceExtraBits[i++] = 0;
    distanceExtraBits[i++] = 0;
    distanceExtraBits[i++] = 0;
    distanceExtraBits[i++] = 1;
    distanceExtraBits[i++] = 1;
    distanceExtraBits[i++] = 2;
    distanceExtraBits[i++] = 2;
    distanceExtraBits[i++] = 3;
    distanceExtraBits[i++] = 3;
    distanceExtraBits[i++] = 4;
    distanceExtraBits[i++] = 4;
    distanceExtraBits[i++] = 5;
    distanceExtraBits[i++] = 5;
    distanceExtraBits[i++] = 6;
    distanceExtraBits[i++] = 6;
    distanceExtraBits[i++] = 7;
    distanceExtraBits[i++] = 7;
    distanceExtraBits[i++] = 8;
    distanceExtraBits[i++] = 8;
    distanceExtraBits[i++] = 9;
    distanceExtraBits[i++] = 9;
    distanceExtraBits[i++] = 10;
    distanceExtraBits[i++] = 10;
    distanceExtraBits[i++] = 11;
    distanceExtraBits[i++] = 11;
    distanceExtraBits[i++] = 12;
    distanceExtraBits[i++] = 12;
    distanceExtraBits[i++] = 13;
    distanceExtraBits[i++] = 13;
    distanceExtraBits[i++] = 14;
    distanceExtraBits[i++] = 14;

  }

}
