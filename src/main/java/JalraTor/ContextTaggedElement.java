package JalraTor;

/**
 * An explicitly tagged element: a context tag such as [0] (160) around one inner element.
 */
class ContextTaggedElement extends BerElement {

    BerElement nextBlock = null;

    public ContextTaggedElement(int tag) {
        expectedTag = tag;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        DerWriter body = new DerWriter();
        nextBlock.encodeTo(body);
        body.wrap(expectedTag);
        writer.write(body.toByteArray());
    }

    /**
     * Decodes with inner as the element inside the tag, unless an earlier call already chose one.
     */
    public int decodeWith(byte[] data, int offset, BerElement inner) throws ProtocolException {
        if (nextBlock == null) {
            nextBlock = inner;
        }
        return decodeFrom(data, offset);
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        offset = nextBlock.decodeFrom(data, offset);
        if (!nextBlock.finished) {
            return offset;
        }
        return skipEndOfContents(data, offset);
    }
}
