package JalraTor;

// BER SET OF attribute values.
class SetOfAttributes extends AbstractSequence {
    /**
     * The raw tag and length octets of the first decoded header, kept for later use.
     */
    byte[] headerBytes = null;

    public SetOfAttributes() {
        this.expectedTag = 0x31;   // 49
    }

    @Override
    public int decodeFrom(byte[] data, int offset) throws ProtocolException {
        int params = super.decodeFrom(data, offset);
        if (this.headerComplete && this.headerBytes == null) {
            int lenByte = data[offset + 1] & 0xff;
            // Long form: the low 7 bits give the count of length octets. For 0x82 the header is
            // 2+2=4 bytes.
            if ((lenByte & 0x80) > 0) {
                // long form: tag, length byte and N length octets
                int n = 2 + (lenByte & ~0x80);
                this.headerBytes = new byte[n];
                for (int i = 0; i < this.headerBytes.length; i++) {
                    this.headerBytes[i] = data[offset + i];
                }
            } else {
                this.headerBytes = new byte[]{ data[offset], data[offset + 1] };
            }
        }
        return params;
    }

    /**
     * Every element must be a CmsAttribute. The elements are encoded into a buffer, which is
     * then wrapped with tag 0x31 and written out.
     */
    @Override
    public void encodeTo(DerWriter out) throws ProtocolException {
        DerWriter inner = new DerWriter();
        for (int i = 0; i < this.children.size(); i++) {
            if (!(this.children.get(i) instanceof CmsAttribute)) {
                throw new ProtocolException(222, "Type validation error in SetOfAttributeValues.");
            }
            ((CmsAttribute) this.children.get(i)).encodeTo(inner);
        }
        inner.wrap(this.expectedTag);
        out.write(inner.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        // Keeps a copy of the raw content bytes before the base class parses the elements.
        this.content = ByteUtil.copyRange(data, offset, this.contentLength);
        return super.decodeContent(data, offset);
    }

    @Override
    protected BerElement createElement() {
        return new CmsAttribute();
    }
}
