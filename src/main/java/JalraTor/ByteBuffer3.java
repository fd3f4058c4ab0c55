/*
 * Holds a growable byte array whose first size bytes are the content. Assignment, append, removal
 * and in-place replacement all go through ensureCapacity when they need room. The searches share
 * indexOfRange and lastIndexOfRange, and the instance versions bound them by size; replaceFrom
 * uses searchFrom to find each match. The charset field, set through setCharset, is what
 * setString, appendString and the decode methods pass to ByteCodec. A buffer built with a capacity
 * keeps that capacity as the array size that reset returns to after growth.
 */
package JalraTor;

/**
 * A growable byte buffer with search, replace and string conversion helpers. It may also be created with a fixed
 * capacity that {@link #reset()} restores.
 */
class ByteBuffer3 {
    /**
     * Internal storage.
     */
    private byte[] buffer;

    private int marker;

    /**
     * Used capacity: position of first unused byte.
     */
    private int size;

    /**
     * Charset name used for string conversions.
     */
    private String charset;

    /**
     * Fixed capacity restored on reset, or -1 if the buffer grows freely.
     */
    private int fixedCapacity;

    /**
     * Constructor for buffer that may dynamically grow if needed.
     */
    ByteBuffer3() {
        // Dynamic buffers start with 256 bytes of storage and a fixedCapacity of -1, so reset only
        // clears their size.
        buffer = new byte[256];
        fixedCapacity = -1;
    }

    /**
     * Constructor for dynamic buffer with given content.
     */
    ByteBuffer3(String s) {
        this(ByteCodec.toBytes(s));
    }

