/*
 * Produces pseudo-random 32-bit words and bytes from two 256-word tables. Construction runs mix
 * with no seed, and reseed resets every field, copies the seed into keysB and runs mix with it.
 * Both paths end in generate, which scrambles keysA and refills keysB with 256 output words. next
 * hands those words out from index 255 down to 0 and calls generate again once the batch is used
 * up, while processBytes splits successive words into bytes.
 */
package JalraTor;

/**
 * ISAAC-style keystream generator: keysA holds the internal state, keysB the generated words.
 */
public class KeystreamGenerator {
    private int[] keysA = new int[256];
    private int[] keysB = new int[256];
    /**
     * The accumulators r and s persist between generate calls; t counts the calls and feeds s, so
     * each batch differs from the one before.
     */
    private int r = 0;
    private int s = 0;
    private int t = 0;
    /**
     * Holds the number of unread words in keysB; the next word returned is keysB[keyCursor - 1].
     */
    private int keyCursor;

    public KeystreamGenerator() {
        this.mix(false);
    }

    public int next() {
        // After mix the cursor is 256, so the first call returns keysB[255] and the 256th returns
        // keysB[0], leaving 0. The 257th call sees 0, generates a new batch, resets to 255 and
        // returns keysB[255]; the brief -1 from the post-decrement is overwritten.
        if (this.keyCursor-- == 0) {
            this.generate();
            this.keyCursor = 255;
        }
        return this.keysB[this.keyCursor];
    }

    /**
     * Fills out with keystream, four bytes from each next() word, low byte first. A length that is
     * not a multiple of four uses only the low bytes of the last word.
     */
    public void processBytes(byte[] out) {
        for (int i = 0; i < out.length; i += 4) {
            int word = this.next();
            for (int k = 0; k < 4 && i + k < out.length; ++k) {
                // Byte k takes bits 8k to 8k+7, so the word 0x11223344 yields 0x44, 0x33, 0x22,
                // 0x11.
                out[i + k] = (byte) (word >>> (k * 8));
            }
        }
    }

    /**
     * Fresh tables and zeroed accumulators make the stream depend only on the seed: the same seed
     * always gives the same output. Only the first 256 seed words are used, a shorter seed leaves
     * the rest of keysB zero, and a null seed throws from arraycopy.
     */
    public void reseed(int[] seed) {
        this.keysA = new int[256];
        this.keysB = new int[256];
        this.r = 0;
        this.s = 0;
        this.t = 0;
        System.arraycopy(seed, 0, this.keysB, 0, this.keysB.length < seed.length ? this.keysB.length : seed.length);
        this.mix(true);
    }

    /**
     * All eight registers start from one constant and are scrambled four times before any table
     * word is touched.
     */
    private void mix(boolean seeded) {
        int a = -1640531527;
        int b = -1640531527;
        int c = -1640531527;
        int d = -1640531527;
        int e = -1640531527;
        int f = -1640531527;
        int g = -1640531527;
        int h = -1640531527;
        for (int i = 0; i < 4; ++i) {
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
        }
        // The first pass folds the seed in keysB into the registers eight words at a time and
        // stores the results in keysA. The second pass folds those results back in, so even the
        // first table words depend on the whole seed.
        if (seeded) {
            for (int i = 0; i < 256; i += 8) {
                a += this.keysB[i];
                b += this.keysB[i + 1];
                c += this.keysB[i + 2];
                d += this.keysB[i + 3];
                e += this.keysB[i + 4];
                f += this.keysB[i + 5];
                g += this.keysB[i + 6];
                h += this.keysB[i + 7];
                a ^= b << 11;
                d += a;
                b += c;
                b ^= c >>> 2;
                e += b;
                c += d;
                c ^= d << 8;
                f += c;
                d += e;
                d ^= e >>> 16;
                g += d;
                e += f;
                e ^= f << 10;
                h += e;
                f += g;
                f ^= g >>> 4;
                a += f;
                g += h;
                g ^= h << 8;
                b += g;
                h += a;
                h ^= a >>> 9;
                c += h;
                a += b;
                this.keysA[i] = a;
                this.keysA[i + 1] = b;
                this.keysA[i + 2] = c;
                this.keysA[i + 3] = d;
                this.keysA[i + 4] = e;
                this.keysA[i + 5] = f;
                this.keysA[i + 6] = g;
                this.keysA[i + 7] = h;
            }
            for (int i = 0; i < 256; i += 8) {
                a += this.keysA[i];
                b += this.keysA[i + 1];
                c += this.keysA[i + 2];
                d += this.keysA[i + 3];
                e += this.keysA[i + 4];
                f += this.keysA[i + 5];
                g += this.keysA[i + 6];
                h += this.keysA[i + 7];
                a ^= b << 11;
                d += a;
                b += c;
                b ^= c >>> 2;
                e += b;
                c += d;
                c ^= d << 8;
                f += c;
                d += e;
                d ^= e >>> 16;
                g += d;
                e += f;
                e ^= f << 10;
                h += e;
                f += g;
                f ^= g >>> 4;
                a += f;
                g += h;
                g ^= h << 8;
                b += g;
                h += a;
                h ^= a >>> 9;
                c += h;
                a += b;
                this.keysA[i] = a;
                this.keysA[i + 1] = b;
                this.keysA[i + 2] = c;
                this.keysA[i + 3] = d;
                this.keysA[i + 4] = e;
                this.keysA[i + 5] = f;
                this.keysA[i + 6] = g;
                this.keysA[i + 7] = h;
            }
        } else {
            // Without a seed the registers alone fill keysA, so every unseeded generator starts in
            // the same state and yields the same stream.
            for (int i = 0; i < 256; i += 8) {
                a ^= b << 11;
                d += a;
                b += c;
                b ^= c >>> 2;
                e += b;
                c += d;
                c ^= d << 8;
                f += c;
                d += e;
                d ^= e >>> 16;
                g += d;
                e += f;
                e ^= f << 10;
                h += e;
                f += g;
                f ^= g >>> 4;
                a += f;
                g += h;
                g ^= h << 8;
                b += g;
                h += a;
                h ^= a >>> 9;
                c += h;
                a += b;
                this.keysA[i] = a;
                this.keysA[i + 1] = b;
                this.keysA[i + 2] = c;
                this.keysA[i + 3] = d;
                this.keysA[i + 4] = e;
                this.keysA[i + 5] = f;
                this.keysA[i + 6] = g;
                this.keysA[i + 7] = h;
            }
        }
        // The first batch is produced here, and a cursor of 256 marks all of it unread.
        this.generate();
        this.keyCursor = 256;
    }

