/*
 * Computes a Keccak sponge hash over streamed bytes. update buffers input in buffer and absorbs
 * each full rate-sized block into the 5x5 lane state through absorbBlocks and the 24-round keccakF
 * permutation. finishBytes pads the leftover bytes, absorbs them, and reads the digest out of the
 * first lanes. The constructor's rate of 72 bytes and 512-bit output are the SHA3-512 parameters,
 * with keccakPadding choosing between the SHA-3 and Keccak domain bytes. state, buffer and
 * bufferLength are shared by every method, and reset must run before a new message, because
 * finishBytes does not clear them.
 */
package JalraTor;

public class PermutationSponge extends ByteTransform {
    // Keccak round constants
    public static final long[] ROUND_CONSTANTS = new long[]{1L, 32898L, -9223372036854742902L, -9223372034707259392L, 32907L, 2147483649L, -9223372034707259263L, -9223372036854743031L, 138L, 136L, 2147516425L, 2147483658L, 2147516555L, -9223372036854775669L, -9223372036854742903L, -9223372036854743037L, -9223372036854743038L, -9223372036854775680L, 32778L, -9223372034707292150L, -9223372034707259263L, -9223372036854742912L, 2147483649L, -9223372034707259384L};
    // Keccak rotation offsets
    public static final long[][] ROTATION_OFFSETS = new long[][]{{0L, 36L, 3L, 41L, 18L}, {1L, 44L, 10L, 45L, 2L}, {62L, 6L, 43L, 15L, 61L}, {28L, 55L, 25L, 21L, 56L}, {27L, 20L, 39L, 8L, 14L}};
    // Sponge state
    protected long[][] state = (long[][]) null;
    // Input buffer
    protected byte[] buffer = null;
    // Input buffer length
    protected int bufferLength = 0;
    // Block size byte length
    protected int rate;
    // setting this will use the Keccak-f padding instead of SHA-3
    protected boolean keccakPadding;

    /**
     * reset runs last so the state and buffer arrays exist before any update or copyTo.
     */
    public PermutationSponge() {
        this.size = 512;
        this.rate = 72;
        this.keccakPadding = false;
        this.reset();
    }

    public void setKeccakPadding(boolean keccakPadding) {
        this.keccakPadding = keccakPadding;
    }

    /**
     * The target must already hold 5x5 state arrays and a buffer at least as long as this one,
     * which a constructed instance has, since reset allocates both.
     */
    protected void copyTo(PermutationSponge target) {
        for(int x = 0; x < 5; ++x) {
            for(int y = 0; y < 5; ++y) {
                target.state[x][y] = this.state[x][y];
            }
        }

        System.arraycopy(this.buffer, 0, target.buffer, 0, this.buffer.length);
        target.bufferLength = this.bufferLength;
        target.rate = this.rate;
        target.size = this.size;
        target.keccakPadding = this.keccakPadding;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Going through the constructor gives the copy fresh arrays, so the clone and the original
        // do not share state.
        PermutationSponge copy = new PermutationSponge();
        this.copyTo(copy);
        return copy;
    }

    @Override
    protected byte[] finishBytes() {
        // The buffer always holds fewer than rate bytes here, so padding yields exactly one block
        // to absorb.
        this.absorbBlocks(this.pad(this.buffer, this.bufferLength), this.rate);
        this.output = new byte[this.size / 8];
        int index = 0;

        for(int y = 0; y < 5; ++y) {
            for(int x = 0; x < 5; ++x) {
                // Only the first rate/8 lanes, 9 for a 72-byte rate, are read, in the same lane
                // order x + 5y used for absorbing.
                if (x + 5 * y < this.rate / 8) {
                    long lane = this.state[x][y];

                    // Each lane is written least significant byte first; with a 512-bit size the
                    // loop stops after 64 bytes, partway through the ninth lane.
                    for(int k = 0; k < 8 && index < this.size / 8; ++k) {
                        this.output[index] = (byte)((int)lane);
                        ++index;
                        lane >>= 8;
                    }
                }
            }
        }

        return this.output;
    }

    @Override
    protected void update(byte[] data, int offset, int length) {
        int absorbed = 0;
        if (data == null) {
            throw new NullParameterException("data");
        } else {
            // Input that cannot complete the pending block is only buffered, which keeps
            // bufferLength below rate.
            if (length < this.rate - this.bufferLength) {
                System.arraycopy(data, offset, this.buffer, this.bufferLength, length);
                this.bufferLength += length;
            } else {
                // With rate 72, bufferLength 10 and length 200: 62 bytes complete the buffered
                // block, 72 more are absorbed directly, and the last 66 are buffered.
                if (this.bufferLength > 0) {
                    absorbed = this.rate - this.bufferLength;
                    System.arraycopy(data, offset, this.buffer, this.bufferLength, absorbed);
                    this.absorbBlocks(this.buffer, this.rate);
                }

                if (length - absorbed >= this.rate) {
                    // Rounds the remaining byte count down to a whole number of blocks, which
                    // absorbBlocks requires.
                    byte[] tempBuffer = new byte[length - absorbed - (length - absorbed) % this.rate];
                    System.arraycopy(data, offset + absorbed, tempBuffer, 0, tempBuffer.length);
                    this.absorbBlocks(tempBuffer, tempBuffer.length);
                }

                this.bufferLength = (length - absorbed) % this.rate;
                if (this.bufferLength > 0) {
                    // The leftover bytes are the tail of the input, so they are copied from offset
                    // + length - bufferLength.
                    System.arraycopy(data, offset + length - this.bufferLength, this.buffer, 0, this.bufferLength);
                }

            }
        }
    }

