package JalraTor;

/**
 * Growable byte buffer that one packet at a time is encoded into, then reset for the next.
 */
final class BufferedByteSink extends PacketWriter2 {
    private byte[] buf;
    private int count;

    public BufferedByteSink() {
        this(256);
    }

    public BufferedByteSink(int size) {
        this.buf = new byte[Math.max(size, 16)];
        this.count = 0;
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return;
        }
        if (count + length > buf.length) {
            byte[] tmp = new byte[Math.max(buf.length * 2, count + length)];
            System.arraycopy(buf, 0, tmp, 0, count);
            buf = tmp;
        }
        System.arraycopy(data, offset, buf, count, length);
        count += length;
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public byte[] toByteArray() {
        return buf;
    }

    @Override
    public void reset() {
        count = 0;
    }
}
