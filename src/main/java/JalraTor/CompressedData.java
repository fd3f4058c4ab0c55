/*
 * Models CMS compressed data as a SEQUENCE (tag 48, 0x30) of version, compression algorithm and
 * encapsulated content. encodeTo encodes the three fields into a scratch writer, wraps them in the
 * tag and writes the bytes out.
 */
package JalraTor;

class CompressedData extends BerElement {
    DerVersion version = new DerVersion();
    CompressionAlgorithmIdentifier compressionAlgorithm = new CompressionAlgorithmIdentifier();
    CmsContentInfo encapContentInfo = new CmsContentInfo();

    public CompressedData() {
        this.expectedTag = 48;
    }

    public CompressedData(ByteArrayWriter writer) {
        this.expectedTag = 48;
        this.encapContentInfo = new CmsContentInfo(writer);
    }

    @Override
    public void encodeTo(DerWriter out) throws ProtocolException {
        DerWriter body = new DerWriter();
        this.version.encodeTo(body);
        this.compressionAlgorithm.encodeTo(body);
        this.encapContentInfo.encodeTo(body);
        body.wrap(this.expectedTag);
        out.write(body.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] bytes, int offset) {
        // The fields decode in order. If one reports itself unfinished, the offset reached so far
        // is returned and later fields are not touched. Once all three finish, the offset passes
        // to skipEndOfContents.
        int firstEnd = this.version.decodeFrom(bytes, offset);
        if (!this.version.finished) {
            return firstEnd;
        }
        int secondEnd = this.compressionAlgorithm.decodeFrom(bytes, firstEnd);
        if (!this.compressionAlgorithm.finished) {
            return secondEnd;
        }
        int thirdEnd = this.encapContentInfo.decodeFrom(bytes, secondEnd);
        if (!this.encapContentInfo.finished) {
            return thirdEnd;
        }
        return this.skipEndOfContents(bytes, thirdEnd);
    }

    protected int finishDecode(byte[] bytes, int offset) {
        return this.skipEndOfContents(bytes, offset);
    }
}
