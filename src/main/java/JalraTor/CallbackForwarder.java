/*
 * Relays connection and stream callbacks to a BlockStore. If the context given to the constructor
 * is a BlockStore, each override hands its arguments to one store method. If it is not, every
 * event is silently dropped. The store reference is set once at construction and is never changed
 * afterwards.
 */
package JalraTor;

public class CallbackForwarder extends QuicConnection {
    /**
     * Stays null unless the constructor's context is a BlockStore; every override tests it before
     * forwarding.
     */
    private BlockStore ch = null;

    public CallbackForwarder(Object cxt, Object c) {
        // The context and the second argument go to the superclass unchanged, with null as the
        // third argument.
        super(cxt, c, null);
        if (cxt instanceof BlockStore) {
            this.ch = (BlockStore)cxt;
        }
    }

    @Override
    public void onConnectionEvent(final int connId, final String status) {
        if (ch != null)
            ch.putString(connId, status);
    }

    @Override
    public void onConnectionClosed(final int connId, final String status) {
        if (ch != null)
            ch.putKey(connId, status);
    }

    @Override
    public void onError(final int connId, final String status) {
        if (ch != null)
            ch.putLabel(connId,status);
    }

    @Override
    public void onLogMessage(final int connId, final String address, final String message) {
        if (ch != null)
            ch.putPair(connId,address, message);
    }

    @Override
    public void onStreamOpened(final long streamId) {
        if (ch != null)
            ch.removeBlock(streamId);
    }

    @Override
    public void onStreamClosed(final long streamId) {
        if (ch != null)
            ch.getBlockSize(streamId);
    }

    @Override
    public void onStreamData(final long streamId, byte[] msg, int off, int len) {
        // The array, offset and length are passed as they are, so the store sees the same byte
        // range that the connection delivered.
        if (ch != null)
            ch.writeBlock(streamId, msg, off, len);
    }

    @Override
    public void onStreamReset(long streamId) {
        if (ch != null)
            ch.freeBlock(streamId);
    }

    @Override
    public void onHandshakeMessage(String param) {
        if (ch != null)
            ch.handleHandshakeMessage(param);
    }

    @Override
    public void onCertificateCheck(final byte[] ba, String name, String id, String addr, final boolean[] results) {
        // The results array is passed by reference, so any values the store writes into it are
        // visible to the caller after the call returns.
        if (ch != null)
            ch.verifyCertificate(ba, name, id, addr, results);
    }
}
