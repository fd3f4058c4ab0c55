/*
 * Hashes data with two MurmurHash3-style functions. update encodes text as UTF-8 through an
 * EncodingWriter that writes back into this object, so the bytes arrive in writeBytes.
 * processBlocks mixes them into the 128-bit state h1 and h2 and counts the total length. digest
 * finishes the writer, then finalizes that state into a string. hash32, and hashInt and hashString
 * built on it, compute a separate 32-bit hash from the given seed and never touch h1, h2 or
 * length.
 */
package JalraTor;

/* MurmurHash3-style hashing: a 128-bit variant over UTF-8 text and a 32-bit variant over bytes. */
public class Hasher128 implements ByteSink5 {
    /**
     * Both halves of the 128-bit state start from this seed.
     */
    private static final long SEED = 3782874213L;
    private long h1;
    private long h2;
    private int length;
    private EncodingWriter utf8Writer;
    /**
     * Scratch space for hashInt, which uses its first four bytes.
     */
    private byte[] buffer = new byte[8];

    public Hasher128() {
        this.utf8Writer = new EncodingWriter("utf-8", this);
        this.h1 = SEED;
        this.h2 = SEED;
    }

    public void update(String text) throws Exception {
        this.utf8Writer.write(text);
    }

    /**
     * Mixes whole 16-byte blocks, each read as two little-endian longs, then mixes the remaining 0
     * to 15 bytes as a tail. Each call treats its own last len % 16 bytes as the tail.
     */
    public void processBlocks(byte[] data, int offset, int len) {
        long c1 = -8663945395140668459L;
        long c2 = 5545529020109919103L;
        long tailHigh = 0;
        long tailLow = 0;
        // len & -16 rounds down to a multiple of 16: len 20 gives blocksEnd = offset + 16 and a
        // 4-byte tail.
        int blocksEnd = offset + (len & -16);
        for (int pos = offset; pos < blocksEnd; pos += 16) {
            long k1 = readLongLE(data, pos);
            long k2 = readLongLE(data, pos + 8);
            long mixedK1 = k1 * c1;
            // A rotate left by 31 written as two shifts; the unsigned >>> keeps sign bits out of
            // the low end.
            this.h1 ^= ((mixedK1 << 31) | (mixedK1 >>> 33)) * c2;
            this.h1 = (this.h1 << 27) | (this.h1 >>> 37);
            this.h1 += this.h2;
            this.h1 = (this.h1 * 5) + 1390208809;
            long mixedK2 = k2 * c2;
            this.h2 ^= ((mixedK2 << 33) | (mixedK2 >>> 31)) * c1;
            this.h2 = (this.h2 << 31) | (this.h2 >>> 33);
            this.h2 += this.h1;
            this.h2 = (this.h2 * 5) + 944331445;
        }
        // Tail bytes: 9..15 feed h2, 1..8 feed h1
        switch (len & 15) {
            // The cases fall through, each adding one more byte from the top down. A 4-byte tail
            // enters at case 4 and fills only tailLow.
            case 15:
                // Plain assignment is enough here, since tailHigh starts at 0.
                tailHigh = (data[blocksEnd + 14] & 255L) << 48;
            case 14:
                tailHigh |= (data[blocksEnd + 13] & 255L) << 40;
            case 13:
                tailHigh |= (data[blocksEnd + 12] & 255L) << 32;
            case 12:
                tailHigh |= (data[blocksEnd + 11] & 255L) << 24;
            case 11:
                tailHigh |= (data[blocksEnd + 10] & 255L) << 16;
            case 10:
                tailHigh |= (data[blocksEnd + 9] & 255L) << 8;
            case 9: {
                long mixedTailHigh = (tailHigh | (data[blocksEnd + 8] & 255L)) * c2;
                this.h2 ^= ((mixedTailHigh << 33) | (mixedTailHigh >>> 31)) * c1;
            }
            case 8:
                // No mask is needed: the shift by 56 pushes the sign-extended bits out of the
                // long.
                tailLow = ((long) data[blocksEnd + 7]) << 56;
            case 7:
                tailLow |= (data[blocksEnd + 6] & 255L) << 48;
            case 6:
                tailLow |= (data[blocksEnd + 5] & 255L) << 40;
            case 5:
                tailLow |= (data[blocksEnd + 4] & 255L) << 32;
            case 4:
                tailLow |= (data[blocksEnd + 3] & 255L) << 24;
            case 3:
                tailLow |= (data[blocksEnd + 2] & 255L) << 16;
            case 2:
                tailLow |= (data[blocksEnd + 1] & 255L) << 8;
            case 1: {
                long mixedTailLow = (tailLow | (data[blocksEnd] & 255L)) * c1;
                this.h1 ^= ((mixedTailLow << 31) | (mixedTailLow >>> 33)) * c2;
                break;
            }
            default:
                break;
        }
        // Accumulates across calls; digest mixes the total into both halves.
        this.length = len + this.length;
    }

