/*
 * Range encoder that codes bits against adaptive 11-bit probabilities, or as direct bits, into an
 * OutputStream, with a static price table for estimating bit costs. setOutput and reset must come
 * before encoding, and flushLow at the end pushes out the bytes still held in cache and low.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

public class RangeEncoder {
  OutputStream out;        // encoded bytes destination
  long low;
  int range;
  int cacheSize;
  int cache;
  long processedBytes;     // number of bytes written so far

  private static int[] probPrices = new int[512];

  static {
    int kNumBits = 9;
    for (int i = kNumBits - 1; i >= 0; i--) {
      int start = 1 << (kNumBits - i - 1);
      int end = 1 << (kNumBits - i);
      for (int j = start; j < end; j++) {
        probPrices[j] = (i << 6) + (((end - j) << 6) >>> (kNumBits - i - 1));
      }
    }
  }

  public void setOutput(OutputStream out) {
    this.out = out;
  }

  public void releaseStream() {
    out = null;
  }

  public void reset() {
    processedBytes = 0;
    low = 0;
    // Read as unsigned, -1 is 0xFFFFFFFF; cacheSize 1 with cache 0 makes the first emitted byte 0.
    range = -1;
    cacheSize = 1;
    cache = 0;
  }

  public void flushLow() throws IOException {
    for (int i = 0; i < 5; i++) {
      shiftLow();
    }
  }

  public void flushStream() throws IOException {
    out.flush();
  }

  /**
   * A top byte of 0xFF is only counted in cacheSize until a carry into bit 32 is known; then cache
   * plus carry goes out, followed by each held byte as 0xFF plus carry, of which write keeps the
   * low byte.
   */
  public void shiftLow() throws IOException {
    int LowHi = (int) (low >>> 32);
    if (LowHi != 0 || low < 0xFF000000L) {
      processedBytes += cacheSize;
      int temp = cache;
      do {
        out.write(temp + LowHi);
        temp = 0xFF;
      } while (--cacheSize != 0);
      cache = (int) low >>> 24;
    }
    cacheSize++;
    low = (low & 0x00FFFFFF) << 8;
  }

  public void encodeDirectBits(int data, int numTotalBits) throws IOException {
    for (int i = numTotalBits - 1; i >= 0; i--) {
      range >>>= 1;
      if (((data >>> i) & 1) == 1) {
        low += range;
      }
      if ((range & 0xff000000) == 0) {
        range <<= 8;
        shiftLow();
      }
    }
  }

  /**
   * Bytes written, plus those pending in the cache, plus four still held in low.
   */
  public long getProcessedSize() {
    return cacheSize + processedBytes + 4;
  }

  public static void initProbs(short[] pProbs) {
    for (int i = 0; i < pProbs.length; i++) {
      pProbs[i] = 1024;
    }
  }

  /**
   * Bit 0 keeps the lower prob/2048 share of range and raises prob by 1/32 of its gap to 2048
   * (1024 to 1056); bit 1 takes the rest and lowers prob (1024 to 992).
   */
  public void encodeBit(short pProbs[], int numTotalBits, int encoded) throws IOException {
    short prob = pProbs[numTotalBits];
    int newBound = ((range >>> 11) & 0x1FFFFF) * prob;
    if (encoded == 0) {
      range = newBound;
      pProbs[numTotalBits] = (short) (prob + ((2048 - prob) >>> 5));
    } else {
      low += newBound & 0xFFFFFFFFL;
      range -= newBound;
      pProbs[numTotalBits] = (short) (prob - (prob >>> 5));
    }
    if ((range & 0xFF000000) == 0) {
      range <<= 8;
      shiftLow();
    }
  }

  /**
   * For symbol 1, (prob-1)^-1 equals -prob, which masks to 2048-prob, matching getPrice1; for
   * symbol 0 the index equals getPrice0's.
   */
  public static int getPrice(int prob, int symbol) {
    return probPrices[(((prob - symbol) ^ ((-symbol))) & 2047) >>> 2];
  }

  public static int getPrice0(int prob) {
    return probPrices[prob >>> 2];
  }

  public static int getPrice1(int prob) {
    return probPrices[(2048 - prob) >>> 2];
  }
}
