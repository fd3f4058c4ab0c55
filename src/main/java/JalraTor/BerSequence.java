/*
 * Holds three integer elements under one tag value. Encoding writes the three into a scratch
 * writer in order, wraps that output under the tag and copies the bytes out. Decoding reads them
 * in the same order and stops at the first element that is not finished.
 */
package JalraTor;

/**
 * Sequence of three elements, encoded and decoded in order.
 */
class BerSequence extends BerElement
{
    Asn1Integer first;
    Asn1Integer second;
    Asn1Integer third;

    public BerSequence()
    {
        first = new Asn1Integer();
        second = new Asn1Integer();
        third = new Asn1Integer();
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException
    {
        DerWriter wr2 = new DerWriter();
        first.encodeTo(wr2);
        second.encodeTo(wr2);
        third.encodeTo(wr2);
        wr2.wrap(expectedTag);
        writer.write(wr2.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] buf, int posn) {
        posn = first.decodeFrom(buf, posn);
        // When an element is not finished, the position reached so far is returned at once and the
        // later elements are not read.
        if (!first.finished) return posn;
        posn = second.decodeFrom(buf, posn);
        if (!second.finished) return posn;
        posn = third.decodeFrom(buf, posn);
        if (!third.finished) return posn;
        return skipEndOfContents(buf, posn);
    }
}
