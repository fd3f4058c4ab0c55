/*
 * Tracks received packets for a connection, with one ReceiveBuffer per packet-number space at
 * indices 0 to 2. Incoming packets are routed by getSize(), and ack frames and acknowledgements go
 * to the buffer for the requested space. getFirstUnackedTime merges the three buffers' timeouts.
 */
package JalraTor;

class ReceiveManager
{
    private ReceiveBuffer[] buffers;
    QuicConnection connection;

    public ReceiveManager(QuicConnection connection)
    {
        buffers = new ReceiveBuffer[3];
        this.connection = null;
        this.connection = connection;
        buffers[0] = new ReceiveBuffer(this);
        buffers[1] = new ReceiveBuffer(this);
        buffers[2] = new ReceiveBuffer(this);
    }

    public void onPacketReceived(QuicPacket record)
    {
        // A negative value skips the packet. After the packet is added, the TLS session is told an
        // ack is pending, using that buffer's pendingAck state.
        if (record.getSize() >= 0)
        {
            buffers[record.getSize()].addPacket(record);
            connection.getTlsSession().markAckPending(record.getSize(), false, buffers[record.getSize()].pendingAck);
        }
    }

    public AckFrame getAckFrame(int packetNumberSpace, boolean forceAck)
    {
        return buffers[packetNumberSpace].buildAck(forceAck);
    }

    public long getFirstUnackedTime()
    {
        long initial_timeout = buffers[0].nextTimeout;
        long handshake_timeout = buffers[1].nextTimeout;
        long application_timeout = buffers[2].nextTimeout;

        // Only positive timeouts count; the smallest wins, and 0 means none. Example: timeouts of
        // 0, 1500 and 900 give 900.
        long result = Long.MAX_VALUE;

        if (initial_timeout > 0 && initial_timeout < result) result = initial_timeout;
        if (handshake_timeout > 0 && handshake_timeout < result) result = handshake_timeout;
        if (application_timeout > 0 && application_timeout < result) result = application_timeout;

        return result == Long.MAX_VALUE ? 0 : result;
    }

    public void onAckFrameAcked(int packetNumberSpace, AckFrame ack)
    {
        buffers[packetNumberSpace].acknowledge(ack.ackRanges);
    }

    public void log(String message)
    {
        connection.logDebug("[Receive Manager] " + message);
    }
}
