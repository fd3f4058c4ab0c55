/*
 * Declares the operations a block-backed session exposes: storing strings, keys, labels and pairs
 * by int id, handling blocks by long id, and passing on handshake messages and certificate checks.
 */
package JalraTor;

public interface BlockStore extends SessionBase {
    void putString(int id, String value);

    void putKey(int id, String value);

    void putLabel(int id, String value);

    void putPair(int id, String key, String value);

    void removeBlock(long blockId);

    void getBlockSize(long blockId);

    void writeBlock(long blockId, byte[] data, int offset, int length);

    void freeBlock(long blockId);

    void handleHandshakeMessage(String message);

    void verifyCertificate(byte[] certificate, String hostName, String authority, String uniqueId, boolean[] results);
}
