/*
 * Binary range decoder over an InputStream: setInput and then init must come before any decode
 * call, since init loads five bytes into code and opens range to its full 32-bit width. decodeBit
 * reads bits against adaptive 11-bit probabilities kept in the caller's array; decodeDirectBits
 * reads bits at even odds. Both pull in a byte whenever range's top byte becomes zero.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

public class RangeDecoder {

  public final void setInput(InputStream stream) {
    this.input = stream;
  }

  public final void clearInput() {
    this.input = null;
  }

  public final void init() throws IOException {
    this.code = 0;
    this.range = -1;
    for (int i = 0; i < 5; i++)
      this.code = (this.code << 8) | this.input.read();
  }

  public final int decodeDirectBits(int numValues) throws IOException {
    int result = 0;
    for (int i = numValues; i != 0; i--) {
      this.range >>>= 1;
      // t is 0 when code is below the halved range and -1 otherwise, so range is subtracted and a
      // 1 bit is emitted only in the second case.
      int t = ((this.code - this.range) >>> 31) - 1;
      this.code -= this.range & t;
      result = (result << 1) | 1 - (t + 1);
      if ((this.range & ~0xFFFFFF) == 0) {
        this.code = (this.code << 8) | this.input.read();
        this.range <<= 8;
      }
    }
    return result;
  }

  public int decodeBit(short[] probs, int index) throws IOException {
    short prob = probs[index];
    int newBound = (this.range >>> 11) * prob;
    // Flipping the sign bits makes this signed comparison behave as an unsigned one.
    if ((this.code ^ 0x80000000) < (newBound ^ 0x80000000)) {
      this.range = newBound;
      // A 0 moves the probability a 32nd of the way toward 2048 and a 1 moves it a 32nd toward 0:
      // from 1024, a 0 gives 1056 and a 1 gives 992.
      probs[index] = (short) (prob + ((1 << 11) - prob >>> 5));
      if ((this.range & ~0xFFFFFF) == 0) {
        this.code = (this.code << 8) | this.input.read();
        this.range <<= 8;
      }
      return 0;
    } else {
      this.range -= newBound;
      this.code -= newBound;
      probs[index] = (short) (prob - (prob >>> 5));
      if ((this.range & ~0xFFFFFF) == 0) {
        this.code = (this.code << 8) | this.input.read();
        this.range <<= 8;
      }
      return 1;
    }
  }

  public static void initProbs(short[] probs) {
    // 1024 is half of 2048, so every bit starts out equally likely.
    for (int i = 0; i < probs.length; i++)
      probs[i] = 1024;
  }

  int range, code;
  InputStream input;
}
