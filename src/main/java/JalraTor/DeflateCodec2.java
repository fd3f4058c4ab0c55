/*
 * Compresses data in steps through a stream-based encoder whose output is collected in memory, and
 * adjusts the four-byte marker at the end of a compressed block. compress keeps one encoder for
 * the life of the object, so repeated calls continue the same compressed stream. trimSyncMarker
 * and appendSyncMarker are static and work on any byte array.
 */
package JalraTor;

class DeflateCodec2 {
    private static final byte[] SYNC_MARKER = {0, 0, -1, -1};
    private ByteCaptureOutputStream output = null;
    private EncodingOutputStream deflater = null;

    public DeflateCodec2() {
        this.output = new ByteCaptureOutputStream();
        this.deflater = new EncodingOutputStream(this.output);
    }

    /**
     * A false finished flushes the encoder so the bytes written so far reach the output while the
     * stream stays open. A true finished closes it, so no later call can write to it.
     */
    public byte[] compress(byte[] buffer, int offset, int length, boolean finished) {
        try {
            this.deflater.write(buffer, offset, length);
            if (finished) {
                this.deflater.close();
            } else {
                this.deflater.flush();
            }
            return this.output.toByteArray();
        } catch (Exception e) {
            // Any failure from the encoder or its output is rethrown as a ProtocolException with
            // code 0, with the cause described in the message.
            throw new ProtocolException(0, "Failed to compress the data: " + ProtocolException.describe(e));
        }
    }

    public static byte[] trimSyncMarker(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return buffer;
        }
        // A block ending in the marker loses those four bytes. Any other non-empty block gets one
        // zero byte added instead.
        if (ByteQueue.endsWith(buffer, SYNC_MARKER)) {
            return ByteUtil.subarray(buffer, 0, buffer.length - 4);
        }
        byte[] result = new byte[(buffer.length + 1)];
        System.arraycopy(buffer, 0, result, 0, buffer.length);
        result[buffer.length] = 0;
        return result;
    }

    public static byte[] appendSyncMarker(byte[] buffer) {
        // A null array, or one that already ends in the marker, is returned as it is, so calling
        // this twice adds the marker only once.
        if (buffer == null || ByteQueue.endsWith(buffer, SYNC_MARKER)) {
            return buffer;
        }
        byte[] result = new byte[(buffer.length + 4)];
        System.arraycopy(buffer, 0, result, 0, buffer.length);
        System.arraycopy(SYNC_MARKER, 0, result, buffer.length, 4);
        return result;
    }
}
