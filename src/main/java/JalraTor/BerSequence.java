package JalraTor;

/**
 * Sequence of three elements, encoded and decoded in order.
 */
class BerSequence extends BerElement
{
    BodyCodec first;
    BodyCodec second;
    BodyCodec third;

    public BerSequence()
    {
        first = new BodyCodec();
        second = new BodyCodec();
        third = new BodyCodec();
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException
    {
        // Elements are encoded into a separate writer first so the outer tag and length can wrap
        // their total size.
        DerWriter wr2 = new DerWriter();
        first.write(wr2);
        second.write(wr2);
        third.write(wr2);
        wr2.wrap(expectedTag);
        writer.write(wr2.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] buf, int posn) {
        posn = first.read(buf, posn);
        // Decoding stops at the first element that did not fully decode and returns the position
        // reached, so callers can see the read was partial.
        if (!first.decoded) return posn;
        posn = second.read(buf, posn);
        if (!second.decoded) return posn;
        posn = third.read(buf, posn);
        if (!third.decoded) return posn;
        return skipEndOfContents(buf, posn);
    }
}
