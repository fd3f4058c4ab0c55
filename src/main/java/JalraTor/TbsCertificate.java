/*
 * Encodes and decodes a certificate's to-be-signed sequence: an optional version under tag 160,
 * six fixed sections in order, then the optional tagged sections. Decoding returns early at the
 * first fixed section that is not finished. An optional section is decoded only after a peek at
 * its tag byte marks it present, and each peek happens once per object. encodeTo writes an
 * optional section only when its definite flag is set, so a decoded object writes back the
 * optional sections it found.
 */
package JalraTor;

/**
 * Holds a 0x30 sequence of fixed sections and, inside it after them, optional context tags 161 to
 * 163, each flagged present only when its tag byte is seen.
 */
class TbsCertificate extends BerElement {
    ContextTaggedElement version = new ContextTaggedElement(160);
    Asn1Any serialNumber = new Asn1Any();
    AlgorithmIdentifier signature = new AlgorithmIdentifier();
    X500Name issuer = new X500Name();
    Asn1Any validity = new Asn1Any();
    X500Name subject = new X500Name();
    Asn1Any subjectPublicKeyInfo = new Asn1Any();
    Asn1Any issuerUniqueId = new Asn1Any();
    Asn1Any subjectUniqueId = new Asn1Any();
    Asn1Any extensions = new Asn1Any();
    /**
     * Record that the peek for tag 161, 162 or 163 has been made, so a later call does not peek
     * again at a different offset.
     */
    private boolean tag161Parsed = false;
    private boolean tag162Parsed = false;
    private boolean tag163Parsed = false;

    public TbsCertificate() {
        this.expectedTag = 0x30;
        issuerUniqueId.setExpectedTag(161);
        subjectUniqueId.setExpectedTag(162);
        extensions.setExpectedTag(163);
        issuerUniqueId.setDefinite(false);
        subjectUniqueId.setDefinite(false);
        extensions.setDefinite(false);
        version.nextBlock = new DerVersion();
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        DerWriter buf = new DerWriter();
        // version is written only when marked definite, and decodeContent clears that mark when
        // the content does not start with a 160 byte.
        if (version.isDefinite()) {
            version.encodeTo(buf);
        }
        serialNumber.encodeTo(buf);
        signature.encodeTo(buf);
        issuer.encodeTo(buf);
        validity.encodeTo(buf);
        subject.encodeTo(buf);
        subjectPublicKeyInfo.encodeTo(buf);
        if (issuerUniqueId.isDefinite()) {
            issuerUniqueId.setExpectedTag(161);
            issuerUniqueId.encodeTo(buf);
        }
        if (subjectUniqueId.isDefinite()) {
            subjectUniqueId.setExpectedTag(162);
            subjectUniqueId.encodeTo(buf);
        }
        if (extensions.isDefinite()) {
            extensions.setExpectedTag(163);
            extensions.encodeTo(buf);
        }
        // The wrapping covers sections 161 to 163 too, where decodeContent reads them.
        buf.wrap(this.expectedTag);
        writer.write(buf.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        // With no bytes available, nothing is read and the offset is returned unchanged.
        if (offset >= data.length) {
            return offset;
        }
        // This check runs on every call. A leading 160 byte decodes version; otherwise an
        // unfinished version is marked absent and decoding moves straight to serialNumber.
        if (readByte(data, offset) == 160) {
            offset = version.decodeFrom(data, offset);
        } else if (!version.finished) {
            version.setDefinite(false);
        }
        offset = serialNumber.decodeFrom(data, offset);
        if (!serialNumber.finished) {
            return offset;
        }
        offset = signature.decodeFrom(data, offset);
        if (!signature.finished) {
            return offset;
        }
        offset = issuer.decodeFrom(data, offset);
        if (!issuer.finished) {
            return offset;
        }
        offset = validity.decodeFrom(data, offset);
        if (!validity.finished) {
            return offset;
        }
        offset = subject.decodeFrom(data, offset);
        if (!subject.finished) {
            return offset;
        }
        offset = subjectPublicKeyInfo.decodeFrom(data, offset);
        if (!subjectPublicKeyInfo.finished) {
            return offset;
        }
        if (!tag161Parsed) {
            if (offset >= data.length) return offset;
            parseTag161(data, offset);
        }
        // Present sections are decoded in place, and absent ones consume no bytes.
        if (issuerUniqueId.isDefinite()) {
            offset = issuerUniqueId.decodeFrom(data, offset);
        }
        if (!tag162Parsed) {
            if (offset >= data.length) return offset;
            parseTag162(data, offset);
        }
        if (subjectUniqueId.isDefinite()) {
            offset = subjectUniqueId.decodeFrom(data, offset);
        }
        // Example: if the byte after subjectPublicKeyInfo is 163, the peeks for 161 and 162 leave
        // those sections absent at the same offset, and this peek marks extensions present.
        if (!tag163Parsed) {
            if (offset >= data.length) return offset;
            parseTag163(data, offset);
        }
        if (extensions.isDefinite()) {
            offset = extensions.decodeFrom(data, offset);
        }
        return skipEndOfContents(data, offset);
    }

    /**
     * Only ever marks the section present; absent is the constructor's default, and nothing here
     * clears it.
     */
    private void parseTag161(byte[] data, int offset) {
        if (readByte(data, offset) == 161) {
            issuerUniqueId.setDefinite(true);
        }
        tag161Parsed = true;
    }

    private void parseTag162(byte[] data, int offset) {
        if (readByte(data, offset) == 162) {
            subjectUniqueId.setDefinite(true);
        }
        tag162Parsed = true;
    }

    private void parseTag163(byte[] data, int offset) {
        if (readByte(data, offset) == 163) {
            extensions.setDefinite(true);
        }
        tag163Parsed = true;
    }
}
