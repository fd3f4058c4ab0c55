/*
 * Turns a strength level into an AES key length in bytes and half that length; any level other
 * than 1, 2 or 3 throws IOException, so no object is built.
 */
package JalraTor;

import java.io.IOException;

class AesKeyStrength {
  private int keyLength = 0;
  private int halfLength = 0;
  public int getKeyLength() { return keyLength; }
  public int getHalfLength() { return halfLength; }

  public AesKeyStrength(int level) throws IOException {
    if (level == 3) {
      keyLength = 32;
    }
    else if (level == 2) {
      keyLength = 24;
    }
    else if (level == 1) {
      keyLength = 16;
    }
    else {
      throw new IOException("Unknown level of AES encryption strength.");
    }
    // Level 3 gives 32 and 16, level 2 gives 24 and 12, and level 1 gives 16 and 8.
    halfLength = (keyLength / 2);
  }
}
