package JalraTor;

/**
 * RSASSA-PSS parameters: a DER SEQUENCE (tag 48) of the hash algorithm [0], the mask generation
 * function [1] (MGF1 over a hash) and the salt length [2]. Fields equal to their defaults (SHA-1,
 * MGF1 with SHA-1, 20 bytes) are left out; the trailer field is always the default and never
 * written.
 */
class PssParameters extends BerElement {
    AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier();
    Mgf1Parameters maskGenAlgorithm = new Mgf1Parameters();
    int saltLength = 20;

    public PssParameters(String hashOid, String mgfHashOid, int saltLength) {
        this.expectedTag = 48;
        this.hashAlgorithm.algorithm.value = hashOid;
        this.maskGenAlgorithm.params.algorithm.value = mgfHashOid;
        this.saltLength = saltLength;
    }

    @Override
    public void encodeTo(DerWriter out) throws ProtocolException {
        DerWriter sequence = new DerWriter();
        if (!this.hashAlgorithm.algorithm.value.equals("1.3.14.3.2.26")) {
            DerWriter element = new DerWriter();
            this.hashAlgorithm.encodeTo(element);
            element.wrap(160);
            sequence.write(element.toByteArray());
        }
        if (!this.maskGenAlgorithm.params.algorithm.value.equals("1.3.14.3.2.26")) {
            DerWriter element = new DerWriter();
            this.maskGenAlgorithm.encodeTo(element);
            element.wrap(161);
            sequence.write(element.toByteArray());
        }
        if (this.saltLength != 20) {
            DerWriter element = new DerWriter();
            element.writeInteger(this.saltLength);
            element.wrap(162);
            sequence.write(element.toByteArray());
        }
        sequence.wrap(this.expectedTag);
        out.write(sequence.toByteArray());
    }
}