    @Override
    public void reset() {
        this.bufferLength = 0;
        this.state = new long[5][];

        for(int i = 0; i < this.state.length; ++i) {
            this.state[i] = new long[5];
        }

        // The buffer is 144 bytes, which leaves room for any rate up to 144 bytes.
        this.buffer = new byte[144];
    }

    /**
     * Pads to the next multiple of rate: the domain byte goes right after the message and a high
     * bit goes in the final byte of the block.
     */
    private byte[] pad(byte[] message, int messageLength) {
        // An empty message still gets one full block: 0 + 72 - 0 gives 72 bytes.
        int bufferSize = messageLength + this.rate - messageLength % this.rate;
        byte[] padded = new byte[bufferSize];
        System.arraycopy(message, 0, padded, 0, messageLength);
        // True only when exactly one byte is free, for example 71 bytes with rate 72, so the
        // domain byte and the final high bit share that byte.
        if (messageLength % this.rate > this.rate - 2) {
            padded[messageLength] = this.keccakPadding ? (byte) -127 : (byte) -122;
        } else {
            if (this.keccakPadding) {
                padded[messageLength] = 1;
            } else {
                padded[messageLength] = 6;
            }

            padded[bufferSize - 1] = -128;
        }

        return padded;
    }

    /**
     * Each block is XORed into the first rate/8 lanes and then permuted; a length that is not a
     * whole number of blocks is rejected before any lane changes.
     */
    protected void absorbBlocks(byte[] message, int length) {
        if (length % this.rate != 0) {
            throw new ProtocolException("The message size must be an integral multiple of the block size.");
        } else {
            int LaneWord = this.rate / 8;

            for(int blockIndex = 0; blockIndex < length / this.rate; ++blockIndex) {
                for(int y = 0; y < 5; ++y) {
                    for(int x = 0; x < 5; ++x) {
                        if (x + 5 * y < LaneWord) {
                            // Lane x + 5y of block blockIndex starts at byte (blockIndex *
                            // LaneWord + x + 5y) * 8.
                            this.state[x][y] ^= readLane(message, (x + blockIndex * LaneWord + 5 * y) * 8);
                        }
                    }
                }

                keccakF(this.state);
            }

        }
    }

    /**
     * Assembles eight bytes into a lane as a little-endian 64-bit value.
     */
    private static long readLane(byte[] message, int offset) {
        return (long)(message[offset + 7] & 255) << 56 | (long)(message[offset + 6] & 255) << 48 | (long)(message[offset + 5] & 255) << 40 | (long)(message[offset + 4] & 255) << 32 | (long)(message[offset + 3] & 255) << 24 | (long)(message[offset + 2] & 255) << 16 | (long)(message[offset + 1] & 255) << 8 | (long)(message[offset] & 255);
    }

    private static void keccakF(long[][] input) {
        for(int i = 0; i < 24; ++i) {
            keccakRound(input, ROUND_CONSTANTS[i]);
        }

    }

    /**
     * One permutation round over the state M[x][y], with theta, then rho and pi, then chi, then
     * iota.
     */
    private static void keccakRound(long[][] M, long RC) {
        long[] B = new long[5];
        long[] D = new long[5];
        long[][] BP = new long[5][];

        for(int i = 0; i < 5; ++i) {
            BP[i] = new long[5];
        }

        int x;
        for(x = 0; x < 5; ++x) {
            B[x] = M[x][0] ^ M[x][1] ^ M[x][2] ^ M[x][3] ^ M[x][4];
        }

        // Theta: each column is mixed with the parity of its left neighbour and the parity of its
        // right neighbour rotated left by one bit.
        for(x = 0; x < 5; ++x) {
            D[x] = B[(x + 4) % 5] ^ (B[(x + 1) % 5] << 1 | B[(x + 1) % 5] >>> 63);
        }

        int y;
        for(x = 0; x < 5; ++x) {
            for(y = 0; y < 5; ++y) {
                M[x][y] = M[x][y] ^ D[x];
            }
        }

        // Rho and pi: each lane is rotated by its fixed offset and moved to position (y, 2x + 3y
        // mod 5).
        for(x = 0; x < 5; ++x) {
            for(y = 0; y < 5; ++y) {
                BP[y][positiveMod(2 * x + 3 * y, 5)] = M[x][y] << (int)ROTATION_OFFSETS[x][y] | M[x][y] >>> 64 - (int)ROTATION_OFFSETS[x][y];
            }
        }

        // Chi: each lane is XORed with the AND of the complement of the next lane in its row and
        // the lane after that.
        for(x = 0; x < 5; ++x) {
            for(y = 0; y < 5; ++y) {
                M[x][y] = BP[x][y] ^ ~BP[positiveMod(x + 1, 5)][y] & BP[positiveMod(x + 2, 5)][y];
            }
        }

        // Iota: only lane (0,0) takes the round constant.
        M[0][0] ^= RC;
    }

    /**
     * Always returns a value in [0, modulus) for a positive modulus; for example -3 mod 5 gives
     * -3, then 2.
     */
    private static int positiveMod(int value, int modulus) {
        if (modulus < 0) {
            return positiveMod(-value, -modulus);
        } else {
            int result = value % modulus;
            if (result < 0) {
                result += modulus;
            }

            return result;
        }
    }
}
