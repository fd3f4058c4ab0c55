package JalraTor;

import java.io.IOException;

/**
 * Packet writer that splits written data into frames, each with a 4-byte header
 * (3-byte little-endian length followed by a 1-byte type).
 */
final class ChunkedBuffer extends PacketWriter2 {
    /**
     * count is the end of written data in buf; every frame header and payload byte sits below it.
     */
    private int count = 0;
    private byte[] buf;
    private int frameWritten = 0;
    private int frameStart = 0;
    private int chunkLimit;
    private final ConnectionContext3 source;
    /**
     * 16777215 is the largest value a 3-byte length field can hold (2^24 - 1).
     */
    private static int maxChunkSize = 16777215;

    public ChunkedBuffer(int size, ConnectionContext3 source) {
        // The buffer starts with room for one chunk plus its 4-byte header; the chunk limit never
        // exceeds the 3-byte maximum.
        chunkLimit = Math.min(size, maxChunkSize);
        count = 0;
        buf = new byte[size + 4];
        this.source = source;
    }

    /**
     * Reserves a 4-byte header at count and makes it the current frame, so later writes fill that
     * frame's payload.
     */
    public void beginFrame(int type) throws IOException {

        //grow the buffer if less than one chunk of space remains
        if (buf.length - count < chunkLimit + 4) {
            // Doubling keeps count and every earlier frame at the same offsets, since only the
            // backing array changes.
            byte[] tmp = new byte[buf.length*2];
            System.arraycopy(buf, 0, tmp, 0, count);
            this.buf = tmp;
        }

        //will be updated by writeFrameLength automatically
        buf[count] = (byte)0;
        buf[count + 1] = (byte)0;
        buf[count + 2] = (byte)0;
        buf[count + 3] = (byte)(type & 0xFF);

        // frameStart must point at this header, because writeFrameLength patches bytes here after
        // the payload is written.
        this.frameStart = count;
        this.frameWritten = 0;

        count += 4;
    }

    /*
     * writes the 3-byte little-endian length into the header of the current frame
     */
    private void writeFrameLength(int length) {
        // Example: length 300 (0x00012C) is stored as 0x2C, 0x01, 0x00.
        buf[frameStart] = (byte)(0xff & (length));
        buf[frameStart + 1] = (byte)(0xff & (length >>> 8));
        buf[frameStart + 2] = (byte)(0xff & (length >>> 16));
    }

    @Override
    public void write(byte[] bos, int offset, int len) throws IOException {
        // An empty or null source writes nothing and opens no frame.
        if (len == 0 || bos == null) {
            return;
        }
        int currentPos = offset;
        int remaining = len;
        while (remaining > 0) {

            // Bytes the current frame can still accept before it reaches chunkLimit.
            int chunkRemaining = chunkLimit - this.frameWritten;

            if (remaining > chunkRemaining) {
                // The first overflow only raises the limit and reallocates, and the loop then
                // retries with the larger limit; frames are split only at the 3-byte maximum.
                if (chunkLimit != maxChunkSize) {
                    //raise the chunk limit to the maximum and retry
                    this.chunkLimit = maxChunkSize;
                    byte[] tmp = new byte[count + this.chunkLimit + 4];
                    System.arraycopy(buf, 0, tmp, 0, count);
                    this.buf = tmp;
                } else {
                    // Fills the current frame exactly to maxChunkSize, marks it full, and
                    // continues the rest in a new frame whose type comes from the source.
                    System.arraycopy(bos, currentPos, buf, count, chunkRemaining);
                    writeFrameLength(maxChunkSize);
                    remaining -= chunkRemaining;
                    currentPos += chunkRemaining;
                    count += chunkRemaining;

                    this.beginFrame(this.source.nextSequenceId());
                }
            } else {
                System.arraycopy(bos, currentPos, buf, count, remaining);
                // frameWritten accumulates across calls, so several writes can share one frame and
                // its header holds their total.
                frameWritten += remaining;
                writeFrameLength(frameWritten);
                count += remaining;
                break;
            }
        }
    }

    @Override
    public int size() throws IOException {
        return count;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        // Returns the backing array itself, which can be longer than size(); only the first size()
        // bytes are data.
        return buf;
    }


    @Override
    public void reset() throws IOException {
        // Only the length is reset; the array and the current frame fields are left as they are.
        count = 0;
    }

}
