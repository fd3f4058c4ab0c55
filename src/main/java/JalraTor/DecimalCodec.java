package JalraTor;

/**
 * Decodes packed binary DECIMAL values and formats them as strings.
 */
class DecimalCodec {
  // constants
  public static final int MAX_PRECISION = 22;
  public static final int DIGITS_PER_WORD = 9;
  public static final int MAX_SCALE = 81;
  public static final int DEFAULT_PRECISION = 65;
  public static final int MAX_BINARY_LENGTH = 83;
  public static final int DEFAULT_SCALE = 65;

  static final int FLAG_NONE = 0, FLAG_NEGATIVE = 1, FLAG_ZERO = 2, FLAG_ROUNDED = 4, FLAG_OVERFLOW = 8, FLAG_INVALID = 16;
  static final int MIN_PRECISION = 30;
  static final int MIN_SCALE = 30;
  static final int MAX_PRECISION_PLUS_ONE = 31;

  private static final int DIGITS_PER_INT = 9, WORD_BASE = 1000000000, WORD_MAX = 999999999;

  // binary layout: each group of 9 digits compressed into the smallest byte array that fits 0..999999999
  private static final int[] POWERS_OF_TEN = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
  private static final int[] BINARY_SIZE_BY_DIGITS = {0, 1, 1, 2, 2, 3, 3, 4, 4, 4};

  /**
   * Reads a binary decimal into the accumulator buffer.
   * @param byteReader Binary reader positioned at the start of a decimal value.
   * @param length Length of the encoded decimal.
   * @param state Decimal parser state that accumulates digits.
   * @return Status returned by the digit decoder.
   * @throws Exception Thrown when the length or the precision/scale tuple is invalid.
   */
  protected static int readBinaryDecimal(ByteReader byteReader, int length, ParserState state) throws Exception {
    if (length < 2) throw new Exception("JSON wrapper: Binary data length is too short.");
    byte precision = byteReader.readSignedByte(), scale = byteReader.readSignedByte();

    // The two header bytes are precision and scale; the remaining length must equal the packed
    // size they imply, e.g. precision 10, scale 2 needs 4 + 1 = 5 bytes, so length 7.
    if (binarySizeInline(precision, scale) != length - 2) throw new Exception("JSON wrapper: Mismatch in binary data size and expected size.");

    return readDigits(byteReader, state, precision, scale, true);
  }