    public String digest() throws Exception {
        this.utf8Writer.finishAndReset();
        this.h1 ^= this.length;
        this.h2 ^= this.length;
        this.h1 += this.h2;
        this.h2 += this.h1;
        this.h1 = fmix64(this.h1);
        this.h2 = fmix64(this.h2);
        this.h1 += this.h2;
        this.h2 += this.h1;
        // The result is the decimal text of h1 followed directly by that of h2, each possibly with
        // a minus sign, and no separator.
        return "" + this.h1 + this.h2;
    }

    private static long fmix64(long value) {
        long mixed1 = (value ^ (value >>> 33)) * (-49064778989728563L);
        long mixed2 = (mixed1 ^ (mixed1 >>> 33)) * (-4265267296055464877L);
        return mixed2 ^ (mixed2 >>> 33);
    }

    public static final long readLongLE(byte[] data, int offset) {
        // The byte at offset is the least significant. The top byte is not masked because the
        // shift by 56 discards its sign extension.
        return (((long) data[offset + 7]) << 56) | ((data[offset + 6] & 255L) << 48) | ((data[offset + 5] & 255L) << 40) | ((data[offset + 4] & 255L) << 32) | ((data[offset + 3] & 255L) << 24) | ((data[offset + 2] & 255L) << 16) | ((data[offset + 1] & 255L) << 8) | (data[offset] & 255L);
    }

    @Override
    public void writeBytes(byte[] bytes, int offset, int len) throws Exception {
        processBlocks(bytes, offset, len);
    }

    public int hashInt(int value, int seed) {
        writeIntLE(this.buffer, 0, value);
        // The int is laid out little-endian in the buffer and hashed as 4 bytes.
        return hash32(this.buffer, 0, 4, seed);
    }

    public int hashString(String text, int seed) {
        // getBytes uses the platform's default charset.
        byte[] bytes = text.getBytes();
        return hash32(bytes, 0, bytes.length, seed);
    }

    public static int hash32(byte[] data, int offset, int len, int seed) {
        int c1 = -862048943;
        int c2 = 461845907;
        int hash = seed;
        // len & -4 rounds down to whole 4-byte blocks, so len 7 leaves a 3-byte tail.
        int blocksEnd = offset + (len & (-4));
        for (int pos = offset; pos < blocksEnd; pos += 4) {
            // The top byte needs no mask, since the shift by 24 drops its sign bits.
            int k1 = ((data[pos] & 255) | ((data[pos + 1] & 255) << 8) | ((data[pos + 2] & 255) << 16) | (data[pos + 3] << 24)) * c1;
            int mixed = hash ^ (((k1 << 15) | (k1 >>> 17)) * c2);
            hash = (((mixed << 13) | (mixed >>> 19)) * 5) - 430675100;
        }
        int tail = 0;
        switch (len & 3) {
            case 3:
                tail = (data[blocksEnd + 2] & 255) << 16;
            case 2:
                tail |= (data[blocksEnd + 1] & 255) << 8;
            case 1: {
                int mixedTail = (tail | (data[blocksEnd] & 255)) * c1;
                hash ^= ((mixedTail << 15) | (mixedTail >>> 17)) * c2;
                break;
            }
            default:
                break;
        }
        // The length mix and final avalanche run even for len 0, so an empty input still hashes to
        // a value derived from the seed.
        int withLength = hash ^ len;
        int mixed1 = (withLength ^ (withLength >>> 16)) * (-2048144789);
        int mixed2 = (mixed1 ^ (mixed1 >>> 13)) * (-1028477387);
        return mixed2 ^ (mixed2 >>> 16);
    }

    public static void writeIntLE(byte[] data, int offset, int value) {
        data[0 + offset] = (byte) (255 & value);
        data[1 + offset] = (byte) (255 & (value >>> 8));
        data[2 + offset] = (byte) (255 & (value >>> 16));
        data[3 + offset] = (byte) (255 & (value >>> 24));
    }
}
