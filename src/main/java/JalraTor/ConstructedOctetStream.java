package JalraTor;

/**
 * This class is used to implement the constructed octetstrings.
 */
class ConstructedOctetStream extends BerElement {
    ByteArrayWriter stream = null;
    int bytesSent = 0;

    /**
     * Create a new ConstructedOctetStream object.
     */
    public ConstructedOctetStream() {
        // 4 is the OCTET STRING tag.
        expectedTag = 4;
    }

    public ConstructedOctetStream(ByteArrayWriter inputStream) {
        expectedTag = 4;
        this.stream = inputStream;
        bytesSent = 0;
    }

    /**
     * Encodes this element into a DER or BER stream. Overrides the
     * super encodeTo method.
     *
     * @param ostr - The output stream.
     * @throws ProtocolException if there is a format/encoding error.
     */
    @Override
    public void encodeTo(DerWriter ostr) throws ProtocolException {
        // An empty value is written as the constructed tag (0x20 | 4) with length 0, without the
        // default content encoding.
        if (content.length == 0) {
            DerWriter ostr2 = new DerWriter();

            int cntTag = 0x20 | expectedTag;
            ostr2.write(new byte[0], cntTag);

            ostr.write(ostr2.toByteArray());
        } else
            super.encodeTo(ostr);
    }

    /**
     * Decodes the contents of this object. Overrides the super method
     * of the BerElement.
     *
     * @param buf    - The input stream.
     * @param offset - The start offset.
     * @return the start location of the next record.
     */
    @Override
    protected int decodeContent(byte[] buf, int offset) {
        int currOffset, endOffset;

        // In indefinite-length form, chunks are read one header at a time until the end marker
        // sets finished.
        if (indefinite) {
            while (!finished) {
                headerComplete = false;
                currOffset = decodeHeader(buf, offset);
                // decodeHeader may reset indefinite for the inner chunk, so the outer indefinite
                // state is restored here.
                indefinite = true;
                if (finished) break;
                // An incomplete header means the buffer ran out, so the same offset is returned
                // and decoding resumes there with more data.
                if (!headerComplete) {
                    headerComplete = true;
                    return offset;
                }

                if (finished) break;

                // A chunk is only consumed when it has a valid tag and lies wholly inside the
                // buffer; otherwise decoding stops at the chunk start.
                if ((!(actualTag <= 0)
                        && (!((contentLength + currOffset) >= buf.length)))) {
                    // With a target stream the bytes are forwarded; without one they are appended
                    // to content by growing the array.
                    if (stream != null) {
                        stream.write(buf, currOffset, contentLength);
                    } else {
                        byte[] tmp = ByteUtil.copyOf(content);
                        content = new byte[contentLength + tmp.length];
                        System.arraycopy(tmp, 0, content, 0, tmp.length);
                        System.arraycopy(buf, currOffset, content, tmp.length,
                                contentLength);
                    }
                } else
                    return offset;
                offset = currOffset + contentLength;
            }
        } else if (headerComplete
                && (offset + contentLength <= buf.length)) {
            // In definite-length constructed form, inner chunks are concatenated up to endOffset.
            if ((actualTag & 0x20) == 32) {
                endOffset = offset + contentLength;
                while ((!finished) && (offset < endOffset)) {
                    headerComplete = false;
                    currOffset = decodeHeader(buf, offset);
                    offset = currOffset;
                    if (finished) break;
                    if (offset > endOffset) break;
                    if (!headerComplete) {
                        headerComplete = true;
                        break;
                    }
                    if (actualTag <= 0) break;
                    if (currOffset + contentLength <= buf.length) {
                        if (stream != null) {
                            stream.write(buf, offset, contentLength);
                        } else {
                            byte[] tmp = ByteUtil.copyOf(content);
                            content = new byte[contentLength + tmp.length];

                            System.arraycopy(tmp, 0, content, 0, tmp.length);
                            System.arraycopy(buf, offset, content, tmp.length,
                                    contentLength);
                        }
                    } else
                        break;
                    offset = currOffset + contentLength;
                }
                finished = true;
                // The returned position is the end of the outer value, whatever the inner loop
                // reached.
                return endOffset;
            } else {
                if (stream != null) {
                    stream.write(buf, offset, contentLength);
                } else {
                    content = ByteUtil.subArray(buf, offset, contentLength);
                }
                offset += contentLength;
            }
        } else {
            // In definite-length primitive form with a stream, partial buffers are streamed as
            // they arrive. bytesSent counts progress, and the method returns early until
            // contentLength bytes have been sent.
            if (headerComplete && stream != null) {
                if ((actualTag & 0x20) == 32) return offset;

                int left = Math.min(contentLength - bytesSent, buf.length - offset);
                stream.write(buf, offset, left);
                offset += left;
                bytesSent += left;
                if (bytesSent < contentLength) return offset;
            } else
                return offset;
        }

        //Skip the End Of Contents, if there.
        return skipEndOfContents(buf, offset);
    }
}
