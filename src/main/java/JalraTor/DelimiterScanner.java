/*
 * Cuts an appended byte stream into chunks that end at a delimiter, handing out at most
 * maxChunkSize bytes when no delimiter falls in that window. offset marks where unread bytes
 * begin. Consumed bytes are dropped from the buffer only when the scanner must wait for more data
 * or has nothing left. The caller's one-element array reports whether a chunk ended at a
 * delimiter, and null means more input is needed.
 */
package JalraTor;

class DelimiterScanner {
    /**
     * With the default empty delimiter, nextChunk returns everything buffered at once.
     */
    public byte[] delimiter = SettingsBase.EMPTY_BYTES;
    public int maxChunkSize = 2048;
    private ByteQueue buffer = new ByteQueue();
    private int offset = 0;

    public boolean hasDelimiter() {
        return delimiter.length > 0;
    }

    public void append(byte[] data) {
        buffer.write(data);
    }

    public byte[] nextChunk(boolean[] delimiterFound) {
        delimiterFound[0] = false;
        if (buffer.length() - offset == 0) {
            if (offset > 0) {
                buffer.clear();
                offset = 0;
            }
            return null;
        }
        if (delimiter.length == 0) {
            byte[] allBytes = buffer.bytesFrom(offset);
            buffer.clear();
            offset = 0;
            return allBytes;
        }
        // Example: with 5000 bytes and no delimiter, two calls return 2048 bytes each. The third
        // call finds fewer than 2048 unread bytes, drops the first 4096 and returns null, holding
        // the last 904 until more data arrives.
        int scanOffset = offset + maxChunkSize;
        if (scanOffset > buffer.length()) {
            int delimOffset = buffer.indexOf(delimiter, offset);
            if (delimOffset < 0) {
                if (offset > 0) {
                    buffer.remove(0, offset);
                    offset = 0;
                }
                return null;
            } else {
                delimiterFound[0] = true;
                byte[] rawBytes;
                rawBytes = ByteUtil.copyRange(buffer.getBuffer(), offset, delimOffset - offset);
                // The delimiter is skipped, so it never becomes part of any chunk.
                offset = delimOffset + delimiter.length;
                return rawBytes;
            }
        } else {
            int delimOffset = buffer.indexOf(delimiter, offset, scanOffset);
            if (delimOffset < 0) {
                byte[] rawBytes;
                // A full window with no delimiter is returned with delimiterFound left false, so
                // the caller gets part of a longer record.
                rawBytes = ByteUtil.copyRange(buffer.getBuffer(), offset, maxChunkSize);
                offset += maxChunkSize;
                return rawBytes;
            } else {
                delimiterFound[0] = true;
                byte[] rawBytes;
                rawBytes = ByteUtil.copyRange(buffer.getBuffer(), offset, delimOffset - offset);
                offset = delimOffset + delimiter.length;
                return rawBytes;
            }
        }
    }
}
