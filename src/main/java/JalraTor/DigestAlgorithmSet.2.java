package JalraTor;

/**
 * A SET (tag 0x31) whose elements must all be DefaultAs4Server.
 */
class DigestAlgorithmSet extends AbstractSequence
{
    public DigestAlgorithmSet() {
        this.expectedTag = 0x31;
    }

    @Override
    public void encode(DerWriter p) throws DriverException2
    {
        // Elements are encoded into a separate writer first, so that the tag written afterwards
        // can wrap the complete content.
        DerWriter sub = new DerWriter();
        for(int i = 0; i < this.elements.size(); ++i) {
            // Any element of another type stops encoding with error 222, and nothing is written to
            // p.
            if (!(this.elements.get(i) instanceof DefaultAs4Server)) {
                    throw new DriverException2(222, "Type validation error in DigestAlgorithmIdentifiers.");
            }

            ((DefaultAs4Server)this.elements.get(i)).encode(sub);
        }

        sub.writeTag(this.expectedTag);
        p.write(sub.toByteArray());
    }

    @Override
    protected BerElement createElement() {
            return new DefaultAs4Server();
    }

}
