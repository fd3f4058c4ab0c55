package JalraTor;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * The packet numbers received in one packet number space, from which ACK frames are built. A
 * number stays until the peer acknowledges an ACK frame that covered it.
 */
class ReceiveBuffer
{
    private static final int MAX_RANGES = 32;
    private static final int ACK_DELAY_EXPONENT = 3;

    private final ReceiveManager manager;
    private final TreeSet<Long> received = new TreeSet<Long>();
    private long largestReceivedTime = 0;
    private boolean newSinceLastAck = false;

    /**
     * True while an ack-eliciting packet waits for an ACK.
     */
    boolean pendingAck = false;

    /**
     * When the oldest ack-eliciting packet that waits for an ACK arrived, or 0.
     */
    long nextTimeout = 0;

    public ReceiveBuffer(ReceiveManager manager)
    {
        this.manager = manager;
    }

    public void addPacket(QuicPacket record)
    {
        Long number = Long.valueOf(record.getNumericValue());
        long now = System.currentTimeMillis();
        if (!received.add(number))
        {
            manager.log("Duplicate packet number " + number);
            return;
        }
        if (number.longValue() == received.last().longValue())
        {
            largestReceivedTime = now;
        }
        newSinceLastAck = true;
        if (record.hasFlaggedItems())
        {
            pendingAck = true;
            if (nextTimeout == 0)
            {
                nextTimeout = now;
            }
        }
    }

    /**
     * Returns null when nothing arrived since the last ACK, or when only packets that need no ACK
     * arrived and forceAck is false.
     */
    public AckFrame buildAck(boolean forceAck)
    {
        if (received.isEmpty() || !newSinceLastAck || !(pendingAck || forceAck))
        {
            return null;
        }
        long[] ranges = new long[MAX_RANGES * 2];
        int count = 0;
        Iterator<Long> it = received.descendingIterator();
        long high = it.next().longValue();
        long low = high;
        while (it.hasNext() && count < MAX_RANGES)
        {
            long next = it.next().longValue();
            if (next == low - 1)
            {
                low = next;
                continue;
            }
            ranges[count * 2] = low;
            ranges[count * 2 + 1] = high;
            count++;
            high = next;
            low = next;
        }
        if (count < MAX_RANGES)
        {
            ranges[count * 2] = low;
            ranges[count * 2 + 1] = high;
            count++;
        }
        AckFrame ack = new AckFrame();
        ack.ackRanges = java.util.Arrays.copyOf(ranges, count * 2);
        ack.ackDelay = (int) AckFrame.toMicros(System.currentTimeMillis() - largestReceivedTime, ACK_DELAY_EXPONENT);
        pendingAck = false;
        nextTimeout = 0;
        newSinceLastAck = false;
        return ack;
    }

    /**
     * The peer got an ACK frame of ours: the numbers up to its largest need not be reported again.
     */
    public void acknowledge(long[] ackRanges)
    {
        if (ackRanges != null && ackRanges.length >= 2)
        {
            received.headSet(Long.valueOf(ackRanges[1]), true).clear();
        }
    }
}
