/*
 * Reads and writes an ASN.1 SEQUENCE of three parts in fixed order: a version, a certificate
 * structure and an arbitrary element. Decoding reads each part in turn from the shared position
 * and stops at the first part that is not finished, returning where it got to.
 */
package JalraTor;

class CompositeRecord2 extends BerElement {
    DerVersion firstPart = new DerVersion();

    X509CertificateStructure secondPart = new X509CertificateStructure();

    Asn1Any thirdPart = new Asn1Any();

    public CompositeRecord2() {
        super();
        // 48 is 0x30, the constructed SEQUENCE tag.
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        DerWriter precomputed = new DerWriter();
        firstPart.encodeTo(precomputed);
        secondPart.encodeTo(precomputed);
        thirdPart.encodeTo(precomputed);
        // Wrapping comes after all three parts, so the header's length covers their whole
        // encoding.
        precomputed.wrap(expectedTag);
        writer.write(precomputed.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] berData, int position) {
        // decode the first part of the element sequence
        position = firstPart.decodeFrom(berData, position);
        if (!firstPart.finished) {
            return position;
        }
        // decode the second part of the sequence
        position = secondPart.decodeFrom(berData, position);
        if (!secondPart.finished) {
            return position;
        }
        position = thirdPart.decodeFrom(berData, position);
        if (!thirdPart.finished) {
            return position;
        }
        return skipEndOfContents(berData, position);
    }
}
