package JalraTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growing run of bytes: appended at the end, read or removed from the front. Ranges come with
 * a length, except write, appendRange and getBytes, which take an end index. Text turns into
 * bytes in the queue's encoding, UTF-8 unless set. While disabled, the queue drops what is
 * appended to it.
 */
public class ByteQueue {

    private byte[] data;
    private int count;
    private Charset encoding = StandardCharsets.UTF_8;
    private boolean enabled = true;

    public ByteQueue() {
        this(256);
    }

    public ByteQueue(int capacity) {
        data = new byte[Math.max(capacity, 16)];
    }

    public ByteQueue(byte[] bytes) {
        this(bytes.length);
        append(bytes);
    }

    // ---- comparing byte arrays ----

    public static boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        if (a == null || b == null || aOffset < 0 || bOffset < 0
                || aOffset + length > a.length || bOffset + length > b.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean regionEquals(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        return regionMatches(a, aOffset, b, bOffset, length);
    }

    public static boolean startsWith(byte[] data, byte[] prefix) {
        return prefix != null && regionMatches(data, 0, prefix, 0, prefix.length);
    }

    /** Whether data begins with prefix: a partly read marker is still a match. */
    public static boolean hasPrefix(byte[] data, byte[] prefix) {
        return startsWith(data, prefix);
    }

    public static boolean endsWith(byte[] data, byte[] suffix) {
        return data != null && suffix != null
                && regionMatches(data, data.length - suffix.length, suffix, 0, suffix.length);
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equalBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Whether truncated holds the first bytes of full, and no more than full has. */
    public static boolean matchesTruncated(byte[] full, byte[] truncated) {
        return truncated != null && truncated.length > 0 && startsWith(full, truncated);
    }

    // ---- size and state ----

    public int size() {
        return count;
    }

    public int length() {
        return count;
    }

    public int getLength() {
        return count;
    }

    public void clear() {
        count = 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEncoding(String encoding) {
        this.encoding = Charset.forName(encoding);
    }

    // ---- appending ----

    public void append(byte[] bytes, int offset, int length) {
        if (!enabled || bytes == null || length <= 0) {
            return;
        }
        if (count + length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, count + length));
        }
        System.arraycopy(bytes, offset, data, count, length);
        count += length;
    }

    public void append(byte[] bytes) {
        if (bytes != null) {
            append(bytes, 0, bytes.length);
        }
    }

    public void append(byte b) {
        append(new byte[] { b }, 0, 1);
    }

    public void append(String text) {
        if (text != null) {
            append(text.getBytes(encoding));
        }
    }

    public void appendBytes(byte[] bytes) {
        append(bytes);
    }

    public void appendByte(byte b) {
        append(b);
    }

    public void appendText(String text) {
        append(text);
    }

    public void appendRange(byte[] bytes, int start, int end) {
        append(bytes, start, end - start);
    }

    public void add(byte b) {
        append(b);
    }

    public void add(byte[] bytes, int offset, int length) {
        append(bytes, offset, length);
    }

    public void addAll(byte[] bytes) {
        append(bytes);
    }

    public void addRange(byte[] bytes, int offset, int length) {
        append(bytes, offset, length);
    }

    public void put(byte b) {
        append(b);
    }

    public void putBytes(byte[] bytes) {
        append(bytes);
    }

    public void putRange(byte[] bytes, int offset, int length) {
        append(bytes, offset, length);
    }

    public void write(byte[] bytes) {
        append(bytes);
    }

    public void write(String text) {
        append(text);
    }

    public void write(byte[] bytes, int start, int end) {
        append(bytes, start, end - start);
    }

    public void writeByte(byte b) {
        append(b);
    }

    public void writeBytes(byte[] bytes) {
        append(bytes);
    }

    // ---- replacing the contents ----

    public void set(byte[] bytes) {
        count = 0;
        append(bytes);
    }

    public void setRange(byte[] bytes, int offset, int length) {
        count = 0;
        append(bytes, offset, length);
    }

    public void setString(String text) {
        count = 0;
        append(text);
    }

    /** Keeps the first length bytes. */
    public void truncate(int length) {
        if (length < count) {
            count = Math.max(length, 0);
        }
    }

    public void setLength(int length) {
        truncate(length);
    }

    // ---- reading ----

    /** The backing array: the queue's bytes stand at its start, up to size(). */
    public byte[] getBuffer() {
        return data;
    }

    public byte byteAt(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("Index " + index + " out of " + count + " bytes.");
        }
        return data[index];
    }

    public byte[] copyBytes(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > count) {
            throw new IndexOutOfBoundsException("Range " + offset + "+" + length + " out of " + count + " bytes.");
        }
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public byte[] copyRange(int offset, int length) {
        return copyBytes(offset, length);
    }

    public byte[] peek(int offset, int length) {
        return copyBytes(offset, length);
    }

    public byte[] slice(int offset, int length) {
        return copyBytes(offset, length);
    }

    public byte[] prefix(int length) {
        return copyBytes(0, length);
    }

    public byte[] getBytes(int start, int end) {
        return copyBytes(start, end - start);
    }

    public byte[] bytesFrom(int offset) {
        return copyBytes(offset, count - offset);
    }

    public byte[] copyFrom(int offset) {
        return bytesFrom(offset);
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, count);
    }

    public byte[] toByteArray(int offset, int length) {
        return copyBytes(offset, length);
    }

    public byte[] toArray() {
        return toByteArray();
    }

    public byte[] toBytes() {
        return toByteArray();
    }

    public byte[] getBytes() {
        return toByteArray();
    }

    public byte[] contents() {
        return toByteArray();
    }

    public String getString() {
        return new String(data, 0, count, encoding);
    }

    /** All the bytes, leaving the queue empty. */
    public byte[] drain() {
        byte[] result = toByteArray();
        count = 0;
        return result;
    }

    public int indexOf(byte[] pattern) {
        return indexOf(pattern, 0, count);
    }

    public int indexOf(byte[] pattern, int from) {
        return indexOf(pattern, from, count);
    }

    /** The first place at or after from where the whole pattern stands before end, or -1. */
    public int indexOf(byte[] pattern, int from, int end) {
        end = Math.min(end, count);
        for (int i = Math.max(from, 0); i + pattern.length <= end; i++) {
            if (regionMatches(data, i, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    // ---- removing from the front or a range ----

    public ByteQueue remove(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > count) {
            throw new IndexOutOfBoundsException("Range " + offset + "+" + length + " out of " + count + " bytes.");
        }
        System.arraycopy(data, offset + length, data, offset, count - offset - length);
        count -= length;
        return this;
    }

    public ByteQueue removeRange(int offset, int length) {
        return remove(offset, length);
    }

    public ByteQueue removeBytes(int offset, int length) {
        return remove(offset, length);
    }
}
