package JalraTor;

/**
 * A SEQUENCE (tag 0x30) whose elements must all be AlgorithmIdentifier.
 */
class RdnSequence2 extends AbstractSequence
{

    public RdnSequence2()
    {
        this.expectedTag = 0x30;
    }

    @Override
    public void encode(DerWriter p) throws DriverException2
    {
        // Elements are encoded into a separate writer first, so that the tag written afterwards
        // can wrap the complete content.
        DerWriter sub = new DerWriter();
        for (int i = 0; i < elements.size(); i++) {
            // Any element of another type stops encoding with error 222, and nothing is written to
            // p.
            if (!(elements.get(i) instanceof AlgorithmIdentifier)) {
                throw new DriverException2(222, "Type validation error in RDNSequence.");
            }
            ((AlgorithmIdentifier)elements.get(i)).encode(sub);
        }
        sub.writeTag(expectedTag);
        p.write(sub.toByteArray());
    }

    @Override
    protected BerElement createElement() {
            return new AlgorithmIdentifier();
    }
}
