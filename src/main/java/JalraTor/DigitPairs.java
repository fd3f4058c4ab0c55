package JalraTor;

/**
 * The two-digit forms "00" to "99", built once, so that date and number formatting can append two
 * digits at a time.
 */
final class DigitPairs {
  private static final char[][] PAIRS = new char[100][];

  static {
    for (int i = 0; i < 100; i++) {
      PAIRS[i] = new char[] { (char) ('0' + i / 10), (char) ('0' + i % 10) };
    }
  }

  private DigitPairs() {
  }

  /**
   * Returns a fresh copy of the two digits of number, which must be from 0 to 99.
   */
  static char[] getPair(int number) {
    return PAIRS[number].clone();
  }

  static void appendPair(int number, StringBuilder destination) {
    destination.append(PAIRS[number]);
  }
}
