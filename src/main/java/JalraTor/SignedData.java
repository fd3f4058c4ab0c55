/*
 * Encodes and decodes a BER sequence (tag 0x30) holding a version, digest algorithms, encapsulated
 * content, optional certificates under tag 160, optional crls under tag 161, and signer infos.
 * Decoding can resume: each section keeps a finished flag, and decodeContent returns at the first
 * unfinished one, so a later call with more data continues from the returned offset. Whether each
 * optional section is present is decided once, by peeking at its tag byte. The same definite flag
 * then controls whether encodeTo writes that section.
 */
package JalraTor;

class SignedData extends BerElement {
    DerVersion version = new DerVersion();
    DigestAlgorithmSet digestAlgorithms = new DigestAlgorithmSet();
    CmsContentInfo encapContentInfo = new CmsContentInfo();
    CertificateSetElement certificates = new CertificateSetElement();
    Asn1Any crls = new Asn1Any();
    SignerInfoSet signerInfos = new SignerInfoSet();
    /**
     * Set once the presence of the tag-160 and tag-161 sections is decided, so a resumed decode
     * does not peek again at a later offset.
     */
    private boolean tag160Parsed = false;
    private boolean tag161Parsed = false;

    public SignedData() {
        this.expectedTag = 0x30;
        certificates.expectedTag = 160;
        // crls starts absent, so a freshly built object encodes no crls section until a decode
        // finds one.
        crls.setDefinite(false);
    }

    /**
     * Only encapContentInfo gets the error writer; every other section is the same as with the
     * no-argument constructor.
     */
    public SignedData(ByteArrayWriter sequenceError) {
        super();
        this.encapContentInfo = new CmsContentInfo(sequenceError);
        this.expectedTag = 0x30;
        certificates.expectedTag = 160;
        crls.setDefinite(false);
    }

    @Override
    public void encodeTo(DerWriter output) throws ProtocolException {
        DerWriter buf = new DerWriter();
        // The version written is always 1, whatever a decode read.
        version.value = 1;
        version.encodeTo(buf);
        digestAlgorithms.encodeTo(buf);
        encapContentInfo.encodeTo(buf);
        // certificates and crls are written in tag order 160 then 161, which is the
        // order decodeContent probes them.
        if (certificates.isDefinite()) {
            certificates.setExpectedTag(160);
            certificates.encodeTo(buf);
        }
        if (crls.isDefinite()) {
            crls.setExpectedTag(161);
            crls.encodeTo(buf);
        }
        signerInfos.encodeTo(buf);
        // All sections go into buf first, so wrap can enclose them together under the sequence
        // tag.
        buf.wrap(this.expectedTag);
        output.write(buf.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        if (!version.finished) {
            offset = version.decodeFrom(data, offset);
            if (!version.finished) {
                return offset;
            }
        }
        if (!digestAlgorithms.finished) {
            offset = digestAlgorithms.decodeFrom(data, offset);
            if (!digestAlgorithms.finished) {
                return offset;
            }
        }
        if (!encapContentInfo.finished) {
            offset = encapContentInfo.decodeFrom(data, offset);
            if (!encapContentInfo.finished) {
                return offset;
            }
        }
        // The presence of tag 160 is decided once, from the first byte after encapContentInfo, and
        // needs at least one byte to be available.
        if (!tag160Parsed) {
            if (offset >= data.length) {
                return offset;
            }
            parseTag160(data, offset);
        }
        // An absent certificates section is skipped, and no bytes are consumed.
        if (certificates.isDefinite() && !certificates.finished) {
            offset = certificates.decodeFrom(data, offset);
            if (!certificates.finished) {
                return offset;
            }
        }
        if (!tag161Parsed) {
            if (offset >= data.length) {
                return offset;
            }
            parseTag161(data, offset);
        }
        if (crls.isDefinite() && !crls.finished) {
            offset = crls.decodeFrom(data, offset);
            if (!crls.finished) {
                return offset;
            }
        }
        if (!signerInfos.finished) {
            offset = signerInfos.decodeFrom(data, offset);
            if (!signerInfos.finished) {
                return offset;
            }
        }
        // Reached only once signerInfos has finished.
        return skipEndOfContents(data, offset);
    }

    private void parseTag160(byte[] data, int offset) {
        if (readByte(data, offset) == 160) {
            certificates.setDefinite(true);
        } else {
            certificates.setDefinite(false);
        }
        tag160Parsed = true;
    }

    /**
     * Example: if the byte after encapContentInfo is 161, parseTag160 marks certificates absent.
     * This method then reads the same offset and marks crls present.
     */
    private void parseTag161(byte[] data, int offset) {
        if (readByte(data, offset) == 161) {
            crls.setDefinite(true);
        } else {
            crls.setDefinite(false);
        }
        tag161Parsed = true;
    }
}
