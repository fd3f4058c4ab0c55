/*
 * Reads binary values from a stream that subclasses supply, in little- and big-endian order:
 * integers, floats, doubles, strings and decimals. Subclasses implement read and the other
 * abstract stream operations. readFully loops over read, and every fixed-width read goes through
 * readBufferedBytes, which reuses one 128-byte scratch array per instance, so a returned array
 * holds its bytes only until the next read on that instance. The static helpers decode the same
 * layouts from a caller's array at a given index without touching any stream. Other static helpers
 * build BigDecimal values from two longs or from two's-complement bytes.
 */
package JalraTor;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;

public abstract class AbstractStreamReader implements BinaryReader {
  /**
   * Scratch array that readBufferedBytes fills and hands back for reads of up to bufferSize bytes;
   * each such read overwrites its contents.
   */
  private byte[] buffer;

  /**
   * Threshold for readBufferedBytes: requests up to this size reuse the scratch array, and larger
   * ones get a fresh array from readBytes.
   */
  private final int bufferSize = 128;

  protected AbstractStreamReader() {
    this.buffer = new byte[this.bufferSize];
  }

  public abstract void open() throws IOException;

  public abstract void close() throws IOException;

  public abstract void skip(int count) throws IOException;

  public abstract int readRawByte() throws IOException;

  @Override
  public abstract boolean hasMore() throws IOException;

  public abstract void seek(int position) throws IOException;

  /**
   * Repeats read until length bytes are in; the end of the stream raises EOFException.
   */
  public int readFully(byte[] buffer, int length) throws IOException {
    // Returns length on success; a length of 0 returns 0 without calling read at all.
    int total = 0;
    while (total < length) {
      int n = read(buffer, total, length - total);
      if (n <= 0) {
        throw new EOFException();
      }
      total += n;
    }
    return total;
  }

  /**
   * Contract relied on by readFully: return the number of bytes placed at offset; any count of 0
   * or less is taken as end of stream.
   */
  public abstract int read(byte[] buffer, int offset, int length) throws IOException;

  @Override
  public int readUnsignedByte() throws IOException {
    // The mask drops sign extension, so the byte 0xFF gives 255 rather than -1.
    return 0xFF & readBufferedBytes(1)[0];
  }

  @Override
  public int readUnsignedShortLE() throws IOException {
    byte[] b = readBufferedBytes(2);
    // Example: bytes 34 12 give 0x1234; each shift is masked so a negative byte cannot spread into
    // the upper bits.
    return b[1] << 8 & 0xff00 | b[0] & 0xff;
  }

  @Override
  public int readUnsignedMediumLE() throws IOException {
    byte[] b = readBufferedBytes(3);
    return b[2] << 16 & 0xff0000 | b[1] << 8 & 0xff00 | b[0] & 0xff;
  }

  @Override
  public int readIntLE() throws IOException {
    byte[] b = readBufferedBytes(4);
    // Bytes 78 56 34 12 give 0x12345678; a top byte of 0x80 or more makes the int negative, which
    // is the signed result returned.
    return b[3] << 24 & 0xFF000000 | b[2] << 16 & 0xff0000 | b[1] << 8 & 0xff00 | b[0] & 0xff;
  }

  @Override
  public long readLongLE() throws IOException {
    byte[] b = readBufferedBytes(8);
    // The upper four bytes are widened to long before shifting, so shifts of 32 to 56 bits keep
    // their bits.
    long result = 0xFF00000000000000L & (long) b[7] << 56L
        | 0xFF000000000000L & (long) b[6] << 48L | 0xFF0000000000L & (long) b[5] << 40L | 0xFF00000000L & (long) b[4] << 32L;
    int a = b[3] << 24 & 0xFF000000 | b[2] << 16 & 0xff0000 | b[1] << 8 & 0xff00 | b[0] & 0xff;
    // Masking with 0xffffffffL stops a negative low word from sign-extending over the upper 32
    // bits already set.
    result |= a & 0xffffffffL;
    return result;
  }

  @Override
  public float readFloatLE() throws IOException {
    return floatLEAt(readBufferedBytes(4), 0);
  }

  @Override
  public double readDoubleLE() throws IOException {
    return doubleLEAt(readBufferedBytes(8), 0);
  }

  @Override
  public int readUnsignedShortBE() throws IOException {
    byte[] b = readBufferedBytes(2);
    // Big-endian: bytes 12 34 give 0x1234.
    return b[0] << 8 & 0xff00 | b[1] & 0xff;
  }

