package JalraTor;

class MacDataStructure extends BerElement {
    DigestInfoStructure mac = new DigestInfoStructure();
    ByteArrayElement macSalt = new ByteArrayElement();
    Asn1Integer iterations = new Asn1Integer();
    private boolean headerParsed = false;

    public MacDataStructure() {
        this.expectedTag = 48;
    }

    @Override // JalraTor.BerElement
    public void encodeTo(DerWriter writer) throws ProtocolException {
        DerWriter local = new DerWriter();
        this.mac.encodeTo(local);
        this.macSalt.encodeTo(local);
        if (this.iterations.isDefinite()) {
            this.iterations.encodeTo(local);
        }
        local.wrap(this.expectedTag);
        writer.write(local.toByteArray());
    }

    @Override // JalraTor.BerElement
    protected int decodeContent(byte[] block, int offset) {
        int afterHeader = this.mac.decodeFrom(block, offset);
        if (!this.mac.finished) {
            return afterHeader;
        }
        int afterBody = this.macSalt.decodeFrom(block, afterHeader);
        if (!this.macSalt.finished) {
            return afterBody;
        }
        if (!this.headerParsed) {
            if (afterBody >= block.length) {
                return afterBody;
            }
            checkVersion(block, afterBody);
        }
        if (this.iterations.isDefinite()) {
            afterBody = this.iterations.decodeFrom(block, afterBody);
        }
        return skipEndOfContents(block, afterBody);
    }

    private void checkVersion(byte[] block, int offset) {
        this.iterations.setDefinite(readByte(block, offset) == 2);
        this.headerParsed = true;
    }
}
