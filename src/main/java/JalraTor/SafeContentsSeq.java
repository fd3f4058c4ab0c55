package JalraTor;

/**
 * A sequence of SafeBags.
 */
class SafeContentsSeq extends AbstractSequence {
    /**
     * Creates a new instance.
     */
    public SafeContentsSeq() {
        // Tag 48 is 0x30, the DER SEQUENCE tag with the constructed bit set.
        expectedTag = 48;
    }

    /**
     * Writes this element in DER format to the writer.
     * @param w the DER writer.
     * @throws ProtocolException on any error.
     */
    @Override
    public void encodeTo(DerWriter w) throws ProtocolException {
        DerWriter wChild = new DerWriter();
        int i;

        // Only SafeBag elements may be encoded; any other type throws error 222 before anything is
        // written to w.
        for (i = 0; i < children.size(); i++) {
            if (!(children.get(i) instanceof SafeBag)) {
                throw new ProtocolException(222, "Type validation error in " +
                    "SafeContents.");
            } else {
                ((SafeBag) children.get(i)).encodeTo(wChild);
            }
        }

        // The bags are encoded into a separate writer first, so their combined length is known
        // when the SEQUENCE header is added.
        wChild.wrap(expectedTag);
        w.write(wChild.toByteArray());
    }

    /**
     * Returns a new element of the internal element type.
     * @return A new element of the internal element type.
     */
    @Override
    protected BerElement createElement() {
        return new SafeBag();
    }
}
