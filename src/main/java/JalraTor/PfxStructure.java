package JalraTor;

/**
 * A PKCS #12 PFX: SEQUENCE (tag 48) of the version, the authenticated safe as a CMS ContentInfo and
 * the optional MAC data, which is read but not checked.
 */
class PfxStructure extends BerElement {
    DerVersion version = new DerVersion();
    CmsContentInfo authSafe = new CmsContentInfo();
    Asn1Any macData = new Asn1Any();

    public PfxStructure() {
        expectedTag = 48;
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        offset = version.decodeFrom(data, offset);
        if (!version.finished) {
            return offset;
        }
        offset = authSafe.decodeFrom(data, offset);
        if (!authSafe.finished) {
            return offset;
        }
        if (hasMore(data, offset)) {
            offset = macData.decodeFrom(data, offset);
            if (!macData.finished) {
                return offset;
            }
        }
        return skipEndOfContents(data, offset);
    }
}