  @Override
  public int readUnsignedMediumBE() throws IOException {
    byte[] b = readBufferedBytes(3);
    return b[0] << 16 & 0xff0000 | b[1] << 8 & 0xff00 | b[2] & 0xff;
  }

  @Override
  public int readIntBE() throws IOException {
    byte[] b = readBufferedBytes(4);
    return b[0] << 24 & 0xFF000000 | b[1] << 16 & 0xff0000 | b[2] << 8 & 0xff00 | b[3] & 0xff;
  }

  @Override
  public long readLongBE() throws IOException {
    byte[] b = readBufferedBytes(8);
    long result = 0xFF00000000000000L & (long) b[0] << 56L
        | 0xFF000000000000L & (long) b[1] << 48L | 0xFF0000000000L & (long) b[2] << 40L | 0xFF00000000L & (long) b[3] << 32L;
    int a = b[4] << 24 & 0xFF000000 | b[5] << 16 & 0xff0000 | b[6] << 8 & 0xff00 | b[7] & 0xff;
    result |= a & 0xffffffffL;
    return result;
  }

  @Override
  public float readFloatBE() throws IOException {
    return floatBEAt(readBufferedBytes(4), 0);
  }

  @Override
  public double readDoubleBE() throws IOException {
    return doubleBEAt(readBufferedBytes(8), 0);
  }

  /**
   * Assembles length bytes, least significant first, from separate readUnsignedByte calls. For
   * example 01 02 gives 0x0201, and a length of 0 gives 0 without reading anything. Up to 4 bytes
   * fit the int.
   */
  public int readVarIntLE(int length) throws IOException {
    int result = 0;
    int i = 0;
    while (length-- > 0) {
      result |= readUnsignedByte() << 8 * i++;
    }
    return result;
  }

  @Override
  public byte[] readBytes(int byteCount) throws IOException {
    // Uses a fresh array on every call, so the result stays valid after later reads, unlike the
    // array from readBufferedBytes.
    byte[] result = new byte[byteCount];
    readFully(result, byteCount);
    return result;
  }

  @Override
  public String readString(int byteCount, Charset charset) throws IOException {
    // Decodes only the first byteCount bytes, because the scratch array may hold more; a byteCount
    // above 128 takes the fresh-array path.
    return decodeString(readBufferedBytes(byteCount), 0, byteCount, charset);
  }

  public static float floatLE(byte[] byteArray) throws IOException {
    return floatLEAt(byteArray, 0);
  }

  /**
   * Takes bytes index to index + 3, least significant first, and reinterprets the 32-bit pattern
   * as an IEEE 754 float.
   */
  public static float floatLEAt(byte[] byteArray, int index) throws IOException {
    return Float.intBitsToFloat(
        0xFF000000 & byteArray[3 + index] << 24 | 0xff0000 & byteArray[2 + index] << 16 | 0xff00
            & byteArray[1 + index] << 8
            | 0xff & byteArray[0 + index]);
  }

  public static float floatBE(byte[] byteArray) throws IOException {
    return floatBEAt(byteArray, 0);
  }

  /**
   * Big-endian counterpart: bytes 3F 80 00 00 at index give 1.0f.
   */
  public static float floatBEAt(byte[] byteArray, int index) throws IOException {
    return Float.intBitsToFloat(
        0xFF000000 & byteArray[0 + index] << 24 | 0xff0000 & byteArray[1 + index] << 16 | 0xff00
            & byteArray[2 + index] << 8
            | 0xff & byteArray[3 + index]);
  }

  public static double doubleLE(byte[] byteArray) throws IOException {
    return doubleLEAt(byteArray, 0);
  }

  /**
   * Splits the work as readLongLE does: the upper half is built as a long, the lower half as an
   * int masked to unsigned, then the 64 bits become a double.
   */
  public static double doubleLEAt(byte[] byteArray, int index) throws IOException {
    long result = 0xFF00000000000000L & (long) byteArray[7 + index] << 56L
        | 0xFF000000000000L & (long) byteArray[6 + index] << 48L
        | 0xFF0000000000L & (long) byteArray[5 + index] << 40L
        | 0xFF00000000L & (long) byteArray[4 + index] << 32L;
    int a = 0xFF000000 & byteArray[3 + index] << 24 | 0xff0000 & byteArray[2 + index] << 16
        | 0xff00 & byteArray[1 + index] << 8
        | 0xff & byteArray[0 + index];
    result |= a & 0xffffffffL;
    return Double.longBitsToDouble(result);
  }

