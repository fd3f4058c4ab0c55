package JalraTor;

class OtherPrimeInfos extends AbstractSequence {
    public OtherPrimeInfos() {
        // 0x30: DER SEQUENCE tag
        this.tag = 48;
    }

    @Override
    public void encodeTo(DerWriter derWriter) throws ProtocolException {
        DerWriter derWriter2 = new DerWriter();
        for (int i = 0; i < this.items.size(); i++) {
            if (!(this.items.get(i) instanceof OtherPrimeInfo)) {
                throw new ProtocolException(222, "Type validation error in OtherPrimeInfos.");
            }
            ((ChainedDecoder2) this.items.get(i)).encodeTo(derWriter2);
        }
        derWriter2.wrap(this.tag);
        derWriter.write(derWriter2.toByteArray());
    }

    @Override
    protected BerElement createElement() {
        return new OtherPrimeInfo();
    }
}
