/*
 * HTTP/3 HEADERS frame (type 1) whose payload is the encoded field section; getBuffer hands back
 * the payload array itself, and toString shows its length and hex bytes.
 */
package JalraTor;

class Http3Headers extends Http3Frame2
{
    public Http3Headers()
    {
        super();
        frameType = 1;
    }

    public byte[] getBuffer()
    {
        return payload;
    }

    public void setBuffer(byte[] value)
    {
        super.setPayload(value);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("[Http3.Headers] Length(" + payload.length + "), EncodedFieldSection(" + ByteUtil.toHexString(payload) + ")");
        return builder.toString();
    }
}
