package JalraTor;

/**
 * Three parts encoded in order inside one tag-48 container. Decoding stops at the first part that
 * fails to decode and returns its end offset.
 */
class CompressedData extends BerElement {
    DerVersion firstSegment = new DerVersion();
    DerSequenceSubtype secondSegment = new DerSequenceSubtype();
    CmsContentInfo thirdSegment = new CmsContentInfo();

    public CompressedData() {
        this.expectedTag = 48;
    }

    public CompressedData(ByteArrayWriter writer) {
        this.expectedTag = 48;
        this.thirdSegment = new CmsContentInfo(writer);
    }

    @Override
    public void encodeTo(DerWriter out) throws ProtocolException {
        DerWriter body = new DerWriter();
        this.firstSegment.encodeTo(body);
        this.secondSegment.encodeTo(body);
        this.thirdSegment.encodeTo(body);
        body.wrap(this.expectedTag);
        out.write(body.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] bytes, int offset) {
        int firstEnd = this.firstSegment.decodeFrom(bytes, offset);
        if (!this.firstSegment.finished) {
            return firstEnd;
        }
        int secondEnd = this.secondSegment.decodeFrom(bytes, firstEnd);
        if (!this.secondSegment.finished) {
            return secondEnd;
        }
        int thirdEnd = this.thirdSegment.decodeFrom(bytes, secondEnd);
        if (!this.thirdSegment.finished) {
            return thirdEnd;
        }
        // Only after all three parts decode are end-of-contents bytes skipped.
        return this.skipEndOfContents(bytes, thirdEnd);
    }

    protected int finishDecode(byte[] bytes, int offset) {
        return this.skipEndOfContents(bytes, offset);
    }
}
