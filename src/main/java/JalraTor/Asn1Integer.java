package JalraTor;

/**
 * An INTEGER element (tag 2 unless set otherwise) whose value fits in an int.
 */
class Asn1Integer extends BerElement {

    int value = 0;

    public Asn1Integer() {
        expectedTag = 2;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        writer.write(DerWriter.intToBytes(value), expectedTag);
    }

    @Override
    protected void onDecoded() {
        value = DerWriter.bytesToInt(content);
    }
}
