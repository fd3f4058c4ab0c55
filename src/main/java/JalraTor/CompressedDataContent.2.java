package JalraTor;

/**
 * Reads one BER element's content and streams each inner element's bytes into the output writer.
 * It may be fed in pieces, and each call resumes where the previous one stopped.
 */
class CompressedDataContent extends ByteArrayElement {

    ByteArrayWriter output = null;
    /**
     * A value of -2 means the tag and length have not been read yet, and -1 means an indefinite
     * length that ends with an end-of-contents marker.
     */
    private long blockLength = -2;
    private long bytesRead = 0;
    int totalBytes = 0;

    public CompressedDataContent(ByteArrayWriter compressedTo) {
        this.expectedTag = 0x04;
        output = compressedTo;
        totalBytes = 0;
    }

    @Override
    public int decodeFrom(byte[] buffer, int offset) throws DriverException2 {
        if (finished) return offset;

        Asn1Parser p = new Asn1Parser(buffer, offset);
        // The header is read only once. If it is cut off, the same offset is returned so the
        // caller can retry with more data.
        if (blockLength == -2) {
            try {
                p.readTag();
                blockLength = p.readLength();
            } catch (Exception dex) {
                return offset;
            }
        }
        if (blockLength == -1) {
            while (!p.atEndOfContents()) {
                try {
                    // The start of each element is saved first, so that a partly read element is
                    // re-parsed from its beginning on the next call.
                    offset = p.position();
                    byte [] b = p.readElement();
                    totalBytes += b.length;
                    output.write(b, 0, b.length);
                } catch (Exception dex2) {
                    return offset;
                }
            }
            finished = true;
            // Skips the two bytes of the end-of-contents marker that atEndOfContents detected.
            return p.position() + 2; // +2 for zero-length
        } else {
            while (bytesRead < blockLength) {
                try {
                    offset = p.position();
                    byte [] b = p.readElement();
                    // This counts encoded bytes, header included, against blockLength. totalBytes
                    // counts only content bytes.
                    bytesRead += p.position() - offset;
                    totalBytes += b.length;
                    output.write(b, 0, b.length);
                } catch (Exception dex3) {
                    return offset;
                }
            }
        }

        finished = true;
        return p.position();
    }

    @Override
    public void encode(DerWriter p) throws DriverException2 {
        throw new DriverException2(702, "CompressedDataContent.append() is not supported.");
    }
}
