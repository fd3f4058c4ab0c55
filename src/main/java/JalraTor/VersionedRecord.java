package JalraTor;

class VersionedRecord extends BerElement {
    ChainedCodec header = new ChainedCodec();
    ByteArrayElement body = new ByteArrayElement();
    Asn1Integer padding = new Asn1Integer();
    private boolean headerParsed = false;

    public VersionedRecord() {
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
        int offset2 = this.header.decodeFrom(block, offset);
        if (!this.header.finished) {
            return offset2;
        }
        int offset3 = this.body.decodeFrom(block, offset2);
        if (!this.body.finished) {
            return offset3;
        }
        if (!this.headerParsed) {
            if (offset3 >= block.length) {
                return offset3;
            }
            checkVersion(block, offset3);
        }
        if (this.padding.isDefinite()) {
            offset3 = this.padding.decodeFrom(block, offset3);
        }
        return skipEndOfContents(block, offset3);
    }

    private void checkVersion(byte[] block, int offset) {
        this.padding.setDefinite(readByte(block, offset) == 2);
        this.headerParsed = true;
    }
}
