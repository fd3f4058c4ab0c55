package JalraTor;

/**
 * Receives the payloads that a PacketWriter3 or a UdpConnection takes in, with the host and port
 * they came from, and their errors.
 */
interface PacketListener
{
    void onPacket(byte[] data, String remoteHost, int remotePort);

    void onError(int errorCode, String errorMsg);
}