  public static double doubleBE(byte[] byteArray) throws IOException {
    return doubleBEAt(byteArray, 0);
  }

  public static double doubleBEAt(byte[] byteArray, int index) throws IOException {
    long result = 0xFF00000000000000L & (long) byteArray[0 + index] << 56L
        | 0xFF000000000000L & (long) byteArray[1 + index] << 48L
        | 0xFF0000000000L & (long) byteArray[2 + index] << 40L
        | 0xFF00000000L & (long) byteArray[3 + index] << 32L;
    int a = 0xFF000000 & byteArray[4 + index] << 24 | 0xff0000 & byteArray[5 + index] << 16
        | 0xff00 & byteArray[6 + index] << 8
        | 0xff & byteArray[7 + index];
    result |= a & 0xffffffffL;
    return Double.longBitsToDouble(result);
  }

  public static int unsignedByteAt(byte[] byteArray, int index) throws IOException {
    return 0xFF & byteArray[index];
  }

  public static int unsignedShortLEAt(byte[] byteArray, int index) throws IOException {
    return byteArray[1 + index] << 8 & 0xff00 | byteArray[0 + index] & 0xff;
  }

  public static int unsignedMediumLEAt(byte[] byteArray, int index) throws IOException {
    return byteArray[2 + index] << 16 & 0xff0000 | byteArray[1 + index] << 8 & 0xff00
        | byteArray[0 + index] & 0xff;
  }

  public static int intLEAt(byte[] byteArray, int index) throws IOException {
    return byteArray[3 + index] << 24 & 0xFF000000 | byteArray[2 + index] << 16 & 0xff0000
        | byteArray[1 + index] << 8 & 0xff00
        | byteArray[0 + index] & 0xff;
  }

  /**
   * Static counterpart of readLongLE over a caller's array; index + 7 must be inside the array.
   */
  public static long longLEAt(byte[] byteArray, int index) throws IOException {
    long result = 0xFF00000000000000L & (long) byteArray[7 + index] << 56L
        | 0xFF000000000000L & (long) byteArray[6 + index] << 48L
        | 0xFF0000000000L & (long) byteArray[5 + index] << 40L
        | 0xFF00000000L & (long) byteArray[4 + index] << 32L;
    int a = byteArray[3 + index] << 24 & 0xFF000000 | byteArray[2 + index] << 16 & 0xff0000
        | byteArray[1 + index] << 8 & 0xff00
        | byteArray[0 + index] & 0xff;
    result |= a & 0xffffffffL;
    return result;
  }

  public static int unsignedShortBEAt(byte[] byteArray, int index) throws IOException {
    return byteArray[index] << 8 & 0xff00 | byteArray[1 + index] & 0xff;
  }

  public static int unsignedMediumBEAt(byte[] byteArray, int index) throws IOException {
    return byteArray[index] << 16 & 0xff0000 | byteArray[1 + index] << 8 & 0xff00
        | byteArray[2 + index] & 0xff;
  }

  public static int intBEAt(byte[] byteArray, int index) throws IOException {
    return byteArray[index] << 24 & 0xFF000000 | byteArray[1 + index] << 16 & 0xff0000
        | byteArray[2 + index] << 8 & 0xff00
        | byteArray[3 + index] & 0xff;
  }

  public static long longBEAt(byte[] byteArray, int index) throws IOException {
    long result = 0xFF00000000000000L & (long) byteArray[0 + index] << 56L
        | 0xFF000000000000L & (long) byteArray[1 + index] << 48L
        | 0xFF0000000000L & (long) byteArray[2 + index] << 40L
        | 0xFF00000000L & (long) byteArray[3 + index] << 32L;
    int a = byteArray[4 + index] << 24 & 0xFF000000 | byteArray[5 + index] << 16 & 0xff0000
        | byteArray[6 + index] << 8 & 0xff00
        | byteArray[7 + index] & 0xff;
    result |= a & 0xffffffffL;
    return result;
  }

