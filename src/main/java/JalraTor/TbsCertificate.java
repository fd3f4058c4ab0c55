package JalraTor;

/**
 * Holds a 0x30 sequence of fixed sections, followed by optional context tags 161 to 163, each
 * flagged present only when its tag byte is seen.
 */
class TbsCertificate extends BerElement {
    ContextTaggedElement section160 = new ContextTaggedElement(160);
    Asn1Any generalSection = new Asn1Any();
    AlgorithmIdentifier clientSection = new AlgorithmIdentifier();
    ChunkedBytes statusSection = new ChunkedBytes();
    Asn1Any paramSection = new Asn1Any();
    ChunkedBytes extendedStatusSection = new ChunkedBytes();
    Asn1Any flagsSection = new Asn1Any();
    Asn1Any optionalSection161 = new Asn1Any();
    Asn1Any optionalSection162 = new Asn1Any();
    Asn1Any optionalSection163 = new Asn1Any();
    private boolean tag161Parsed = false;
    private boolean tag162Parsed = false;
    private boolean tag163Parsed = false;

    public TbsCertificate() {
        // 0x30 is the constructed SEQUENCE tag.
        this.expectedTag = 0x30;
        optionalSection161.setExpectedTag(161);
        optionalSection162.setExpectedTag(162);
        optionalSection163.setExpectedTag(163);
        optionalSection161.setDefinite(false);
        optionalSection162.setDefinite(false);
        optionalSection163.setDefinite(false);
        section160.nextBlock = new DerVersion();
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        // Sections are encoded in a fixed order because decodeContent reads them back in that same
        // order.
        DerWriter buf = new DerWriter();
        if (section160.isDefinite()) {
            section160.encodeTo(buf);
        }
        generalSection.encodeTo(buf);
        clientSection.encodeTo(buf);
        statusSection.encodeTo(buf);
        paramSection.encodeTo(buf);
        extendedStatusSection.encodeTo(buf);
        flagsSection.encodeTo(buf);
        // The wrapping covers only the fixed sections, so sections 161 to 163 are written after
        // the sequence, not inside it.
        buf.wrap(this.expectedTag);
        if (optionalSection161.isDefinite()) {
            optionalSection161.setExpectedTag(161);
            optionalSection161.encodeTo(buf);
        }
        if (optionalSection162.isDefinite()) {
            optionalSection162.setExpectedTag(162);
            optionalSection162.encodeTo(buf);
        }
        if (optionalSection163.isDefinite()) {
            optionalSection163.setExpectedTag(163);
            optionalSection163.encodeTo(buf);
        }
        writer.write(buf.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        // An empty remainder returns at once, leaving every section undecoded.
        if (offset >= data.length) {
            return offset;
        }
        // Tag 160 is optional; if the next byte is not 160, it is marked absent unless an earlier
        // call already decoded it.
        if (readByte(data, offset) == 160) {
            offset = section160.decodeFrom(data, offset);
        } else if (!section160.finished) {
            section160.setDefinite(false);
        }
        offset = generalSection.decodeFrom(data, offset);
        // Each check returns at the current offset when a section is not complete, so a later call
        // can resume.
        if (!generalSection.finished) {
            return offset;
        }
        offset = clientSection.decodeFrom(data, offset);
        if (!clientSection.finished) {
            return offset;
        }
        offset = statusSection.decodeFrom(data, offset);
        if (!statusSection.finished) {
            return offset;
        }
        offset = paramSection.decodeFrom(data, offset);
        if (!paramSection.finished) {
            return offset;
        }
        offset = extendedStatusSection.decodeFrom(data, offset);
        if (!extendedStatusSection.finished) {
            return offset;
        }
        offset = flagsSection.decodeFrom(data, offset);
        if (!flagsSection.finished) {
            return offset;
        }
        // Each optional tag is probed only once, and only if a byte is left; with no data left the
        // method returns and the probe runs on the next call.
        if (!tag161Parsed) {
            if (offset >= data.length) return offset;
            parseTag161(data, offset);
        }
        if (optionalSection161.isDefinite()) {
            offset = optionalSection161.decodeFrom(data, offset);
        }
        if (!tag162Parsed) {
            if (offset >= data.length) return offset;
            parseTag162(data, offset);
        }
        if (optionalSection162.isDefinite()) {
            offset = optionalSection162.decodeFrom(data, offset);
        }
        if (!tag163Parsed) {
            if (offset >= data.length) return offset;
            parseTag163(data, offset);
        }
        if (optionalSection163.isDefinite()) {
            offset = optionalSection163.decodeFrom(data, offset);
        }
        return skipEndOfContents(data, offset);
    }

    private void parseTag161(byte[] data, int offset) {
        if (readByte(data, offset) == 161) {
            optionalSection161.setDefinite(true);
        }
        tag161Parsed = true;
    }

    private void parseTag162(byte[] data, int offset) {
        if (readByte(data, offset) == 162) {
            optionalSection162.setDefinite(true);
        }
        tag162Parsed = true;
    }

    private void parseTag163(byte[] data, int offset) {
        if (readByte(data, offset) == 163) {
            optionalSection163.setDefinite(true);
        }
        tag163Parsed = true;
    }
}
