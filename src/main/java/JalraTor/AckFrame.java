/*
 * Decodes, encodes and searches ACK frames, holding acknowledged packet numbers in ackRanges as
 * inclusive [low, high] pairs, with low ends at even indexes and the largest acknowledged range
 * first. readFrom turns the wire's relative gap and length fields into these absolute pairs, and
 * writeTo turns them back. contains and getLargestAcked depend on the descending order that
 * readFrom produces.
 */
package JalraTor;

import java.util.Arrays;

class AckFrame extends QuicFrame
{
    public int ackDelay;
    public long[] ackRanges;

    public AckFrame() {
        super();
        this.type = 2;
    }

    @Override
    public boolean isAckEliciting() {
        return false; // ACK frames are not ack-eliciting
    }

    @Override
    public void readFrom(final VarIntBuffer src) {
        final long largestAck = src.readVarInt();
        this.ackDelay = (int)src.readVarInt();
        final long rangeCount = src.readVarInt();
        // The bound keeps fullLength, 2 + count * 2, inside int range, so a negative or huge count
        // read from the wire is rejected before any array is sized from it.
        if (rangeCount < 0L || rangeCount > (Integer.MAX_VALUE - 2) / 2) {
            throw new ProtocolException("Invalid ACK range count: " + rangeCount);
        }
        final int ackRangeCount = (int)rangeCount;
        final int firstRange = (int)src.readVarInt();
        final int fullLength = 2 + ackRangeCount * 2;
        // Starts with room for at most 16 ranges after the first, so a large claimed count
        // allocates nothing up front and the array grows only as ranges are actually read.
        long[] ranges = new long[2 + Math.min(ackRangeCount, 16) * 2];
        long nextEnd = largestAck - firstRange;
        ranges[0] = nextEnd;
        ranges[1] = largestAck;
        for (int i = 1; i <= ackRangeCount; ++i) {
            final int gap = (int)src.readVarInt();
            final int len = (int)src.readVarInt();
            // Each gap is counted from one below the previous low end, hence the extra 2. With
            // largest 10 and first range 2 the first pair is [8,10]; gap 1 and length 3 then give
            // high 8 - 1 - 2 = 5 and low 2.
            final long nextLargestAck = nextEnd - gap - 2L;
            nextEnd = nextLargestAck - len;
            if (i * 2 + 1 >= ranges.length) {
                // Growth doubles the array but caps it at fullLength, so once every range is read
                // the array holds exactly those pairs.
                ranges = Arrays.copyOf(ranges, (int)Math.min((long)ranges.length * 2L, (long)fullLength));
            }
            ranges[i * 2] = nextEnd;
            ranges[i * 2 + 1] = nextLargestAck;
        }
        this.ackRanges = ranges;
    }

    @Override
    public void writeTo(final VarIntBuffer dst) {
        dst.writeByte(2);
        dst.writeVarInt(this.ackRanges[1]);
        dst.writeVarInt((long)this.ackDelay);
        dst.writeVarInt((long)(this.ackRanges.length / 2 - 1));
        final long firstAckRange = this.ackRanges[1] - this.ackRanges[0];
        dst.writeVarInt((long)(int)firstAckRange);
        for (int i = 2; i < this.ackRanges.length; i += 2) {
            final long gap = this.ackRanges[i - 2] - this.ackRanges[i + 1] - 2L;
            final long len = this.ackRanges[i + 1] - this.ackRanges[i];
            dst.writeVarInt(gap);
            dst.writeVarInt(len);
        }
    }

    @Override
    public String toString() {
        String ranges = "";
        if (this.ackRanges.length > 0) {
            for (int i = 0; i < this.ackRanges.length; i += 2) {
                ranges = String.valueOf(ranges) + "[" + this.ackRanges[i] + "," + this.ackRanges[i + 1] + "] ";
            }
        }
        return "ACK: (AckDelay: " + this.ackDelay + ", AckRangeCount:" + this.ackRanges.length / 2 + ", AckRanges:" + ranges + ")";
    }

    /**
     * Returns a count of ranges, the first one included, not a byte size. A range is counted while
     * the running estimate stays under 1200; the estimate starts from the type byte, largest
     * acked, delay, a fixed 8 and the first range.
     */
    public static int encodedSize(final long[] ackRanges, final long ackDelay) {
        int size = 1 + VarIntBuffer.varIntSize(ackRanges[1]) + VarIntBuffer.varIntSize(ackDelay) + 8;
        final long firstAckRange = ackRanges[1] - ackRanges[0];
        size += VarIntBuffer.varIntSize((long)(int)firstAckRange);
        int maxAcks = 1;
        int i = 2;
        while (i < ackRanges.length) {
            final long gap = ackRanges[i - 2] - ackRanges[i + 1] - 2L;
            final long len = ackRanges[i + 1] - ackRanges[i];
            size += VarIntBuffer.varIntSize(gap);
            size += VarIntBuffer.varIntSize(len);
            if (size >= 1200) {
                break;
            }
            ++maxAcks;
            i += 2;
        }
        return maxAcks;
    }

    public long getLargestAcked() {
        return this.ackRanges[1];
    }

    /**
     * Multiplies by 1000 and divides by 2 to the power ackDelayExpo, so n 8 with exponent 3 gives
     * 8 * 1000 / 8 = 1000; fromMicros applies the reverse scaling.
     */
    public static long toMicros(final long n, final int ackDelayExpo) {
        return n * 1000L / (1 << ackDelayExpo);
    }

    public static long fromMicros(final long n, final int ackDelayExpo) {
        return n * (1 << ackDelayExpo) / 1000L;
    }

    public boolean contains(final long pn) {
        for (int i = 0; i < this.ackRanges.length; i += 2) {
            final long lowPn = this.ackRanges[i];
            final long highPn = this.ackRanges[i + 1];
            if (pn >= lowPn && pn <= highPn) {
                return true;
            }
            // Ranges descend, so a number above this range's high end lies in a gap above it and
            // cannot match any later range.
            if (pn > highPn) {
                return false;
            }
        }
        return false;
    }
}