  /**
   * Builds a decimal from 128 bits split over two longs. low carries the sign bit, the exponent
   * and the top coefficient bits, and high carries the coefficient's lowest 64 bits. The
   * coefficient is laid out as a 15-byte big-endian magnitude, and the exponent becomes the
   * BigDecimal scale.
   */
  public static BigDecimal decimalFromLongs(long high, long low) throws IOException {
    boolean isNegative;
    int scale;
    byte[] unscaledValue;
    int exponentBase = 6176;
    long signMask = Long.MIN_VALUE;

    // The literal equals 0x6000000000000000, so the test holds only when bits 62 and 61 of low are
    // both set.
    if ((low & 0x6000000000000000L) == 6917529027641081856L) {
      // exponent follows the two marker bits of the combination field
      int exp = ((int) ((low & 0x1FFFE00000000000L) >>> 47));
      // Scale is the base minus the stored exponent: a stored 6176 gives scale 0 and a stored 6174
      // gives scale 2, so a coefficient of 12345 reads as 123.45.
      scale = -(exp - exponentBase);
    } else {
      // exponent directly follows the sign bit
      int exp = ((int) ((low & 0x7FFF800000000000L) >>> 49));
      scale = -(exp - exponentBase);
    }

    // The sign comes from bit 63 of low alone and is applied later as the BigInteger signum.
    isNegative = ((low & signMask) == signMask);
    unscaledValue = new byte[15];

    long mask = 0xFFl;
    // Bytes 14 down to 7 take high's bytes from least to most significant, so byte 14 is high &
    // 0xFF.
    for (int i = 14; i >= 7; --i) {
      unscaledValue[i] = (byte) ((high & mask) >>> ((14 - i) << 3));
      mask = mask << 8;
    }

    mask = 0xFFl;
    // Bytes 6 down to 1 take bits 0 to 47 of low, again least significant first.
    for (int i = 6; i >= 1; --i) {
      unscaledValue[i] = (byte) ((low & mask) >>> ((6 - i) << 3));
      mask = mask << 8;
    }

    // Byte 0 holds only bit 48 of low, as 0 or 1, so the magnitude spans 113 bits.
    mask = 0x1000000000000L;
    unscaledValue[0] = (byte) ((low & mask) >>> 48);

    // With signum -1 and an all-zero magnitude, the BigInteger is still zero.
    return new BigDecimal(new BigInteger(isNegative ? -1 : 1, unscaledValue), scale);
  }

  /**
   * Reads bytes as a big-endian two's-complement integer; an empty array makes BigInteger throw
   * NumberFormatException. DECIMAL128 rounds the unscaled value to 34 digits, half-even, and
   * adjusts the scale when it rounds.
   */
  public static BigDecimal decimalFromBytes(byte[] bytes, int scale) {
    BigInteger bi = new BigInteger(bytes);
    return new BigDecimal(bi, scale, MathContext.DECIMAL128);
  }

  /**
   * Rounds to the given precision with HALF_EVEN. Example: unscaled 12345, scale 2, precision 3
   * gives 123. A precision of 0 means no rounding, and a negative precision makes MathContext
   * throw IllegalArgumentException.
   */
  public static BigDecimal decimalRounded(byte[] bytes, int scale, int precision) {
    BigInteger bi = new BigInteger(bytes);
    return new BigDecimal(bi, scale, new MathContext(precision, RoundingMode.HALF_EVEN));
  }

  /**
   * Gives the same result as decimalRounded for the same arguments.
   */
  public static BigDecimal decimalRoundedCopy(byte[] bytes, int scale, int precision) {
    BigInteger bi = new BigInteger(bytes);
    return new BigDecimal(bi, scale, new MathContext(precision, RoundingMode.HALF_EVEN));
  }

  /**
   * Returns null for a null array. Bounds or charset failures from the String constructor come
   * back as an IOException with no message and the original exception as its cause.
   */
  public static String decodeString(byte[] bytes, int index, int length, Charset charset) throws IOException {
    if (bytes == null) {
      return null;
    }
    try {
      return new String(bytes, index, length, charset);
    } catch (Exception e) {
      throw new IOException(null, e);
    }
  }

  /**
   * Reverses the bytes from index to the end, e.g. 01 02 03 with index 1 gives 03 02.
   */
  public static byte[] reversedBytes(byte[] byteArray, int index) {
    int l = byteArray.length - index;
    byte[] o = new byte[l];
    for (int i = 0; i < l; i++) {
      o[i] = byteArray[(l - i - 1) + index];
    }
    return o;
  }

  /**
   * Copies length bytes in reverse, ending at index + length - 1; for example 01 02 03 04 with
   * index 1 and length 2 gives 03 02.
   */
  public static byte[] reversedRange(byte[] byteArray, int index, int length) {
    byte[] o = new byte[length];
    for (int i = 0; i < length; i++) {
      o[i] = byteArray[(index + length - 1 - i)];
    }
    return o;
  }

