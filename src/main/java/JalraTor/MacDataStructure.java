package JalraTor;

class MacDataStructure extends BerElement {
    DigestInfoStructure header = new DigestInfoStructure();
    ByteArrayElement body = new ByteArrayElement();
    Asn1Integer padding = new Asn1Integer();
    private boolean headerParsed = false;

    public MacDataStructure() {
        this.expectedTag = 48;
    }

    @Override // JalraTor.BerElement
    public void encodeTo(DerWriter writer) throws ProtocolException {
        DerWriter local = new DerWriter();
        this.header.encodeTo(local);
        this.body.encodeTo(local);
        if (this.padding.isDefinite()) {
            this.padding.encodeTo(local);
        }
        local.wrap(this.expectedTag);
        writer.write(local.toByteArray());
    }

    @Override // JalraTor.BerElement
    protected int decodeContent(byte[] block, int offset) {
        int afterHeader = this.header.decodeFrom(block, offset);
        if (!this.header.finished) {
            return afterHeader;
        }
        int afterBody = this.body.decodeFrom(block, afterHeader);
        if (!this.body.finished) {
            return afterBody;
        }
        if (!this.headerParsed) {
            if (afterBody >= block.length) {
                return afterBody;
            }
            checkVersion(block, afterBody);
        }
        if (this.padding.isDefinite()) {
            afterBody = this.padding.decodeFrom(block, afterBody);
        }
        return skipEndOfContents(block, afterBody);
    }

    private void checkVersion(byte[] block, int offset) {
        this.padding.setDefinite(readByte(block, offset) == 2);
        this.headerParsed = true;
    }
}
