package JalraTor;

class Pkcs8PrivateKeyInfo extends BerElement {
    DerVersion version = new DerVersion();
    AlgorithmIdentifier privateKeyAlgorithm = new AlgorithmIdentifier();
    ByteArrayElement privateKey = new ByteArrayElement();
    SetOfAttributes attributes = new SetOfAttributes();
    byte[] padding = null;

    /**
     * Create a new empty private key info.
     */
    public Pkcs8PrivateKeyInfo() {
        // The outer element has tag 0x30. The attributes are optional and are tagged 0xA0.
        this.expectedTag = 0x30;
        this.padding = null;
        this._attributesChecked = false;
        this.attributes.setDefinite(false);
        this.attributes.expectedTag = 0xA0;
    }

    /**
     * Encode the packet for external storage.
     */
    @Override
    public void encodeTo(DerWriter dw) throws ProtocolException {
        // Encode the content.
        DerWriter inner = new DerWriter();
        this.version.encodeTo(inner);
        this.privateKeyAlgorithm.encodeTo(inner);
        this.privateKey.encodeTo(inner);
        // The attributes are written only when decodeContent found them or they were set to definite.
        if (this.attributes.isDefinite()) {
            this.attributes.setExpectedTag(0xA0);
            this.attributes.encodeTo(inner);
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

        pos = this.version.decodeFrom(source, pos);
        // A part that is not finished means the input is short. The position reached is returned
        // so decoding can resume later.
        if (!this.version.finished) return pos;

        pos = this.privateKeyAlgorithm.decodeFrom(source, pos);
        if (!this.privateKeyAlgorithm.finished) return pos;

        pos = this.privateKey.decodeFrom(source, pos);
        if (!this.privateKey.finished) return pos;

        // Are the attributes present.
        if (pos == end) return this.skipEndOfContents(source, pos);
        if (!this._attributesChecked) {
            // Peeking needs at least one byte. Returning here lets a later call do the check.
            if (pos >= source.length)
                return pos;
            else
                this.checkAttributes(source, pos);
        }
        if (this.attributes.isDefinite())
            pos = this.attributes.decodeFrom(source, pos);

        // Read any padding.
        if (pos < end && end <= source.length) {
            // Anything after the attributes up to the end of the content is kept as padding, so that
            // encodeTo can write it back unchanged.
            this.padding = ByteUtil.copyRange(source, pos, end - pos);
            pos = end;
        }

        return this.skipEndOfContents(source, pos);
    }


    /**
     * The next byte is inspected once. A 0xA0 tag there means attributes follow.
     */
    private void checkAttributes(byte[] source, int offset) {
        if (this.readByte(source, offset) == 0xA0)
            this.attributes.setDefinite(true);
        this._attributesChecked = true;
    }


    // Member Variables
    private boolean _attributesChecked;
}
