package JalraTor;

import java.util.Vector;

/**
 * The SignerInfo of a CMS SignedData (SEQUENCE, tag 48): version, the signer identifier, the digest
 * algorithm, the optional signed attributes, the signature algorithm and the signature. Version 3
 * names the signer by its subject key identifier, any other version by issuer and serial number.
 */
class SignerInfo extends BerElement {

    Asn1Integer version = new Asn1Integer();

    IssuerAndSerial issuerAndSerial = new IssuerAndSerial();

    ByteArrayElement subjectKeyId = new ByteArrayElement();

    AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier();

    SignedAttributes signedAttributes = new SignedAttributes();

    AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier();

    ByteArrayElement signature = new ByteArrayElement();

    public SignerInfo() {
        expectedTag = 48;
        // [0] IMPLICIT SubjectKeyIdentifier
        subjectKeyId.expectedTag = 0x80;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        DerWriter body = new DerWriter();
        version.encodeTo(body);
        if (version.value == 3) {
            subjectKeyId.encodeTo(body);
        } else {
            issuerAndSerial.encodeTo(body);
        }
        digestAlgorithm.encodeTo(body);
        if (signedAttributes.isPresent()) {
            signedAttributes.encodeTo(body);
        }
        signatureAlgorithm.encodeTo(body);
        signature.encodeTo(body);
        body.wrap(expectedTag);
        writer.write(body.toByteArray());
    }

    /**
     * SEQUENCE of the issuer's name, kept as its encoded bytes, and the serial number INTEGER.
     */
    static class IssuerAndSerial extends BerElement {

        X500Name issuer = new X500Name();

        Asn1Any serialNumber = new Asn1Any();

        IssuerAndSerial() {
            expectedTag = 48;
            serialNumber.expectedTag = 2;
        }

        @Override
        public void encodeTo(DerWriter writer) throws ProtocolException {
            DerWriter body = new DerWriter();
            issuer.encodeTo(body);
            serialNumber.encodeTo(body);
            body.wrap(expectedTag);
            writer.write(body.toByteArray());
        }
    }

    /**
     * [0] IMPLICIT SET OF Attribute, encoded in the order added. The digest that is signed covers
     * this encoding with its tag byte changed to the SET tag.
     */
    static class SignedAttributes extends OptionalElement {

        private Vector attributes = new Vector();

        SignedAttributes() {
            expectedTag = 0xA0;
        }

        public void add(BerElement attribute) {
            attributes.add(attribute);
        }

        public byte[] encode() throws ProtocolException {
            DerWriter writer = new DerWriter();
            encodeTo(writer);
            return writer.toByteArray();
        }

        @Override
        public void encodeTo(DerWriter writer) throws ProtocolException {
            DerWriter body = new DerWriter();
            for (int i = 0; i < attributes.size(); i++) {
                ((BerElement) attributes.get(i)).encodeTo(body);
            }
            body.wrap(expectedTag);
            writer.write(body.toByteArray());
        }
    }
}