  /**
   * Appends the decoded decimal held in the parser state to a string builder.
   * @param state Parser state holding the decoded digits.
   * @param builder Receives the formatted text.
   * @param maxLength Output buffer length that limits the text when no fixed precision is given.
   * @param fixedPrecision Fixed total digits, or 0 for none.
   * @param fixedScale Fixed fractional digits used together with a fixed precision.
   * @return 0, or 1 when fractional digits were dropped, 2 when integer digits were dropped.
   * @throws Exception Thrown when the digit counts are inconsistent.
   */
  protected static int formatDecimal(ParserState state, StringBuilder builder, int maxLength, int fixedPrecision, int fixedScale)
      throws Exception {
    int intDigits = trimLeadingZeros(state);
    int[] groups = state.slots;
    int gidx = state.mode;
    // With a fixed precision the output is padded or cut to exactly precision - scale integer
    // digits and scale fractional digits.
    int fixedIntDigits = fixedPrecision != 0 ? fixedPrecision - fixedScale : 0;
    int intLength = Math.max(1, fixedPrecision != 0 ? fixedIntDigits : intDigits);
    int fracDigits = state.byteOffset;
    int fracLength = fixedPrecision != 0 ? fixedScale : fracDigits;
    // Sign, at least one integer digit, the point only when a fraction exists, and the fraction
    // digits.
    int length = (state.finished ? 1 : 0) + intLength + (fracDigits != 0 ? 1 : 0) + fracLength;
    int result = 0;

    if (fixedPrecision != 0) {
      if (fracDigits > fixedScale) {
        result = 1;
        fracDigits = fixedScale;
      }
      if (intDigits > fixedIntDigits) {
        result = 2;
        intDigits = fixedIntDigits;
      }
    }
    else if (length > --maxLength) {
      // shorten the fraction first, then the integer part, to fit the buffer
      int excess = length - maxLength;
      // Dropping only fraction digits (and maybe the point) reports 1; eating into the integer
      // part reports 2.
      result = fracDigits != 0 && excess <= fracDigits + 1 ? 1 : 2;
      // When the whole fraction goes, its decimal point goes too, so one less integer digit needs
      // to be removed.
      if (fracDigits != 0 && excess >= fracDigits + 1) {
        excess--;
      }
      if (excess > fracDigits) {
        intLength = intDigits -= excess - fracDigits;
        fracDigits = 0;
      }
      else {
        fracDigits -= excess;
      }
      fracLength = fracDigits;
      length = (state.finished ? 1 : 0) + intLength + (fracDigits != 0 ? 1 : 0) + fracLength;
    }

    if (state.finished) {
      builder.append('-');
    }

    if (fixedPrecision != 0) {
      // Zero-fill up to the fixed integer width; one position is kept back when the integer part
      // is empty because a single '0' is appended below.
      int padding = intLength - intDigits;
      if (intDigits == 0) {
        padding--;
      }
      for (; padding > 0; padding--) {
        builder.append('0');
      }
    }

    if (intDigits != 0) {
      // The first word may hold fewer than 9 digits; the modulo trims digits above that width,
      // e.g. 5 digits of 1234567 leaves 34567.
      int partial = intDigits % DIGITS_PER_WORD;
      if (partial != 0) {
        int word = groups[gidx++];
        if (word >= POWERS_OF_TEN[partial]) {
          word %= POWERS_OF_TEN[partial];
        }
        MysqlDateTimeCodec.appendZeroPadded(word, partial, builder);
        intDigits -= partial;
      }
      for (; intDigits > 0; intDigits -= DIGITS_PER_WORD) {
        MysqlDateTimeCodec.appendZeroPadded(groups[gidx++], DIGITS_PER_WORD, builder);
      }
      if (intDigits != 0)
        throw new Exception("JSON wrapper: Error occurred while converting integer part of decimal to string.");
    }
    else {
      builder.append('0');
    }

    if (fracDigits != 0) {
      int trailingZeros = fracLength - fracDigits;
      builder.append('.');
      for (; fracDigits >= DIGITS_PER_WORD; fracDigits -= DIGITS_PER_WORD) {
        MysqlDateTimeCodec.appendZeroPadded(groups[gidx++], DIGITS_PER_WORD, builder);
      }
      if (fracDigits < 0 || fracDigits >= DIGITS_PER_WORD)
        throw new Exception("JSON wrapper: Error occurred while converting fractional part of decimal to string.");
      if (fracDigits > 0) {
        // The last fraction word is left-aligned in 9 digits, so its low-order digits are divided
        // away, e.g. 3 digits of 120000000 gives 120.
        MysqlDateTimeCodec.appendZeroPadded(divByPow10(groups[gidx++], DIGITS_PER_WORD - fracDigits), fracDigits, builder);
      }
      for (int pad = 0; pad < trailingZeros; pad++) {
        builder.append('0');
      }
    }
    return result;
  }

  /** Returns the fixed binary size for the requested precision/scale tuple.
   *
   * @param precision total significant digits
   * @param scale     digits to the right of the decimal point (0..precision)
   */
  private static int binarySizeInline(int precision, int scale) throws Exception {
    return computeBinarySize(precision, scale);
  }

  /**
   * Computes the encoded size of a decimal.
   * @param precision total significant digits.
   * @param scale digits to the right of the decimal point (0..precision).
   * @return Number of bytes required by the encoded decimal.
   */
  private static int computeBinarySize(int precision, int scale) throws Exception {
    if ((scale < 0) || (precision <= 0) || (scale > precision))
      throw new Exception("JSON wrapper: Invalid precision and scale values for decimalBinSizeInline.");

    int intg = precision - scale;
    int intg0 = intg / DIGITS_PER_WORD;
    int frac0 = scale / DIGITS_PER_WORD;
    int intg0x = intg - intg0 * DIGITS_PER_WORD;
    int frac0x = scale - frac0 * DIGITS_PER_WORD;

    // Full 9-digit words take 4 bytes; leftover digits use the table, e.g. precision 14, scale 4:
    // 10 integer digits give 4 + 1 and 4 fraction digits give 2, so 7 bytes.
    return intg0 * 4 + BINARY_SIZE_BY_DIGITS[intg0x] + frac0 * 4 + BINARY_SIZE_BY_DIGITS[frac0x];
  }

  // delegates to decodeDigits
  private static int readDigits(ByteReader byteReader, ParserState state, int precision, int scale, boolean keepEdgeZeroes)
      throws Exception {
    return decodeDigits(byteReader, state, precision, scale, keepEdgeZeroes);
  }

