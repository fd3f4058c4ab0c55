/*
 * Implements the XTEA block transform on one 8-byte block in place. readInt and writeInt move
 * big-endian 32-bit words, loadKey fills the four-word key from 16 bytes, and encryptBlock and
 * decryptBlock run the given number of rounds in one of two variants chosen by mode. Decryption
 * inverts encryption only with the same key, round count and mode.
 */
package JalraTor;

public class XteaCipher extends BlockCipher4 {
    private static int readInt(byte[] data, int offset) {
        // The masks drop each byte's sign extension, so 0xFF counts as 255 rather than -1; for
        // example, bytes 0, 0, 1, 0xFF give 511.
        return ((data[offset] << 24) & -16777216) | ((data[offset + 1] << 16) & 16711680) | ((data[offset + 2] << 8) & 65280) | (data[offset + 3] & 255);
    }

    private static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    static void loadKey(byte[] data, int[] key) {
        // Reads 16 bytes as four big-endian words, so data needs at least 16 bytes and key at
        // least four slots.
        for (int i = 0; i < 4; i++) {
            key[i] = readInt(data, i * 4);
        }
    }

    // mode 0 keeps a different operator grouping in the round function than mode 1
    static void encryptBlock(byte[] data, int[] key, int rounds, int mode) {
        // -1640531527 is the XTEA delta 0x9E3779B9 as a signed int; sum wraps modulo 2^32 as it
        // grows each round.
        int delta = -1640531527;
        int sum = 0;
        int v0 = readInt(data, 0);
        int v1 = readInt(data, 4);
        if (mode == 0) {
            for (int i = 0; i < rounds; i++) {
                // v0 picks its key word from the low two bits of sum before the step, and v1 from
                // bits 11 and 12 after it.
                v0 += (v1 << 4) ^ ((v1 >>> 5) + v1) ^ (sum + key[sum & 3]);
                sum += delta;
                v1 += (v0 << 4) ^ ((v0 >>> 5) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            }
        } else {
            for (int i = 0; i < rounds; i++) {
                v0 += ((v1 << 4) ^ (v1 >>> 5)) + v1 ^ sum + key[sum & 3];
                sum += delta;
                v1 += ((v0 << 4) ^ (v0 >>> 5)) + v0 ^ sum + key[(sum >>> 11) & 3];
            }
        }
        writeInt(v0, data, 0);
        writeInt(v1, data, 4);
    }

    static void decryptBlock(byte[] data, int[] key, int rounds, int mode) {
        int delta = -1640531527;
        // Decryption starts from the sum that encryption ends with, delta times rounds modulo
        // 2^32; for 32 rounds, -957401312 is exactly that product, so both branches agree.
        int sum = rounds == 32 ? -957401312 : (delta * rounds) + 0;
        int v0 = readInt(data, 0);
        int v1 = readInt(data, 4);
        if (mode == 0) {
            for (int i = 0; i < rounds; i++) {
                // The rounds are undone in reverse order: v1 first with the current sum, then v0
                // with the sum one step back.
                v1 -= (v0 << 4) ^ ((v0 >>> 5) + v0) ^ (sum + key[(sum >>> 11) & 3]);
                sum -= delta;
                v0 -= (v1 << 4) ^ ((v1 >>> 5) + v1) ^ (sum + key[sum & 3]);
            }
        } else {
            for (int i = 0; i < rounds; i++) {
                v1 -= ((v0 << 4) ^ (v0 >>> 5)) + v0 ^ sum + key[(sum >>> 11) & 3];
                sum -= delta;
                v0 -= ((v1 << 4) ^ (v1 >>> 5)) + v1 ^ sum + key[sum & 3];
            }
        }
        writeInt(v0, data, 0);
        writeInt(v1, data, 4);
    }
}
