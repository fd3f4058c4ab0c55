package JalraTor;

class DistributionPointsSeq extends AbstractSequence {
    /**
     * Creates a new instance.
     */
    public DistributionPointsSeq() {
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

        // Every element is checked before it is written, so one element of the wrong type aborts
        // encoding with error 222 and nothing reaches w.
        for (i = 0; i < children.size(); i++) {
            if (!(children.get(i) instanceof DistributionPoint)) {
                throw new ProtocolException(222, "Type validation error in " +
                    "DistributionPoints.");
            } else {
                ((DistributionPoint) children.get(i)).encodeTo(wChild);
            }
        }

        // The children are collected in a separate writer so that their total length is known
        // before the tag and length header are wrapped around them.
        wChild.wrap(expectedTag);
        w.write(wChild.toByteArray());
    }

    /**
     * Returns a new element of the internal element type.
     * @return A new element of the internal element type.
     */
    @Override
    protected BerElement createElement() {
        return new DistributionPoint();
    }
}
