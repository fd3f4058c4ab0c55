package JalraTor;

class PacketDecoder extends BerElement
{
    ContentReader decoder = new ContentReader();
    private byte[] buffer = null;

    public PacketDecoder()
    {
        // Tag 4 is the BER/ASN.1 OCTET STRING tag.
        this.expectedTag = 4;
    }

    @Override
    protected int decodeContent(byte[] dataBuf, int pos)
    {
        int length = this.decoder.readLength(dataBuf, pos);
        // The content length is passed where a position is expected.
        int newPos = skipEndOfContents(dataBuf, length);

        this.buffer = this.decoder.readBytes(dataBuf);
        return newPos;
    }

    public byte[] getBuffer()
    {
        return this.buffer;
    }
}
