package JalraTor;

class Pkcs8PrivateKeyInfo extends BerElement {
    DerVersion header = new DerVersion();
    AlgorithmIdentifier body = new AlgorithmIdentifier();
    ByteArrayElement footer = new ByteArrayElement();
    SetOfAttributes checksum = new SetOfAttributes();
    byte[] padding = null;

    /**
     * Create a new empty private key info.
     */
    public Pkcs8PrivateKeyInfo() {
        // The outer element has tag 0x30. The checksum is optional and is tagged 0xA0.
        this.expectedTag = 0x30;
        this.padding = null;
        this._paddingSeen = false;
        this.checksum.setDefinite(false);
        this.checksum.expectedTag = 0xA0;
    }

    /**
     * Encode the packet for external storage.
     */
    @Override
    public void encodeTo(DerWriter dw) throws ProtocolException {
        // Encode the content.
        DerWriter inner = new DerWriter();
        this.header.encodeTo(inner);
        this.body.encodeTo(inner);
        this.footer.encodeTo(inner);
        // The checksum is written only when decodeContent found it or it was set to definite.
        if (this.checksum.isDefinite()) {
            this.checksum.setExpectedTag(0xA0);
            this.checksum.encodeTo(inner);
        }
        if (this.padding != null) inner.write(this.padding);

        // Encode the packet.
        inner.wrap(this.expectedTag);
        dw.write(inner.toByteArray());
    }

    // BerElement

    @Override
    protected int decodeContent(byte[] source, int offset) {
        int pos = offset;
        int end = pos + this.contentLength;

        pos = this.header.decodeFrom(source, pos);
        // A part that is not finished means the input is short. The position reached is returned
        // so decoding can resume later.
        if (!this.header.finished) return pos;

        pos = this.body.decodeFrom(source, pos);
        if (!this.body.finished) return pos;

        pos = this.footer.decodeFrom(source, pos);
        if (!this.footer.finished) return pos;

        // Is the checksum present.
        if (pos == end) return this.skipEndOfContents(source, pos);
        if (!this._paddingSeen) {
            // Peeking needs at least one byte. Returning here lets a later call do the check.
            if (pos >= source.length)
                return pos;
            else
                this.checkPadding(source, pos);
        }
        if (this.checksum.isDefinite())
            pos = this.checksum.decodeFrom(source, pos);

        // Read any padding.
        if (pos < end && end <= source.length) {
            // Anything after the checksum up to the end of the content is kept as padding, so that
            // encodeTo can write it back unchanged.
            this.padding = ByteUtil.copyRange(source, pos, end - pos);
            pos = end;
        }

        return this.skipEndOfContents(source, pos);
    }


    /**
     * The next byte is inspected once. A 0xA0 tag there means a checksum follows.
     */
    private void checkPadding(byte[] source, int offset) {
        if (this.readByte(source, offset) == 0xA0)
            this.checksum.setDefinite(true);
        this._paddingSeen = true;
    }


    // Member Variables
    private boolean _paddingSeen;
}
