/*
 * Compresses a byte stream of declared length into blocks of at most 65536 bytes, each encoded as
 * literal runs and back-reference copies found through a hash table of 4-byte sequences. Callers
 * call writeHeader first, then pass data to write, which updates the running checksum, buffers the
 * bytes and compresses a block whenever 65536 bytes, or all input still expected, are buffered.
 * Both hash tables are reused by every block, and bytesWritten counts every byte sent to the
 * output stream.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class BlockCompressor {
    private OutputStream output = null;
    private ByteArrayWriter options = null;
    private long inputSize = 0L;
    /**
     * Declared bytes not yet passed to write; added to buffer.size() it shows when a short final
     * block holds all remaining input.
     */
    private long remaining = 0L;
    private int[] hashTable = new int[1024] /* (1 << 10) */;
    private int[] largeHashTable = null;
    ByteArrayBuffer buffer = new ByteArrayBuffer();
    private long bytesWritten = 0L;
    private ChecksumState checksum = new ChecksumState();

    public BlockCompressor(OutputStream streamOut, ByteArrayWriter options, long inputLength) throws IOException {
        this.output = streamOut;
        this.options = options;
        this.inputSize = inputLength;
        this.remaining = this.inputSize;
    }

    public void resetChecksum() {
        this.checksum = new ChecksumState();
    }

    /**
     * Keeps the low 32 bits of the checksum, rotates them right by 15 bits, adds a fixed constant
     * and masks the sum back to 32 bits.
     */
    public long getChecksum() {
        long mask = 0xffffffffL;
        long check = this.checksum.getValue() & mask;
        check = (check >> 15 | check << 17 & mask) + 2726488792L & mask;
        return check;
    }

    /**
     * Example: with inputLength 100000, a first write of 70000 bytes leaves remaining at 30000, so
     * one 65536-byte block is compressed and 4464 bytes stay buffered; the loop then returns
     * because 4464 is below the 34464 needed for the final block.
     */
    public void write(byte[] buffer, int index, int length) throws IOException {
        this.checksum.update(buffer, index, length);
        this.buffer.append(buffer, index, length);
        this.remaining -= length;
        while (true) {
        long bufferLen = this.remaining + this.buffer.size();
        long limit = Math.min(bufferLen, 65536L);
        if (this.buffer.size() < limit)
            return;
        byte[] input = null;
        byte[] output = null;
        long bytesRead = bufferLen;
        long currLength = Math.min(bufferLen, 65536L);
        bufferLen = bytesRead;
        byte[] inputTmp = this.buffer.getBytes();
        long offset = 0L;
        input = inputTmp;
        byte[] copy = null;

        if (bufferLen >= currLength) {
            offset = currLength;
            bytesRead = currLength;
        } else {
            if (copy == null) {
                copy = new byte[(int) currLength];
            }
            System.arraycopy(inputTmp, 0, copy, 0, (int) bufferLen);
            this.buffer.consume(0, (int) bufferLen);
            assert bufferLen == currLength;
            input = copy;
            bytesRead = currLength;
        }
        assert bytesRead == currLength;

        int tableSize = tableSize(currLength);
        int[] table = null;
        if (tableSize <= this.hashTable.length) {
            table = this.hashTable;
        } else {
            if (this.largeHashTable == null) {
                this.largeHashTable = new int[16384] /* (1 << 14) */;
            }
            table = this.largeHashTable;
        }
        Arrays.fill(table, 0, tableSize, 0);

        int maxLenSize = (int) maxCompressedLength(currLength);
        if (output == null) {
            output = new byte[maxLenSize];
        }

        long outputSize = compressBlock(input, bytesRead, output, 0, table, tableSize);
        this.output.write(output, 0, (int) outputSize);
        this.bytesWritten += outputSize;
        // Drops the bytes just compressed; any surplus stays buffered and the loop tries another
        // block.
        this.buffer.consume(0, (int) offset);
        if (this.buffer.size() == 0)
            return;
        }
    }

    public void flush() {
    }

    /**
     * Returns the offset after the last byte written, which is the compressed size when
     * outputOffset starts at 0; table maps the hash of 4 bytes to the last position where they
     * were seen.
     */
    private static long compressBlock(byte[] input, long inputSize, byte[] output, int outputOffset,
        int[] table, int tableSize) {
        int inputIndex = 0;
        assert inputSize <= 65536L;
        assert (tableSize & tableSize - 1) == 0;

        // For tableSize 1024, bitLength gives 10 and shift is 22, so a 32-bit hash shifted right
        // by 22 falls in 0..1023.
        int shift = 32 - bitLength(tableSize);
        assert 4294967295L >> shift == tableSize - 1;
        int inputLimit = (int) inputSize;
        int offset = inputIndex;
        int nextEmitIndex = inputIndex;

        int MIN_INPUT_SIZE = 15;

        // Blocks shorter than 15 bytes skip matching and become a single literal.
        if (inputSize >= MIN_INPUT_SIZE) {
            boolean searchMoreBytes = true;

            // Searching stops 15 bytes before the end, so 4-byte reads, 8-byte copies and 16-byte
            // literal fast paths stay inside input.
            int matchFindLimit = (int) (inputSize - MIN_INPUT_SIZE);
            inputIndex++;
            long nextHash = hashBytes(input, inputIndex, shift);
            outer: while (searchMoreBytes) {
                assert nextEmitIndex < inputIndex;
                // Each miss raises this by 1 and the step is its value shifted right by 5, so the
                // first 32 misses advance 1 byte each and the next 32 advance 2.
                long bytesBetweenHashLookups = 32L;
                int nextInputIndex = inputIndex;
                int candidateIndex = 0;
                do {
                    inputIndex = nextInputIndex;
                    long hash = nextHash;
                    long bytesToSkip = bytesBetweenHashLookups;
                    bytesBetweenHashLookups = bytesToSkip + 1L;
                    nextInputIndex = (int) (inputIndex + (bytesToSkip >> 5));
                    if (nextInputIndex > matchFindLimit) {
                        searchMoreBytes = false;
                        break;
                    }
                    nextHash = hashBytes(input, nextInputIndex, shift);
                    // Entries hold positions relative to offset; a never-written entry is 0, so
                    // the candidate can be position 0, and the 4-byte comparison rejects it if the
                    // bytes differ.
                    candidateIndex = offset + table[(int) hash];
                    assert candidateIndex >= offset;
                    assert candidateIndex < inputIndex;

                    table[(int) hash] = inputIndex - offset;
                } while (readLe32(input, inputIndex) != readLe32(input, candidateIndex));

                if (!searchMoreBytes) {
                    break outer;
                }

                assert nextEmitIndex + 16 <= inputLimit;

                // The fast path is allowed here because at least 16 bytes remain after
                // nextEmitIndex.
                outputOffset = emitLiteral(output, outputOffset, input, nextEmitIndex, inputIndex
                        - nextEmitIndex, true);

                byte[] prevInputBytes = null;
                long candidateIndexValue;
                int insertTail;
                do {
                    int base = inputIndex;
                    int matchLength = 4
                            + matchLength(input, candidateIndex + 4, inputIndex + 4, inputLimit);
                    inputIndex += matchLength;

                    int offset1 = (base - candidateIndex);

                    outputOffset = emitCopyAll(output, outputOffset, offset1, matchLength);

                    insertTail = inputIndex - 1;

                    nextEmitIndex = inputIndex;
                    if (inputIndex >= matchFindLimit) {
                        break outer;
                    }

                    // These 8 bytes start at the match's last byte; offsets 0, 1 and 2 give the
                    // 4-byte values at inputIndex - 1, inputIndex and inputIndex + 1.
                    prevInputBytes = copyEightBytes(input, insertTail);

                    long prevHash = hash(readUnsignedInt(prevInputBytes, 0), shift);
                    table[(int) prevHash] = insertTail - offset;

                    // If the bytes right after the match also occur earlier, the loop emits
                    // another copy at once with no literal between.
                    long curHash = hash(readUnsignedInt(prevInputBytes, 1), shift);
                    candidateIndex = offset + table[(int) curHash];
                    candidateIndexValue = readLe32(input, candidateIndex);
                    table[(int) curHash] = inputIndex - offset;
                } while (readUnsignedInt(prevInputBytes, 1) == candidateIndexValue);
                // With no immediate match, this hashes the next position and resumes the skipping
                // search one byte further on.
                nextHash = hash(readUnsignedInt(prevInputBytes, 2), shift);

                inputIndex++;
            }
        }

        if (nextEmitIndex < inputLimit) {
            outputOffset = emitLiteral(output, outputOffset, input, nextEmitIndex, inputLimit
                    - nextEmitIndex, false);
        }

        return outputOffset;
    }

    /**
     * Splits a match into copies of 4 to 64 bytes; tag is the output offset. A 130-byte match
     * becomes 64, then 60 (66 lies between 64 and 68), then 6, so no piece falls below 4.
     */
    private static int emitCopyAll(byte[] output, int tag, int offset, int matchLength) {
        while (matchLength >= 68) {
            tag = emitCopy(output, tag, offset, 64);
            matchLength -= 64;
        }
        if (matchLength > 64) {
            tag = emitCopy(output, tag, offset, 60);
            matchLength -= 60;
        }
        tag = emitCopy(output, tag, offset, matchLength);
        return tag;
    }

    private static int emitCopy(byte[] output, int outputOffset, int offset,
            int matchLength) {
        assert matchLength <= 64;
        assert matchLength >= 4;
        assert offset < 65536;

        // The two-byte form covers lengths 4 to 11 with offsets below 2048; length 6 and offset
        // 300 give tag 1 + (2 << 2) + (1 << 5) = 41 and a second byte of 44.
        if (matchLength < 12 && offset < 2048) {
            int lenMinus4 = matchLength - 4;
            assert (lenMinus4 < 8);
            output[outputOffset++] = (byte) (1 + (lenMinus4 << 2) + ((offset >> 8) << 5));
            output[outputOffset++] = (byte) (offset & 0xff);
        } else {
            // The three-byte form uses low bits 2 with length minus 1 in the upper six bits, then
            // a little-endian 16-bit offset.
            output[outputOffset++] = (byte) (2 + ((matchLength - 1) << 2));
            writeShort(output, outputOffset, offset);
            outputOffset += 2;
        }
        return outputOffset;
    }

    private static byte[] copyEightBytes(byte[] input, int inputIndex) {
        byte[] res = new byte[8];
        System.arraycopy(input, inputIndex, res, 0, 8);

        return res;
    }

    private static long readUnsignedInt(byte[] input, int inputIndex) {
        return readLe32(input, inputIndex) & 0xffffffffL;
    }

    private static void writeShort(byte[] output, int outputOffset, int value) {
        output[outputOffset] = (byte) (value & 0xff);
        output[outputOffset + 1] = (byte) ((value >> 8) & 0xff);
    }

    private static int matchLength(byte[] input, int firstIndexon, int secondIndex, int matchLimit) {
        assert matchLimit >= secondIndex;

        int firstIndex = firstIndexon;
        int matched = 0;
        for (; secondIndex <= matchLimit - 4 && readLe32(input, secondIndex) == readLe32(input, firstIndex
                + matched); secondIndex += 4, matched += 4) {
        }
        if (secondIndex <= matchLimit - 4) {
            long x = readLe32(input, secondIndex) ^ readLe32(input, firstIndex + matched);
            // In little-endian order the earliest bytes sit in the low bits, so trailing zeros
            // divided by 8 count the equal bytes: an XOR of 0x00FF0000 has 16 trailing zeros,
            // giving 2 more matching bytes.
            int matchingBits = countTrailingZeros(x);
            matched += matchingBits >> 3;
        } else {
            for (; secondIndex < matchLimit && input[firstIndex + matched] == input[secondIndex]; secondIndex++, matched++) {
            }
        }
        return matched;
    }

    /**
     * The tag stores length minus 1 directly when that is below 60; otherwise it stores 59 plus
     * the count of little-endian length bytes that follow.
     */
    private static int emitLiteral(byte[] output, int outputOffsetIn, byte[] literal, int input,
            int length, boolean allowFastPath) {
        int n = length - 1;
        int outputOffset = outputOffsetIn;
        if (n < 60) {
            outputOffset++;
            output[outputOffset - 1] = (byte) (0 | (n << 2));

            // Copies 16 bytes whatever the length but advances only by length, so later output
            // overwrites the extra; this needs 16 readable input bytes and spare output room.
            if (allowFastPath && length <= 16) {
                copyEight(literal, input, output, outputOffset);
                copyEight(literal, input + 8, output, outputOffset + 8);
                return outputOffset + length;
            }
        } else {
            // Example: length 100 gives n 99, one length byte, and tag (60 << 2) = 240 followed by
            // 99.
            int base = outputOffset;
            int count = 0;
            outputOffset += 1;
            while (n > 0) {
                output[outputOffset++] = (byte) (n & 0xff);
                n = n >> 8;
                count++;
            }
            assert count >= 1;
            assert count <= 4;
            output[base] = (byte) (0 | ((59 + count) << 2));
        }
        System.arraycopy(literal, input, output, outputOffset, length);
        return outputOffset + length;
    }

    private static void copyEight(byte[] src, int srcIdx, byte[] dst, int dstIdx) {
        System.arraycopy(src, srcIdx, dst, dstIdx, 8);
    }

    private static int countTrailingZeros(long x) {
        if (x == 0) {
            return 32;
        }
        long y = x & -(int) x;
        return (int) (popCount((int) (y - 1)) & 0xffffffffl);
    }

    private static long popCount(long in) {
        long mask = 0xffffffffL;
        long x = in - ((in >> 1) & 0x55555555);
        x = ((x >> 2) & 0x33333333) + (x & 0x33333333);
        x = (x + (x >> 4)) & 0x0f0f0f0f;
        x = x + (x >> 8);
        x = x + (x >> 16) & 0x3F;
        return (x & mask);
    }

    /**
     * Returns the index of the highest set bit: 1024 smears to 2047, and shifting right gives 1023
     * with 10 set bits, so the result is 10.
     */
    private static int bitLength(long a) {
        long x = a;
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        return (int) (popCount(x >> 1));
    }

    private static long readLe32(byte[] input, int i) {
        long mask = 0xffffffffL;
        long curBytes = 0L;
        curBytes |= input[i] & 0xff;
        curBytes |= (input[i + 1] & 0xff) << 8;
        curBytes |= (input[i + 2] & 0xff) << 16;
        // The int shift by 24 can go negative and sign-extend into the long; the final mask
        // restores the unsigned 32-bit value.
        curBytes = curBytes | ((input[i + 3] & 0xff) << 24);
        return (curBytes & mask);
    }

    private static long hashBytes(byte[] input, int ip, int shift) {
        return hash(readLe32(input, ip), shift);
    }

    private static long hash(long x, int shift) {
        long mask = 0xffffffffL;
        long value = (x * 0x1e35a7bd) & mask; // 506832829
        value = (value >> shift);
        value = (value & mask);
        return value;
    }

    /**
     * Returns the smallest power of two from 256 that is at least inputSize, capped at 16384: 1000
     * bytes give 1024, and 65536 give 16384.
     */
    private static int tableSize(long inputSize) {
        int htSize = 256;
        while (htSize < 16384 /* (1 << 14) */&& htSize < inputSize) {
            htSize <<= 1;
        }
        return htSize;
    }

    /**
     * Sizes the output array; a 65536-byte block allows 76490 bytes.
     */
    private static long maxCompressedLength(long inputSize) {
        return 32 + inputSize + inputSize / 6;
    }

    public void writeHeader() throws IOException {
        byte[] output = encodeVarint(this.inputSize);
        this.output.write(output);
        this.bytesWritten += output.length;
    }

    /**
     * Stores seven bits per byte, lowest group first, with 0x80 set on every byte but the last;
     * 300 encodes as 0xAC 0x02.
     */
    private static byte[] encodeVarint(long inputSize) {
        int pos = 0;
        long value = inputSize;
        byte[] tmp = new byte[5];
        if (value < 1 << 7) {
            tmp[pos++] = (byte) (value & 0xff);
        } else if (value < 1 << 14) {
            tmp[pos++] = (byte) ((value | 0x80) & 0xff);
            tmp[pos++] = (byte) ((value >> 7) & 0xff);
        } else if (value < 1 << 21) {
            tmp[pos++] = (byte) ((value | 0x80) & 0xff);
            tmp[pos++] = (byte) (((value >> 7) | 0x80) & 0xff);
            tmp[pos++] = (byte) ((value >> 14) & 0xff);
        } else if (value < 1 << 28) {
            tmp[pos++] = (byte) ((value | 0x80) & 0xff);
            tmp[pos++] = (byte) (((value >> 7) | 0x80) & 0xff);
            tmp[pos++] = (byte) (((value >> 14) | 0x80) & 0xff);
            tmp[pos++] = (byte) ((value >> 21) & 0xff);
        } else {
            tmp[pos++] = (byte) ((value | 0x80) & 0xff);
            tmp[pos++] = (byte) (((value >> 7) | 0x80) & 0xff);
            tmp[pos++] = (byte) (((value >> 14) | 0x80) & 0xff);
            tmp[pos++] = (byte) (((value >> 21) | 0x80) & 0xff);
            tmp[pos++] = (byte) ((value >> 28) & 0xff);
        }

        byte[] resized = new byte[pos];
        System.arraycopy(tmp, 0, resized, 0, pos);
        return resized;
    }
}
