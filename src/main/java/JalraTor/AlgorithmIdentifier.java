package JalraTor;

/**
 * SEQUENCE (tag 48) of an algorithm's object identifier and its parameters. The parameters start
 * as NULL; set not definite, they are left out.
 */
class AlgorithmIdentifier extends BerElement {

    Asn1Object algorithm = new Asn1Object();

    BerElement parameters = new BerElement();

    public AlgorithmIdentifier() {
        expectedTag = 48;
        parameters.setValidateTag(false);
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        DerWriter body = new DerWriter();
        algorithm.encodeTo(body);
        if (parameters.isDefinite()) {
            parameters.encodeTo(body);
        }
        body.wrap(expectedTag);
        writer.write(body.toByteArray());
    }

    // Decodes the identifier, then the parameters when the content goes on past it.
    @Override
    protected int decodeContent(byte[] data, int offset) {
        offset = algorithm.decodeFrom(data, offset);
        if (!algorithm.finished) {
            return offset;
        }
        if (!parameters.headerComplete && !hasMore(data, offset)) {
            parameters.setDefinite(false);
            return skipEndOfContents(data, offset);
        }
        offset = parameters.decodeFrom(data, offset);
        if (!parameters.finished) {
            return offset;
        }
        if (!parameters.validateTag) {
            parameters.adoptActualTag();
        }
        return skipEndOfContents(data, offset);
    }
}
