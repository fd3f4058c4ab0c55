package JalraTor;

public class XxteaCipher extends XxteaCipherFactory {
  /**
   * Big-endian read. Masks undo sign extension of each byte.
   */
  private static int readInt(byte[] array, int pos) {
    return (array[pos] << 24) & 0xff000000
        | (array[pos+1] << 16) & 0x00ff0000
        | (array[pos+2] << 8) & 0x0000ff00
        | (array[pos+3]) & 0x000000ff;
  }
  
  private static void writeInt(int val, byte[] array, int pos) {
    array[pos] = (byte) (val >>> 24);
    array[pos+1] = (byte) (val >>> 16);
    array[pos+2] = (byte) (val >>> 8);
    array[pos+3] = (byte) (val);
  }
  
  /**
   * Takes the first 16 bytes of key as four big-endian ints.
   */
  static void loadKey(byte[] key, int[] k) {
    for (int i = 0; i < 4; i++) {
      k[i] = readInt(key, i*4);
    }
  }

  /**
   * Encrypts a byte array using the <code>XXTEA</code> algorithm.
   * 
   * @param a the data to be encrypted
   * @param k an int array of length 4 that contains the encryption key
   */
  static void encrypt(byte[] a, int k[]) {
    // Only whole 4-byte words are processed, so trailing bytes beyond a multiple of 4 stay
    // unchanged. Fewer than 4 bytes gives n = 0 and a division by zero.
    int n = (a.length) >>> 2;
    // Short blocks get more rounds: n = 2 gives 32, n = 13 gives 10.
    int rounds = 6 + 52 / n;
    int delta = 0x9E3779B9;
    int sum = 0;
    int[] v = new int[n];
    for (int i = 0; i < v.length; i++) {
      v[i] = readInt(a, i*4);
    }
    int z = v[n - 1];
    int y;
    do {
      sum += delta;
      int e = (sum >>> 2) & 3;
      int p;
      for (p = 0; p < n - 1; p++) {
        y = v[p + 1];
        v[p] += ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))
            ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
        z = v[p];
      }
      y = v[0];
      z = v[n - 1] += ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))
          ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
    } while (--rounds > 0);
    
    for (int i = 0; i < v.length; i++) {
      writeInt(v[i], a, i*4);
    }
  }

  /**
   * Decrypts a byte array using the <code>XXTEA</code> algorithm.
   * 
   * @param a the data to be decrypted
   * @param k an int array of length 4 that contains the encryption key
   */
  static void decrypt(byte[] a, int k[]) {
    int n = a.length >>> 2;
    int rounds = 6 + 52 / n;
    int delta = 0x9E3779B9;
    // Starts from the final sum of encryption. Int overflow wraps the same way in both directions,
    // so counting back down reaches 0 after the same number of rounds.
    int sum = rounds * delta;
    int y;
    int[] v = new int[n];
    for (int i = 0; i < v.length; i++) {
      v[i] = readInt(a, i*4);
    }
    y = v[0];
    do {
      int e = (sum >>> 2) & 3;
      int p;
      for (p = n - 1; p > 0; p--) {
        int z = v[p - 1];
        y = v[p] -= ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))
            ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
      }
      int z = v[n - 1];
      y = v[0] -= ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))
          ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
    } while ((sum -= delta) != 0);
    
    for (int i = 0; i < v.length; i++) {
      writeInt(v[i], a, i*4);
    }
  }
}
