/*
 * Decodes and encodes an OAEP parameter sequence of three optional tagged fields: a hash
 * algorithm, a mask generation function and a source algorithm. decodeContent reads a field only
 * when its tag comes next, so absent fields keep the defaults set by the field initializers and
 * the constructor. encodeTo leaves out the first two when they hold the default OID, always writes
 * the third, and then wraps the result in the outer tag.
 */
package JalraTor;

class OaepParameters extends BerElement {
    AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier();
    Mgf1Parameters maskGenAlgorithm = new Mgf1Parameters();
    AlgorithmIdentifier pSourceAlgorithm = new AlgorithmIdentifier();

    public OaepParameters() {
        // 48 is the DER tag of a SEQUENCE.
        this.expectedTag = 48;
        this.hashAlgorithm.algorithm.value = "1.3.14.3.2.26";
    }

    protected void reset() {
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int end;
        // 160, 161 and 162 are the constructed context-specific tags [0], [1] and [2]. Each field
        // is decoded from the tagged element's content, and offset moves past that element so the
        // next peek sees the following field.
        if (peekTag(data, offset) == 160) {
            BerElement tagged = new BerElement();
            tagged.setExpectedTag(160);
            offset = tagged.decodeFrom(data, offset);
            this.hashAlgorithm = new AlgorithmIdentifier();
            this.hashAlgorithm.decode(tagged.content);
        }
        if (peekTag(data, offset) == 161) {
            BerElement tagged2 = new BerElement();
            tagged2.setExpectedTag(161);
            offset = tagged2.decodeFrom(data, offset);
            this.maskGenAlgorithm = new Mgf1Parameters();
            this.maskGenAlgorithm.decode(tagged2.content);
        }
        if (peekTag(data, offset) == 162) {
            BerElement tagged3 = new BerElement();
            tagged3.setExpectedTag(162);
            end = tagged3.decodeFrom(data, offset);
            this.pSourceAlgorithm = new AlgorithmIdentifier();
            this.pSourceAlgorithm.decode(tagged3.content);
        } else {
            // With no [2] field, the decoded length ends after the last field that was read.
            end = offset;
        }
        this.finished = true;
        return end;
    }

    @Override
    public void encodeTo(DerWriter out) throws ProtocolException {
        DerWriter sequence = new DerWriter();
        // fields equal to the SHA-1 default are omitted
        if (!this.hashAlgorithm.algorithm.value.equals("1.3.14.3.2.26")) {
            DerWriter element = new DerWriter();
            this.hashAlgorithm.encodeTo(element);
            element.wrap(160);
            sequence.write(element.toByteArray());
        }
        // The mask generation function is tested through the OID inside its params, not through
        // its own algorithm identifier.
        if (!this.maskGenAlgorithm.params.algorithm.value.equals("1.3.14.3.2.26")) {
            DerWriter element2 = new DerWriter();
            this.maskGenAlgorithm.encodeTo(element2);
            element2.wrap(161);
            sequence.write(element2.toByteArray());
        }
        // The [2] field is written even when it holds its default.
        DerWriter element3 = new DerWriter();
        this.pSourceAlgorithm.encodeTo(element3);
        element3.wrap(162);
        sequence.write(element3.toByteArray());
        sequence.wrap(this.expectedTag);
        out.write(sequence.toByteArray());
    }
}
