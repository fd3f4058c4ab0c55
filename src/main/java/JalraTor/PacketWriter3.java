/*
 * Frames packets with a two-byte big-endian length prefix. writePacket resets the receive state
 * and sends one framed packet; onDataReceived reads the length header of incoming data, which may
 * span calls, forwards each following chunk to the PacketListener with the remote host and port,
 * and disconnects once the announced length has arrived. Errors go to the listener; other
 * connection events are ignored.
 */
package JalraTor;

class PacketWriter3 extends DataSink
{
    private PacketListener target;
    /**
     * Payload bytes still expected, built from the header and lowered as chunks are forwarded.
     */
    private int remaining;
    private int headerBytesRead;

    public PacketWriter3(Object dataSource, PacketListener target)
    {
        super(null, dataSource);
        this.target = target;
        this.remaining = 0;
        this.headerBytesRead = 0;
    }

    public void writePacket(byte[] payloadBytes)
    {
        this.remaining = 0;
        this.headerBytesRead = 0;
        ByteQueue queue = new ByteQueue();
        // The two length bytes cover 0 to 65535; a 300-byte payload gets 0x01 then 0x2C.
        queue.put((byte)(payloadBytes.length >> 0x08 & 0xff));
        queue.put((byte)(payloadBytes.length & 0xff));
        queue.putBytes(payloadBytes);
        sendBytes(queue.toArray());
    }

    @Override
    public void onConnected(int frameType, String k)
    {
    }

    @Override
    public void fireStatus(String value)
    {
    }

    @Override
    public void fireServerAuthentication(byte[] rawData, String host, String process, String sender, boolean[] allow)
    {
    }

    @Override
    public void onDataReceived(byte[] data, boolean isEnd)
    {
        int offset;
        // the first two bytes hold the big-endian payload length
        for (offset = 0; this.headerBytesRead < 2 && offset < data.length; ++offset)
        {
            // The first header byte is shifted left by 8 and the second by 0, so 0x01 and 0x2C
            // give 300 even when they arrive in separate calls.
            ++this.headerBytesRead;
            this.remaining |= (0xFF & data[offset]) << 8 * (2 - this.headerBytesRead);
        }
        // Nothing is forwarded until both header bytes are in and the chunk still has data; a
        // chunk made only of header bytes forwards nothing, and header bytes are cut off before
        // forwarding.
        if (this.headerBytesRead == 2 && offset < data.length)
        {
            if (offset > 0)
            {
                byte[] newData = new byte[data.length - offset];
                MapUtil.arrayCopy(data, offset, newData, 0, newData.length);
                data = newData;
            }
            this.target.onPacket(data, this.getRemoteHost(), this.getRemotePort());
            this.remaining -= data.length;
            // With length 5 and a first chunk of 00 05 plus three bytes, 2 remain; a 2-byte chunk
            // then brings it to 0 and disconnects, dropping any error from the disconnect.
            if (this.remaining <= 0)
            {
                try
                {
                    this.disconnect(false, false);
                }
                catch (ProtocolException ignored)
                {
                }
            }
        }
    }

    @Override
    public void onDisconnected(int frameType, String k)
    {
    }

    @Override
    public void onError(int errorCode, String errorMsg)
    {
        this.target.onError(errorCode, errorMsg);
    }

    @Override
    public void fireReadyToSend()
    {
    }
}
