/*
 * DER SEQUENCE (tag 48) holding an algorithm identifier followed by a byte-array element. encodeTo
 * writes both into a temporary writer and wraps them in the sequence tag and length. decodeContent
 * reads them back in the same order.
 */
package JalraTor;

class RecordCodec extends BerElement
{
    AlgorithmIdentifier headerCodec = new AlgorithmIdentifier();

    ByteArrayElement lengthCodec = new ByteArrayElement();

    public RecordCodec()
    {
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter w) throws ProtocolException
    {
        DerWriter tag = new DerWriter();
        this.headerCodec.encodeTo(tag);
        this.lengthCodec.encodeTo(tag);
        tag.wrap(this.expectedTag);
        w.write(tag.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int index)
    {
        index = this.headerCodec.decodeFrom(data, index);
        index = this.lengthCodec.decodeFrom(data, index);
        return skipEndOfContents(data, index);
    }
}
