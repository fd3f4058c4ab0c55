package JalraTor;

/**
 * Receives the payloads that a PacketWriter3 reads after their length header, and its errors.
 */
interface PacketListener
{
    void onPacket(byte[] data, String remoteHost, int remotePort);

    void onError(int errorCode, String errorMsg);
}
