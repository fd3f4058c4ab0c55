package JalraTor;

/**
 * This is a Parser for generic ASN.1 elements.
 */
class Asn1Parser {
    private byte[] data = SettingsBase.EMPTY_BYTES;
    private int offset = 0;
    private int end = 0;
    private LinkedNode childLinks = null;
    private int[] indexes = null;
    private ByteArrayBuffer listener = null;

    /**
     * Creates a parser over the given data, starting at the given offset.
     */
    public Asn1Parser(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
        // Parsing may run to the end of the array.
        this.end = data.length;
    }

    /**
     * Check if still have some data.
     */
    private void ensureAvailable(int need) {
        // Reading past end throws error 447 instead of returning short data.
        if (remaining() < need) {
            throw new ProtocolException(447, "CAsnParser: no more ASN.1 data to read.");
        }
    }

    /**
     * Returns the number of remaining bytes.
     */
    private int remaining() {
        return end - offset;
    }

    /**
     * Just moves the offset forward.
     */
    private void skip(int n) {
        readBytes(n);
    }

    /**
     * Reads next byte and moves the currOffset.
     */
    private int readByte() {
        return readBytes(1)[0] & 0xFF;
    }

    /**
     * Reads specified number of bytes from a byte array.
     */
    private byte[] readBytes(int count) {
        ensureAvailable(count);
        byte[] subArray = ByteUtil.subArray(data, offset, count);
        offset += count;
        // Every read advances all linked child counters by the same count.
        updateLinks(count);
        if (listener != null)
            listener.update(subArray);
        return subArray;
    }

    /**
     * Reads all bytes until the byte sequence (0x00, 0x00) is reached.
     *
     * @return the accumulated data.
     */
    private byte[] readIndefinite() {
        // The content ends at the first pair of zero bytes, which is consumed but not returned. If
        // no pair is found, error 446 is thrown.
        for (int idx = offset; idx < end - 1; idx++) {
            if (data[idx] == 0 && data[idx + 1] == 0) //End of contents
            {
                byte[] result = readBytes(idx - offset);

                //Skip end of contents
                skip(2);

                return result;
            }
        }

        throw new ProtocolException(446, "CAsnParser: Can not find the 0x00, 0x00.");
    }

    private void updateLinks(int delta) {
        LinkedNode curr = childLinks;

        while (curr != null) {
            curr.value += delta;
            curr = curr.next;
        }
    }

    /**
     * Returns the current offset in the array.
     */
    public int position() {
        return offset;
    }

    /**
     * Reads the Tag of next element and moves the currOffset.
     */
    public int readTag() {
        // Just read the byte
        return readByte();
    }

    /**
     * Reads the Length of next element and moves the currOffset.
     */
    public long readLength() {
        long length = 0;
        int next = readByte();

        // Long form: the low bits give the number of length bytes.
        if ((next & 0x80) > 0) {
            int len = next & 0x7F;
            // 0x80 alone means indefinite length and is reported as -1.
            if (len == 0) {
                return -1;
            }

            // Only support for encoding up to 8 bytes
            if (len > 8) {
                throw new ProtocolException(446, "CAsnParser: Invalid encoding for the element length.");
            }

            byte[] longlenbuf = readBytes(len);

            for (int i = 0; i < len; i++) {
                length = length << 8 | (longlenbuf[i] & 0xFF);
            }
        }
        // Short form.
        else {
            length = next;
        }

        // An 8-byte length with the top bit set comes out negative and is rejected.
        if (length < 0) {
            throw new ProtocolException(446, "CAsnParser: Invalid encoding for the element length.");
        }

        return length;
    }

    /**
     * Checks to see if we are at end of contents encoding.
     */
    public boolean atEndOfContents() {
        return (remaining() >= 2
                && data[offset] == 0
                && data[offset + 1] == 0);
    }

    /**
     * Reads next element and moves the currOffset.
     */
    public byte[] readElement() {
        int tag = readByte();

        long len = readLength();

        if (len == -1) {
            // Only constructed form indefinite
            if ((tag & 0x20) != 0)
                throw new ProtocolException(446, "CAsnParser: Indefinite element contains children.");

            return readIndefinite();
        }

        // Lengths above Integer.MAX_VALUE cannot be held in a byte array and are rejected.
        if (len <= Integer.MAX_VALUE) {
            return readBytes((int) len);
        }

        // Too long for Java.
        throw new ProtocolException(446, "CAsnParser: Element is too long (>0x7FFFFFFF).");
    }
}