  /**
   * Core decoder responsible for turning the packed binary payload into base-1_000_000_000 digits.
   * @param byteReader Binary reader positioned at the first byte of the decimal payload.
   * @param state Parser state receiving decoded digits.
   * @param precision Declared total digits.
   * @param scale Declared fractional digits.
   * @param keepEdgeZeroes Whether leading zeros should remain part of the output.
   * @return 0, or 1 when fractional words were dropped, 2 when the integer part did not fit.
   * @throws Exception Thrown when digit lengths or ranges are invalid.
   */
  private static int decodeDigits(ByteReader byteReader, ParserState state, int precision, int scale, boolean keepEdgeZeroes)
      throws Exception {
    int result = 0;
    int neg, i;
    int mask;
    byte[] midx;
    ByteReader digitsReader;
    int bcp;

    int intg = precision - scale, intg0 = intg / DIGITS_PER_WORD, frac0 = scale / DIGITS_PER_WORD, intg0x = intg - intg0 * DIGITS_PER_WORD, frac0x = scale - frac0 * DIGITS_PER_WORD;

    int intg0withword = intg0 + ((intg0x > 0) ? 1 : 0), frac0withword = frac0 + ((frac0x > 0) ? 1 : 0);
    int[] groups = state.slots;

    int gidx = 0;
    bcp = byteReader.getPosition();
    i = byteReader.readSignedByte();
    // The top bit of the first byte is set for positive values; a negative value yields mask -1,
    // whose XOR inverts every stored byte back to its magnitude.
    mask = (i & 0x80) != 0 ? 0 : -1;
    // Only a peek at the sign; the position is restored so the full payload, including this byte,
    // is read next.
    byteReader.setPosition(bcp);
    neg = mask;

    int binarySize = computeBinarySize(precision, scale);
    midx = byteReader.readBytes(binarySize);
    // Flipping the sign bit on the copy lets the first group decode as a plain unsigned number.
    midx[0] ^= 0x80;

    digitsReader = new ByteReader(midx, 0, binarySize);

    int ints = (intg0withword + frac0withword);
    // When the state has too few slots, fraction words are dropped first and the integer part is
    // truncated only if it alone does not fit.
    if (ints > state.slotCount) {
      if (intg0withword > state.slotCount) {
        intg0withword = state.slotCount;
        frac0withword = 0;
        result = 2;
      }
      else {
        frac0withword = state.slotCount - intg0withword;
        result = 1;
      }
    }

    if (result > 0) {
      int intgDigits = intg0 + ((intg0x > 0) ? 1 : 0);
      if (intg0withword < intgDigits) {
        // Skips the high-order integer bytes that do not fit, so the lowest integer words are the
        // ones kept.
        digitsReader.skip(BINARY_SIZE_BY_DIGITS[intg0x] + 4 * (intg0 - intg0withword));
        frac0x = 0;
        intg0x = 0;
        intg0 = intg0withword;
        frac0 = 0;
      }
      else {
        frac0x = 0;
        frac0 = frac0withword;
      }
    }

    state.finished = neg != 0;
    state.bitOffset = intg0 * DIGITS_PER_WORD + intg0x;
    state.byteOffset = frac0 * DIGITS_PER_WORD + frac0x;

    if (intg0x != 0) {
      switch (BINARY_SIZE_BY_DIGITS[intg0x]) {
      case 1:
        i = digitsReader.readByte();
        break;
      case 2:
        i = (short) digitsReader.readUnsignedShortBE();
        break;
      case 3:
        i = (digitsReader.readUnsignedMediumBE() << 8) >> 8;
        break;
      case 4:
        i = digitsReader.readIntBE();
        break;
      default:
        throw new Exception("JSON wrapper: Invalid digit length during conversion.");
      }
      groups[gidx] = (i ^ neg);
      // A leading partial group of n digits must stay below 10^(n+1).
      if (groups[gidx] >= POWERS_OF_TEN[intg0x + 1])
        throw new Exception("JSON wrapper: Digit value exceeds allowed range.");

      // With keepEdgeZeroes false, zero leading words are not stored and their digits are taken
      // off the integer count.
      if ((groups[gidx] != 0) || keepEdgeZeroes) {
        gidx++;
      }
      else {
        state.bitOffset -= intg0x;
      }
    }

    final int stopInt = digitsReader.getPosition() + intg0 * 4;
    while (digitsReader.getPosition() < stopInt) {
      groups[gidx] = (digitsReader.readIntBE() ^ neg);
      if (groups[gidx] > WORD_MAX)
        throw new Exception("JSON wrapper: Digit value exceeds allowed range.");

      if ((groups[gidx] != 0) || keepEdgeZeroes) {
        gidx++;
      }
      else {
        state.bitOffset -= DIGITS_PER_INT;
      }
    }

    if (state.bitOffset < 0)
      throw new Exception("JSON wrapper: Invalid integer part length.");

    final int stopFrac = digitsReader.getPosition() + frac0 * 4;
    for (; digitsReader.getPosition() < stopFrac; gidx++) {
      groups[gidx] = (digitsReader.readIntBE() ^ neg);
      if (groups[gidx] > WORD_MAX)
        throw new Exception("JSON wrapper: Digit value exceeds allowed range.");
    }

    if (frac0x != 0) {
      switch (BINARY_SIZE_BY_DIGITS[frac0x]) {
      case 1:
        i = digitsReader.readByte();
        break;
      case 2:
        i = (short) digitsReader.readUnsignedShortBE();
        break;
      case 3:
        i = (digitsReader.readUnsignedMediumBE() << 8) >> 8;
        break;
      case 4:
        i = digitsReader.readIntBE();
        break;
      default:
        throw new Exception("JSON wrapper: Invalid digit length during conversion.");
      }
      // The trailing fraction group is scaled up to a full 9-digit word, e.g. 2 digits 45 become
      // 450000000.
      groups[gidx] = (i ^ neg) * POWERS_OF_TEN[DIGITS_PER_WORD - frac0x];
      gidx++;
    }
    state.level = gidx;

    // A value with no digits left becomes canonical positive zero with one integer digit, so
    // negative zero is never reported.
    if ((state.bitOffset == 0) && (state.byteOffset == 0))
      resetToZero(state);

    return result;
  }

