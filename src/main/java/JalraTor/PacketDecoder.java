/*
 * Decodes an element's content through an Asn1Any decoder and keeps the decoded bytes, which
 * getBuffer returns, or null before decodeContent has run.
 */
package JalraTor;

class PacketDecoder extends BerElement
{
    Asn1Any decoder = new Asn1Any();
    private byte[] buffer = null;

    public PacketDecoder()
    {
        this.expectedTag = 4;
    }

    @Override
    protected int decodeContent(byte[] dataBuf, int pos)
    {
        int length = this.decoder.decodeFrom(dataBuf, pos);
        int newPos = skipEndOfContents(dataBuf, length);

        this.buffer = this.decoder.getBytes(dataBuf);
        return newPos;
    }

    public byte[] getBuffer()
    {
        return this.buffer;
    }
}
