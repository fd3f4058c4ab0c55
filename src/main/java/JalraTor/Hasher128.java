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
    private byte[] buffer = new byte[8];

    public Hasher128() {
        this.utf8Writer = new EncodingWriter("utf-8", this);
        this.h1 = SEED;
        this.h2 = SEED;
    }

    public void update(String str) throws Exception {
        this.utf8Writer.write(str);
    }

    /**
     * Consumes whole 16-byte blocks, then the 0 to 15 leftover bytes; length accumulates across
     * calls.
     */
    public void processBlocks(byte[] bArr, int i, int i2) {
        long j = -8663945395140668459L;
        long j2 = 5545529020109919103L;
        long j3 = 0;
        long j4 = 0;
        int i3 = i + (i2 & -16);
        for (int i4 = i; i4 < i3; i4 += 16) {
            long readLongLE = readLongLE(bArr, i4);
            long readLongLE2 = readLongLE(bArr, i4 + 8);
            long j5 = readLongLE * j;
            this.h1 ^= ((j5 << 31) | (j5 >> 33)) * j2;
            this.h1 = (this.h1 << 27) | (this.h1 >> 37);
            this.h1 += this.h2;
            this.h1 = (this.h1 * 5) + 1390208809;
            long j6 = readLongLE2 * j2;
            this.h2 ^= ((j6 << 33) | (j6 >> 31)) * j;
            this.h2 = (this.h2 << 31) | (this.h2 >> 33);
            this.h2 += this.h1;
            this.h2 = (this.h2 * 5) + 944331445;
        }
        // Tail bytes: 9..15 feed h2, 1..8 feed h1
        switch (i2 & 15) {
            case 15:
                j3 = (bArr[i3 + 14] & 255L) << 48;
            case 14:
                j3 |= (bArr[i3 + 13] & 255L) << 40;
            case 13:
                j3 |= (bArr[i3 + 12] & 255L) << 32;
            case 12:
                j3 |= (bArr[i3 + 11] & 255L) << 24;
            case 11:
                j3 |= (bArr[i3 + 10] & 255L) << 16;
            case 10:
                j3 |= (bArr[i3 + 9] & 255L) << 8;
            case 9: {
                long j7 = (j3 | (bArr[i3 + 8] & 255L)) * j2;
                this.h2 ^= ((j7 << 33) | (j7 >> 31)) * j;
            }
            case 8:
                j4 = ((long) bArr[i3 + 7]) << 56;
            case 7:
                j4 |= (bArr[i3 + 6] & 255L) << 48;
            case 6:
                j4 |= (bArr[i3 + 5] & 255L) << 40;
            case 5:
                j4 |= (bArr[i3 + 4] & 255L) << 32;
            case 4:
                j4 |= (bArr[i3 + 3] & 255L) << 24;
            case 3:
                j4 |= (bArr[i3 + 2] & 255L) << 16;
            case 2:
                j4 |= (bArr[i3 + 1] & 255L) << 8;
            case 1: {
                long j8 = (j4 | (bArr[i3] & 255L)) * j;
                this.h1 ^= ((j8 << 31) | (j8 >> 33)) * j2;
                break;
            }
            default:
                break;
        }
        this.length = i2 + this.length;
    }

    /**
     * Flushes pending UTF-8 output before mixing in the total length, so text written through
     * update is counted.
     */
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
        // The result is the two signed halves written as decimal numbers one after the other, with
        // no separator.
        return "" + this.h1 + this.h2;
    }

    private static long fmix64(long j) {
        long j2 = (j ^ (j >>> 33)) * (-49064778989728563L);
        long j3 = (j2 ^ (j2 >>> 33)) * (-4265267296055464877L);
        return j3 ^ (j3 >>> 33);
    }

    public static final long readLongLE(byte[] bArr, int i) {
        // Reads eight bytes little-endian; only the top byte is left signed since it fills the
        // highest bits anyway.
        return (((long) bArr[i + 7]) << 56) | ((bArr[i + 6] & 255L) << 48) | ((bArr[i + 5] & 255L) << 40) | ((bArr[i + 4] & 255L) << 32) | ((bArr[i + 3] & 255L) << 24) | ((bArr[i + 2] & 255L) << 16) | ((bArr[i + 1] & 255L) << 8) | (bArr[i] & 255L);
    }

    @Override
    public void writeBytes(byte[] bArr, int i, int i2) throws Exception {
        processBlocks(bArr, i, i2);
    }

    public int hashInt(int i, int i2) {
        writeIntLE(this.buffer, 0, i);
        return hash32(this.buffer, 0, 4, i2);
    }

    public int hashString(String str, int i) {
        // Uses the platform default charset, so the result can differ between machines for
        // non-ASCII text.
        byte[] bytes = str.getBytes();
        return hash32(bytes, 0, bytes.length, i);
    }

    public static int hash32(byte[] bArr, int i, int i2, int i3) {
        int i4 = -862048943;
        int i5 = 461845907;
        int i6 = i3;
        // Only whole 4-byte words go through the main loop; the 1 to 3 leftover bytes are mixed in
        // after it.
        int i7 = i + (i2 & (-4));
        for (int i8 = i; i8 < i7; i8 += 4) {
            int i9 = ((bArr[i8] & 255) | ((bArr[i8 + 1] & 255) << 8) | ((bArr[i8 + 2] & 255) << 16) | (bArr[i8 + 3] << 24)) * i4;
            int i10 = i6 ^ (((i9 << 15) | (i9 >>> 17)) * i5);
            i6 = (((i10 << 13) | (i10 >>> 19)) * 5) - 430675100;
        }
        int i12 = 0;
        switch (i2 & 3) {
            case 3:
                i12 = (bArr[i7 + 2] & 255) << 16;
            case 2:
                i12 |= (bArr[i7 + 1] & 255) << 8;
            case 1: {
                int i11 = (i12 | (bArr[i7] & 255)) * i4;
                i6 ^= ((i11 << 15) | (i11 >>> 17)) * i5;
                break;
            }
            default:
                break;
        }
        int i13 = i6 ^ i2;
        int i14 = (i13 ^ (i13 >>> 16)) * (-2048144789);
        int i15 = (i14 ^ (i14 >>> 13)) * (-1028477387);
        return i15 ^ (i15 >>> 16);
    }

    public static void writeIntLE(byte[] bArr, int i, int i2) {
        bArr[0 + i] = (byte) (255 & i2);
        bArr[1 + i] = (byte) (255 & (i2 >>> 8));
        bArr[2 + i] = (byte) (255 & (i2 >>> 16));
        bArr[3 + i] = (byte) (255 & (i2 >>> 24));
    }
}
