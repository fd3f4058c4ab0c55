package JalraTor;

/**
 * An OBJECT IDENTIFIER element; value holds it in dotted form, such as 1.2.840.113549.1.7.1.
 */
class Asn1Object extends BerElement {

    String value = "";

    public Asn1Object() {
        expectedTag = 6;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        writer.write(DerWriter.oidToBytes(value), expectedTag);
    }

    @Override
    protected void onDecoded() {
        value = DerWriter.oidToString(content);
    }
}
