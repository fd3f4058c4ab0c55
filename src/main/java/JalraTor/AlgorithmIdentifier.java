package JalraTor;

/**
 * SEQUENCE (tag 48) of an algorithm's object identifier and its optional parameters, which are
 * kept as they were read.
 */
class AlgorithmIdentifier extends BerElement {

    Asn1Object algorithm = new Asn1Object();

    BerElement parameters = null;

    public AlgorithmIdentifier() {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        DerWriter body = new DerWriter();
        algorithm.encodeTo(body);
        if (parameters != null) {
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
        if (parameters == null && hasMore(data, offset)) {
            parameters = new BerElement();
            parameters.setValidateTag(false);
        }
        if (parameters != null) {
            offset = parameters.decodeFrom(data, offset);
            if (!parameters.finished) {
                return offset;
            }
            parameters.adoptActualTag();
        }
        return skipEndOfContents(data, offset);
    }
}