    private void generate() {
        // 1020 is 255 shifted left by 2, so masking and shifting right by 2 turns bits 2 to 9 into
        // an index from 0 to 255. For example, x = 0x1234 masks to 0x234 and shifts to 141.
        int m = 1020;
        ++this.t;
        this.s += this.t;
        // In this loop i walks 0 to 127 while j reads 128 to 255; the second loop wraps j to 0 to
        // 127 while i covers 128 to 255. Each step therefore pairs a word with the one 128 places
        // away.
        int i = 0;
        int j = 128;
        do {
            int x = this.keysA[i];
            // The four unrolled steps vary r with shifts of 13 left, 6 right, 2 left and 16 right
            // in turn.
            this.r ^= this.r << 13;
            this.r += this.keysA[j];
            ++j;
            int y = this.keysA[(x & m) >>> 2] + this.r + this.s;
            this.keysA[i] = y;
            // The output word is the table entry picked by bits 10 to 17 of the new y, plus the
            // old x. It becomes the new s and is stored in keysB[i].
            this.s = this.keysA[(y >>> 8 & m) >>> 2] + x;
            this.keysB[i] = this.s;
            ++i;
            x = this.keysA[i];
            this.r ^= this.r >>> 6;
            this.r += this.keysA[j];
            ++j;
            y = this.keysA[(x & m) >>> 2] + this.r + this.s;
            this.keysA[i] = y;
            this.s = this.keysA[(y >>> 8 & m) >>> 2] + x;
            this.keysB[i] = this.s;
            ++i;
            x = this.keysA[i];
            this.r ^= this.r << 2;
            this.r += this.keysA[j];
            ++j;
            y = this.keysA[(x & m) >>> 2] + this.r + this.s;
            this.keysA[i] = y;
            this.s = this.keysA[(y >>> 8 & m) >>> 2] + x;
            this.keysB[i] = this.s;
            ++i;
            x = this.keysA[i];
            this.r ^= this.r >>> 16;
            this.r += this.keysA[j];
            ++j;
            y = this.keysA[(x & m) >>> 2] + this.r + this.s;
            this.keysA[i] = y;
            this.s = this.keysA[(y >>> 8 & m) >>> 2] + x;
            this.keysB[i] = this.s;
            ++i;
        } while (i < 128);
        j = 0;
        do {
            int x = this.keysA[i];
            this.r ^= this.r << 13;
            this.r += this.keysA[j];
            ++j;
            int y = this.keysA[(x & m) >>> 2] + this.r + this.s;
            this.keysA[i] = y;
            this.s = this.keysA[(y >>> 8 & m) >>> 2] + x;
            this.keysB[i] = this.s;
            ++i;
            x = this.keysA[i];
            this.r ^= this.r >>> 6;
            this.r += this.keysA[j];
            ++j;
            y = this.keysA[(x & m) >>> 2] + this.r + this.s;
            this.keysA[i] = y;
            this.s = this.keysA[(y >>> 8 & m) >>> 2] + x;
            this.keysB[i] = this.s;
            ++i;
            x = this.keysA[i];
            this.r ^= this.r << 2;
            this.r += this.keysA[j];
            ++j;
            y = this.keysA[(x & m) >>> 2] + this.r + this.s;
            this.keysA[i] = y;
            this.s = this.keysA[(y >>> 8 & m) >>> 2] + x;
            this.keysB[i] = this.s;
            ++i;
            x = this.keysA[i];
            this.r ^= this.r >>> 16;
            this.r += this.keysA[j];
            ++j;
            y = this.keysA[(x & m) >>> 2] + this.r + this.s;
            this.keysA[i] = y;
            this.s = this.keysA[(y >>> 8 & m) >>> 2] + x;
            this.keysB[i] = this.s;
            ++i;
        } while (j < 128);
    }
}
