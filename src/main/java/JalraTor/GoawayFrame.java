/*
 * Models the HTTP/3 GOAWAY frame, type 7, whose payload is a single variable-length integer
 * holding a push or stream ID. encodePayload writes that integer into the payload. decodePayload
 * reads it back into pushId. toString reports the payload length and the ID.
 */
package JalraTor;

class GoawayFrame extends Http3Frame2
{

    // Push ID or stream ID carried by the frame
    private long pushId = -1;

    public GoawayFrame()
    {
        frameType = 7L;
    }

    @Override
    protected void encodePayload()
    {
        VarIntBuffer writer = new VarIntBuffer();

        writer.writeVarInt(pushId);
        super.setPayload(writer.toByteArray());
    }

    @Override
    protected void decodePayload()
    {
        VarIntBuffer reader = new VarIntBuffer(super.payload);
        pushId = reader.readVarInt();
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append("[Http3.Goaway] Length(" + super.payload.length + "), " + "PushId/StreamId(" + pushId + ")");

        return str.toString();
    }

}
