package JalraTor;

/**
 * ASN.1 SEQUENCE of ContentInfo elements.
 */
class ContentInfoList extends AbstractSequence {

    public ContentInfoList() {
        // 48 is the universal SEQUENCE tag with the constructed bit set.
        expectedTag = 48;
    }

    /**
     * Writes this element to a stream.
     */
    @Override
    public void encodeTo(DerWriter out) throws ProtocolException {
        DerWriter bos = new DerWriter();
        for (int i = 0; i < children.size(); i++) {
            // Every item must be a CmsContentInfo; any other type aborts encoding with error 222.
            if (!(children.get(i) instanceof CmsContentInfo))
                throw new ProtocolException(222,
                        "Type validation error in ContentInfos.");

            ((CmsContentInfo) children.get(i)).encodeTo(bos);
        }

        // The tag is written after the items have been encoded into bos.
        bos.wrap(expectedTag);
        out.write(bos.toByteArray());
    }

    @Override
    protected BerElement createElement() {
        return new CmsContentInfo();
    }
}