  /**
   * Little-endian over length bytes from index: 01 02 gives 0x0201, and a length of 0 gives 0.
   * Each byte is masked before widening, so up to 8 bytes fill the long without sign extension.
   */
  public static long longLEVar(byte[] byteArray, int index, int length) throws IOException {
    long value = 0;
    int i = 0;
    while (length-- > 0) {
      value |= (long) (byteArray[index + (i++)] & 0xFF) << (8 * (i - 1));
    }
    return value;
  }

  /**
   * Big-endian: each step shifts the total left by one byte and ORs in the next, so 01 02 gives
   * 0x0102. Length is tested only after reading, so one byte is read even when length is 0 or
   * less.
   */
  public static long longBEVar(byte[] byteArray, int index, int length) throws IOException {
    long value = 0;
    int i = 0;
    while (true) {
      value = (value << 8) | (0xFF & byteArray[index + (i++)]);
      if (--length <= 0) {
        break;
      }
    }
    return value;
  }

  /**
   * Gives the same value as longLEAt for the same array and index.
   */
  public static long longLEAtOffset(byte[] byteArray, int index) throws IOException {
    long result = 0xFF00000000000000L & (long) byteArray[index + 7] << 56L
        | 0xFF000000000000L & (long) byteArray[index + 6] << 48L
        | 0xFF0000000000L & (long) byteArray[index + 5] << 40L
        | 0xFF00000000L & (long) byteArray[index + 4] << 32L;
    int a = byteArray[index + 3] << 24 & 0xFF000000 | byteArray[index + 2] << 16 & 0xff0000
        | byteArray[index + 1] << 8 & 0xff00
        | byteArray[index + 0] & 0xff;
    result |= a & 0xffffffffL;
    return result;
  }

  /**
   * For counts up to 128 this returns the shared scratch array. The caller must take what it needs
   * before the next read and use byteCount, not the array length, as the size. Above 128 it
   * returns a fresh array of exact length.
   */
  protected byte[] readBufferedBytes(int byteCount) throws IOException {
    if (byteCount <= this.bufferSize) {
      readFully(this.buffer, byteCount);
      return this.buffer;
    }
    return readBytes(byteCount);
  }

  /**
   * Always throws. With a cause, the new IOException carries only the cause's message and does not
   * chain the cause; without one, it uses a fixed message.
   */
  protected void throwReadError(Exception cause) throws IOException {
    if (cause != null) {
      String exPrefix = "";

      String exceptionMessage = cause.getMessage();

      throw new IOException(exceptionMessage);
    }
    throw new IOException("Cannot read bytes from the stream.");
  }

  /**
   * Turns a big-endian two's-complement byte array into 32-bit words of its magnitude, most
   * significant word first. byteArray must be non-empty, since byteArray[0] is read for the sign.
   */
  private static int[] bytesToIntWords(byte[] byteArray) {
    final long INT_MASK = 0xffffffffL;

    int byteLength = byteArray.length;
    // Rounds up to whole words: 5 bytes need 2 words.
    int intLength = byteLength + 3 >>> 2;
    int[] intWordArray = new int[intLength];

    int pointer = byteLength - 1;
    boolean paddingCorrected = (byteArray[0] & 0x80) != 0;
    for (int i = intLength - 1; i >= 0; i--) {
      intWordArray[i] = ((int) byteArray[pointer--]) & 0xFF;
      // Words fill from the last byte backwards, and the leading word may be short, so at most 3
      // more bytes are taken, and only while any remain.
      int byteCount = (pointer + 1 > 3) ? 3 : pointer + 1;
      for (int j = 8; j <= 8 * byteCount; j += 8) {
        intWordArray[i] |= (((int) byteArray[pointer--]) & 0xFF) << j;
      }
      if (paddingCorrected) {
        // For negative input, each word is inverted only within the bytes it actually holds, the
        // first step of negation.
        intWordArray[i] = ~intWordArray[i] & (0xFFFFFFFF >>> (8 * (3 - byteCount)));
      }
    }

    if (paddingCorrected) {
      for (int i = intWordArray.length - 1; i >= 0; i--) {
        // Adds one with carry, starting from the least significant word; a nonzero result means no
        // carry, so it stops there. Example: {0xFF} inverts to 0 and becomes {1}, the magnitude of
        // -1.
        intWordArray[i] = (int) ((((long) intWordArray[i]) & INT_MASK) + 1);
        if (intWordArray[i] != 0) {
          return intWordArray;
        }
      }
    }
    return intWordArray;
  }

}
