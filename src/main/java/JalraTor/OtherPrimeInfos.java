/*
 * Encodes a sequence of OtherPrimeInfo children: each child writes into a scratch DerWriter, the
 * result is wrapped with expectedTag, and only then are the bytes passed to the caller's writer;
 * createElement supplies OtherPrimeInfo as the element type.
 */
package JalraTor;

class OtherPrimeInfos extends AbstractSequence {
    public OtherPrimeInfos() {
        // 0x30: DER SEQUENCE tag
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter derWriter) throws ProtocolException {
        DerWriter derWriter2 = new DerWriter();
        for (int i = 0; i < this.children.size(); i++) {
            // A child of any other type aborts the encoding before anything reaches derWriter.
            if (!(this.children.get(i) instanceof OtherPrimeInfo)) {
                throw new ProtocolException(222, "Type validation error in OtherPrimeInfos.");
            }
            ((OtherPrimeInfo) this.children.get(i)).encodeTo(derWriter2);
        }
        derWriter2.wrap(this.expectedTag);
        derWriter.write(derWriter2.toByteArray());
    }

    @Override
    protected BerElement createElement() {
        return new OtherPrimeInfo();
    }
}
