package JalraTor;

/**
 * A CMS ContentInfo: SEQUENCE (tag 48) of the content type's object identifier and the content
 * under [0]. When decoding, the content type chooses the element the content is read into; data
 * content goes to the output writer when one is given.
 */
class CmsContentInfo extends BerElement {

    Asn1Object contentType = new Asn1Object();

    ContextTaggedElement content = new ContextTaggedElement(160);

    private ByteArrayWriter output = null;

    public CmsContentInfo() {
        expectedTag = 48;
    }

    public CmsContentInfo(ByteArrayWriter output) {
        this();
        this.output = output;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        DerWriter body = new DerWriter();
        contentType.encodeTo(body);
        if (content.isDefinite()) {
            content.encodeTo(body);
        }
        body.wrap(expectedTag);
        writer.write(body.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        offset = contentType.decodeFrom(data, offset);
        if (!contentType.finished) {
            return offset;
        }
        if (!content.headerComplete && !hasMore(data, offset)) {
            content.setDefinite(false);
            return skipEndOfContents(data, offset);
        }
        if (content.nextBlock == null) {
            content.nextBlock = createContent();
        }
        offset = content.decodeFrom(data, offset);
        if (!content.finished) {
            return offset;
        }
        return skipEndOfContents(data, offset);
    }

    // The element for the content, by its type: data, signed data, encrypted data or compressed
    // data; any other type is kept as read.
    private BerElement createContent() {
        switch (contentType.value) {
            case "1.2.840.113549.1.7.1":
                return output != null ? new ConstructedOctetStream(output) : new ConstructedOctetStream();
            case "1.2.840.113549.1.7.2":
                return output != null ? new SignedData(output) : new SignedData();
            case "1.2.840.113549.1.7.6":
                return new CmsEncryptedData();
            case "1.2.840.113549.1.9.16.1.9":
                return output != null ? new CompressedData(output) : new CompressedData();
            default:
                return new Asn1Any();
        }
    }
}