    /**
     * Constructor for dynamic buffer with given content.
     */
    ByteBuffer3(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /**
     * Constructor for dynamic buffer with given content.
     */
    ByteBuffer3(byte[] bytes, int offset, int length) {
        buffer = new byte[256];
        fixedCapacity = -1;
        assignRange(bytes, offset, length);
    }

    /**
     * Constructor for a buffer whose capacity is restored to the given size on reset.
     */
    ByteBuffer3(int capacity) {
        buffer = new byte[capacity];
        // Remembering the capacity lets reset drop an array that appends have grown, going back to
        // this size.
        fixedCapacity = capacity;
    }

    ByteBuffer3 setCharset(String charset) {
        this.charset = charset;
        return this;
    }

    /**
     * Clear buffer.
     */
    void reset() {
        size = 0;
        // The array is replaced only for a fixed-capacity buffer whose storage has changed length.
        // A dynamic buffer keeps its grown array, and old bytes past size stay in it but are
        // ignored.
        if (fixedCapacity != -1 && buffer.length != fixedCapacity) {
            buffer = new byte[fixedCapacity];
        }
    }

    ByteBuffer3 assignRange(byte[] bytes, int offset, int length) {
        // Content is copied into the existing array only when the array is strictly longer than
        // the new content. Otherwise the array is replaced by ByteCodec.copy of the range, so a
        // 256-byte array given 256 bytes is replaced too.
        if (buffer.length > length) {
            System.arraycopy(bytes, offset, buffer, 0, length);
        } else {
            buffer = ByteCodec.copy(bytes, offset, length);
        }
        size = length;
        return this;
    }

    ByteBuffer3 assignPrefix(byte[] bytes, int length) {
        return assignRange(bytes, 0, length);
    }

    ByteBuffer3 assign(byte[] bytes) {
        return assignPrefix(bytes, bytes.length);
    }

    ByteBuffer3 setString(String s) {
        return assign(ByteCodec.encode(s, charset));
    }

    ByteBuffer3 setOrAppend(byte[] bytes) {
        // An empty buffer takes the bytes through assign, which may replace the storage. A
        // non-empty one appends them after the current content.
        return size == 0 ? assign(bytes) : appendBytes(bytes);
    }

    ByteBuffer3 setOrAppendRange(byte[] bytes, int start, int stop) {
        // Both branches treat stop as an end index; assignRange takes a length, so it gets
        // stop - start.
        return size == 0 ? assignRange(bytes, start, stop - start) : appendRange(bytes, start, stop);
    }

    ByteBuffer3 appendBuffer(ByteBuffer3 bytes) {
        appendBytes(bytes.toByteArray());
        return this;
    }

    ByteBuffer3 appendString(String s) throws ExceptionText {
        return appendBytes(ByteCodec.encode(s, charset));
    }

    ByteBuffer3 appendBytes(byte[] bytes) {
        return appendRange(bytes, 0, bytes.length);
    }

    ByteBuffer3 appendRange(byte[] bytes, int start, int stop) {
        // A null array is ignored and leaves the buffer unchanged. ln counts from start up to, but
        // not including, stop.
        if (bytes != null) {
            int ln = stop - start;
            ensureCapacity(ln);
            System.arraycopy(bytes, start, buffer, size, ln);
            size += ln;
        }
        return this;
    }

    ByteBuffer3 appendInt(int value) {
        return appendBytes(ByteCodec.intToBytes(value));
    }

    ByteBuffer3 appendIntWidth(int value, int width) {
        return appendBytes(ByteCodec.intToBytes(value, width));
    }

    ByteBuffer3 appendLong(long value) {
        return appendBytes(ByteCodec.longToBytes(value, 8));
    }

    ByteBuffer3 appendByte(byte b) {
        ensureCapacity(1);
        // ensureCapacity(1) guarantees that index size is inside the array before the
        // post-increment.
        buffer[size++] = b;
        return this;
    }

    ByteBuffer3 removeRange(int start, int stop) {
        // Empty ranges and ranges outside 0..size are ignored. Example: with size 10,
        // removeRange(2, 5) shifts the 5 bytes at 5..9 down to index 2 and leaves size 7.
        if (0 <= start && start < stop && stop <= size) {
            System.arraycopy(buffer, stop, buffer, start, size - stop);
            size -= (stop - start);
        }
        return this;
    }

    ByteBuffer3 removeFrom(int start) {
        return removeRange(start, size);
    }

    /**
     * Replaces all occurrences of needle with given substitute.
     */
    ByteBuffer3 replaceFrom(byte[] needle, byte[] replacement, int offset) {
        // An offset outside the content, including any offset on an empty buffer, makes the call
        // do nothing. An empty needle is never found by indexOfRange, so the loop cannot spin on
        // it.
        if (0 <= offset && offset < size) // sanity check
        {
            // The next search starts just after the inserted replacement, so a replacement that
            // contains the needle is not replaced again. Example: content aXbX, needle X,
            // replacement YY. The first match at 1 gives aYYbX of size 5; the search resumes at 3,
            // finds 4 and gives aYYbYY.
            for (int pos = 0; (pos = searchFrom(needle, offset)) != -1; offset = pos + replacement.length) {
                // move rest by size difference, then copy in the substitute
                int endAfter = pos + needle.length;
                int endRepl = pos + replacement.length;
                int newSize = size + endRepl - endAfter;
                // When the replacement is shorter, the argument is negative and nothing grows. The
                // tail is moved before the replacement is copied in, so the bytes after the match
                // are not overwritten.
                ensureCapacity(newSize - size);  // will be no-op if enough trailing space
                System.arraycopy(buffer, endAfter, buffer, endRepl, size - endAfter);
                System.arraycopy(replacement, 0, buffer, pos, replacement.length);
                size = newSize;
            }
        }
        return this;
    }

    ByteBuffer3 replaceAll(byte[] needle, byte[] replacement) {
        return replaceFrom(needle, replacement, 0);
    }

    /*
          +====================================================================+
          |                      Private functions                             |
          +====================================================================+
       */

    // Grows the storage, if needed, so that the given number of further bytes fits.
    private void ensureCapacity(int space) {
        // Growth targets newSize plus a quarter of it. Example: size 250 and space 10 give newSize
        // 260 and a 325-byte array. Only the used bytes are copied across.
        int newSize = size + space;
        if (buffer.length < newSize) {
            try {
                byte[] newBuf = new byte[newSize + (newSize / 4)]; // grow the buffer size by factor 5/4
                System.arraycopy(buffer, 0, newBuf, 0, size);
                buffer = newBuf;
            } catch (OutOfMemoryError oom) {
                // An OutOfMemoryError from the allocation is turned into ExceptionText.
                throw new ExceptionText("Java heap space out of memory.");
            }
        }
    }

    /*
          +====================================================================+
          |                 Static search functions                            |
          +====================================================================+
       */

    static boolean startsWith(byte[] subject, byte[] prefix) {
        if (subject.length < prefix.length)
            return false;

        for (int i = 0; i < prefix.length; i++) {
            if (subject[i] != prefix[i])
                return false;
        }
        return true;
    }

    static boolean endsWith(byte[] subject, byte[] suffix) {
        if (subject.length < suffix.length)
            return false;

        // i counts back from the end, so i = 1 compares the last bytes of both arrays.
        for (int i = 1; i <= suffix.length; i++) {
            if (subject[subject.length - i] != suffix[suffix.length - i])
                return false;
        }
        return true;
    }

    static int indexOfFrom(byte[] haystack, byte[] needle, int start) {
        // The stop passed here is the haystack end; indexOfRange shortens it by the needle
        // length itself.
        return indexOfRange(haystack, needle, start, haystack.length);
    }

    static int indexOfRange(byte[] haystack, byte[] needle, int start, int stop) {
        // end is one past the last offset at which the whole needle still fits before stop. An
        // empty needle, or one too long to fit, gives -1.
        int end = stop - needle.length + 1;
        if (needle.length == 0 || end < 0) {
            return -1;
        }
        // Offsets are first filtered on the needle's first byte, and the do-while then checks the
        // remaining bytes.
        final byte knot = needle[0];
        for (int offset = start; offset < end; offset++) {
            if (haystack[offset] != knot) continue;
            int i = 1;
            // i starts at 1 because needle[0] already matched, and the loop returns once i reaches
            // the needle length. For needle ab in xab, offset 1 matches after one further
            // comparison.
            do {
                if (i >= needle.length) {
                    return offset;
                }
            }
            while (haystack[offset + i] == needle[i++]);
        }
        return -1;
    }

    static int indexOf(byte[] haystack, byte[] needle) {
        return indexOfRange(haystack, needle, 0, haystack.length);
    }

    /*
          +====================================================================+
          |                   Instance search functions                        |
          +====================================================================+
       */

    int searchFrom(byte[] needle, int start) {
        // Instance searches stop at size, so bytes left in the array beyond the content are never
        // matched.
        return indexOfRange(buffer, needle, start, size);
    }

    /**
     * Here stop is used as given, with no limit to size.
     */
    int searchRange(byte[] needle, int start, int stop) {
        return indexOfRange(buffer, needle, start, stop);
    }

    int search(byte[] needle) {
        return indexOfRange(buffer, needle, 0, size);
    }

    static int lastIndexOfRange(byte[] haystack, byte[] needle, int start, int stop) {
        // The scan begins at the latest offset whose match would end at start, and moves down
        // while offset is above stop. Example: lastSearch on 5 bytes with a 2-byte needle tries
        // offsets 3 down to 0.
        int offset = start - (needle.length - 1);
        if (offset < 0)
            return -1;

        final byte knot = needle[0];
        for (; offset > stop; offset--) {
            if (haystack[offset] != knot) continue;
            int i = 1;
            do {
                if (i >= needle.length) {
                    return offset;
                }
            }
            while (haystack[offset + i] == needle[i++]);
        }
        return -1;
    }

    static int lastIndexOf(byte[] haystack, byte[] needle) {
        // Passing -1 as stop lets offset 0 be checked.
        return lastIndexOfRange(haystack, needle, haystack.length - 1, -1);
    }

    int lastSearchFrom(byte[] needle, int start) {
        return lastIndexOfRange(buffer, needle, start, -1);
    }

    int lastSearch(byte[] needle) {
        return lastIndexOfRange(buffer, needle, size - 1, -1);
    }

    /*
          +====================================================================+
          |                      Accessors                                     |
          +====================================================================+
       */

    // Return byte at given index.
    byte byteAt(int index) {
        return buffer[index];
    }

    // Returns a copy of the used content.
    byte[] toByteArray() {
        // The copy has exactly size bytes, unlike the array from rawBuffer.
        byte[] content = new byte[size];
        System.arraycopy(buffer, 0, content, 0, size);
        return content;
    }

    byte[] copyRange(int start, int stop) {
        // stop is exclusive, so the result holds stop - start bytes.
        byte[] portion = new byte[stop - start];
        System.arraycopy(buffer, start, portion, 0, stop - start);
        return portion;
    }

    byte[] copyFrom(int start) {
        return copyRange(start, size);
    }

    // Returns the buffer size.
    int length() {
        return size;
    }

    // Returns the internal storage array itself, which may be longer than the used size.
    byte[] rawBuffer() {
        return buffer;
    }

    /*
          +====================================================================+
          |                      Static utilities                              |
          +====================================================================+
       */

    static boolean bytesEqual(byte[] buffer1, byte[] buffer2) {
        // Two nulls compare unequal, as does a null with anything.
        if (buffer1 == null || buffer2 == null || buffer1.length != buffer2.length) {
            return false;
        }
        for (int i = 0; i < buffer1.length; i++) {
            if (buffer1[i] != buffer2[i]) {
                return false;
            }
        }
        return true;
    }

    static boolean regionEquals(byte[] buffer1, int start1, byte[] buffer2, int start2, int ln) {
        if (buffer1 == null || buffer2 == null) {
            return false;
        }
        // Negative starts are clamped to 0. A region that would run past either array's end gives
        // false instead of an exception.
        if (start1 < 0) start1 = 0;
        if (start2 < 0) start2 = 0;
        if (buffer1.length - start1 < ln || buffer2.length - start2 < ln) {
            return false;
        }
        for (int i = 0; i < ln; i++) {
            if (buffer1[start1 + i] != buffer2[start2 + i]) {
                return false;
            }
        }
        return true;
    }

    static int indexOfAny(byte[] input, byte[][] candidates) {
        // Returns the index of the first candidate equal in both length and content. It returns -1
        // when none matches or when input is null.
        for (int i = 0; i < candidates.length; i++) {
            if (bytesEqual(input, candidates[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        // This conversion goes through ByteCodec.toText and does not use the charset field, unlike
        // decode and decodeRange.
        return ByteCodec.toText(buffer, 0, size);
    }

    public String decodeRange(int start, int stop) {
        return ByteCodec.decode(buffer, start, stop - start, charset);
    }

    public String decode() throws ExceptionText {
        return ByteCodec.decode(buffer, 0, size, charset);
    }

}
