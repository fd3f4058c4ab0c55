package JalraTor;

/**
 * The decoder can resume: each section that is already decoded is skipped, so the same buffer can
 * be fed again as more bytes arrive.
 */
class SignedData extends BerElement {
    DerVersion versionSection = new DerVersion();
    DigestAlgorithmSet capabilitySection = new DigestAlgorithmSet();
    Pkcs7Parser serverSection = new Pkcs7Parser();
    CertificateSetElement authSection = new CertificateSetElement();
    Asn1Any optionalSection161 = new Asn1Any();
    SignerInfoSet endSection = new SignerInfoSet();
    private boolean tag160Parsed = false;
    private boolean tag161Parsed = false;

    public SignedData() {
        this.expectedTag = 0x30;
        authSection.expectedTag = 160;
        optionalSection161.setDefinite(false);
    }

    /**
     * Only serverSection gets the error writer; every other section is the same as with the
     * no-argument constructor.
     */
    public SignedData(ByteArrayWriter sequenceError) {
        super();
        this.serverSection = new Pkcs7Parser(sequenceError);
        this.expectedTag = 0x30;
        authSection.expectedTag = 160;
        optionalSection161.setDefinite(false);
    }

    @Override
    public void encodeTo(DerWriter output) throws ProtocolException {
        DerWriter buf = new DerWriter();
        // The version is forced to 1 on every encode, whatever was decoded before.
        versionSection.value = 1;
        versionSection.encodeTo(buf);
        capabilitySection.encodeTo(buf);
        serverSection.encodeTo(buf);
        // authSection and optionalSection161 are written in tag order 160 then 161, which is the
        // order decodeContent probes them.
        if (authSection.isDefinite()) {
            authSection.setExpectedTag(160);
            authSection.encodeTo(buf);
        }
        if (optionalSection161.isDefinite()) {
            optionalSection161.setExpectedTag(161);
            optionalSection161.encodeTo(buf);
        }
        endSection.encodeTo(buf);
        buf.wrap(this.expectedTag);
        output.write(buf.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        if (!versionSection.finished) {
            offset = versionSection.decodeFrom(data, offset);
            if (!versionSection.finished) {
                return offset;
            }
        }
        if (!capabilitySection.finished) {
            offset = capabilitySection.decodeFrom(data, offset);
            if (!capabilitySection.finished) {
                return offset;
            }
        }
        if (!serverSection.finished) {
            offset = serverSection.decodeFrom(data, offset);
            if (!serverSection.finished) {
                return offset;
            }
        }
        // The presence of tag 160 is decided once, from the first byte after serverSection, and
        // needs at least one byte to be available.
        if (!tag160Parsed) {
            if (offset >= data.length) {
                return offset;
            }
            parseTag160(data, offset);
        }
        if (authSection.isDefinite() && !authSection.finished) {
            offset = authSection.decodeFrom(data, offset);
            if (!authSection.finished) {
                return offset;
            }
        }
        if (!tag161Parsed) {
            if (offset >= data.length) {
                return offset;
            }
            parseTag161(data, offset);
        }
        if (optionalSection161.isDefinite() && !optionalSection161.finished) {
            offset = optionalSection161.decodeFrom(data, offset);
            if (!optionalSection161.finished) {
                return offset;
            }
        }
        if (!endSection.finished) {
            offset = endSection.decodeFrom(data, offset);
            if (!endSection.finished) {
                return offset;
            }
        }
        return skipEndOfContents(data, offset);
    }

    /**
     * Both outcomes set the flag explicitly, so a probe that fails clears any earlier presence.
     */
    private void parseTag160(byte[] data, int offset) {
        if (readByte(data, offset) == 160) {
            authSection.setDefinite(true);
        } else {
            authSection.setDefinite(false);
        }
        tag160Parsed = true;
    }

    private void parseTag161(byte[] data, int offset) {
        if (readByte(data, offset) == 161) {
            optionalSection161.setDefinite(true);
        } else {
            optionalSection161.setDefinite(false);
        }
        tag161Parsed = true;
    }
}