  private static void resetToZero(ParserState state) {
    state.slots[0] = 0;
    state.bitOffset = 1;
    state.byteOffset = 0;
    state.finished = false;
  }

  /** Skips leading zero words and digits of the integer part and stores the index of the first
   * significant word in state.mode.
   * @param state
   * @return number of significant integer digits
   * @throws Exception
   */
  private static int trimLeadingZeros(ParserState state) throws Exception {
    // Starts from the digit count the words can hold, e.g. 10 integer digits take 2 words, so 18,
    // then removes zero words and leading zeros in the first nonzero word.
    int removed = wordCount(state.bitOffset) * DIGITS_PER_WORD;
    int[] slots = state.slots;
    int idx = 0;
    for (; (removed > 0) && (slots[idx] == 0); idx += 1, removed -= DIGITS_PER_WORD)
      ;
    if (removed > 0) {
      int sd = String.valueOf(slots[idx]).length();
      if (sd > DIGITS_PER_WORD)
        throw new Exception("JSON wrapper: Invalid digit count while removing leading zeroes.");

      removed -= DIGITS_PER_WORD - sd;
      if (removed <= 0)
        throw new Exception("JSON wrapper: Invalid digit count while removing leading zeroes.");
    }
    state.mode = idx;
    return removed;
  }

  /**
   * Calculates how many 32-bit "words" are required to hold `digits` decimal digits.
   * @param digits Total number of decimal digits.
   * @return Number of base-1_000_000_000 words needed.
   */
  private static int wordCount(int digits) {
    return (digits + DIGITS_PER_WORD - 1) / DIGITS_PER_WORD;
  }

  /**
   * Removes `power` decimal digits from a 32-bit integer.
   * @param intValue Packed decimal chunk in base-1_000_000_000.
   * @param power Number of decimal digits to shift right by.
   * @return Integer value after discarding the requested digits.
   * @throws Exception Thrown when arguments are invalid.
   */
  private static int divByPow10(int intValue, int power) throws Exception {
    if (intValue < 0)
      throw new Exception("JSON wrapper: Negative input value for divByPow10.");

    switch (power) {
    case 0:
      return intValue / 1;
    case 1:
      return intValue / 10;
    case 2:
      return intValue / 100;
    case 3:
      return intValue / 1000;
    case 4:
      return intValue / 10000;
    case 5:
      return intValue / 100000;
    case 6:
      return intValue / 1000000;
    case 7:
      return intValue / 10000000;
    case 8:
      return intValue / 100000000;
    default:
      return intValue / POWERS_OF_TEN[power];
    }
  }
}
