package JalraTor;

/**
 * A growable byte buffer that is filled at its end and drained from any range, most often its
 * start.
 */
public class ByteArrayBuffer {
    private byte[] data = new byte[256];
    private int count = 0;

    public static boolean startsWith(byte[] subject, byte[] prefix) {
        if (subject == null || prefix == null || prefix.length > subject.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (subject[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return count;
    }

    public void append(byte value) {
        ensureCapacity(1);
        data[count++] = value;
    }

    public void append(byte[] bytes) {
        append(bytes, 0, bytes.length);
    }

    public void append(byte[] bytes, int offset, int length) {
        ensureCapacity(length);
        System.arraycopy(bytes, offset, data, count, length);
        count += length;
    }

    public void appendRange(byte[] bytes, int offset, int length) {
        append(bytes, offset, length);
    }

    /**
     * Receives bytes read elsewhere, such as by a parser, and keeps them after those already held.
     */
    public void update(byte[] bytes) {
        append(bytes, 0, bytes.length);
    }

    /**
     * A copy of the bytes held, which stay in the buffer.
     */
    public byte[] getBytes() {
        return toByteArray();
    }

    public byte[] toByteArray() {
        byte[] copy = new byte[count];
        System.arraycopy(data, 0, copy, 0, count);
        return copy;
    }

    /**
     * A copy of the first count bytes, which stay in the buffer.
     */
    public byte[] take(int count) {
        int length = Math.min(count, this.count);
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        return copy;
    }

    /**
     * Removes length bytes from offset and returns them.
     */
    public byte[] take(int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        removeRange(offset, length);
        return copy;
    }

    public byte[] takeAll() {
        byte[] copy = toByteArray();
        count = 0;
        return copy;
    }

    public void consume(int offset, int length) {
        removeRange(offset, length);
    }

    /**
     * Drops length bytes from offset; a range running past the end drops everything from offset.
     */
    public void removeRange(int offset, int length) {
        int end = Math.min(count, offset + length);
        System.arraycopy(data, end, data, offset, count - end);
        count -= end - offset;
    }

    private void ensureCapacity(int extra) {
        if (count + extra > data.length) {
            byte[] grown = new byte[Math.max(data.length * 2, count + extra)];
            System.arraycopy(data, 0, grown, 0, count);
            data = grown;
        }
    }
}
