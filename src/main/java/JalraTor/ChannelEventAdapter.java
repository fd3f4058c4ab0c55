/*
 * Forwards file status events to the listener's target as items once a HadoopDfsFileSystem handler
 * is set, and reports ready only while that handler is set and not closed.
 */
package JalraTor;

class ChannelEventAdapter extends BaseListener implements EncryptionEventListener {
    private HadoopDfsFileSystem handler;
    
    public ChannelEventAdapter(final ConnectionContext4 ctx) {
        super(ctx);
    }
    
    public void setHandler(final HadoopDfsFileSystem handler) {
        this.handler = handler;
    }
    
    @Override
    protected boolean isReady() {
        return this.handler != null && !this.handler.isClosed();
    }
    
    @Override
    public void onFileStatus(final String channel, final String event, final int type, final long queueLen, final long capacity, final long timestamp, final String origHandler, final String dest, final String custom, final int status) {
        if (this.target != null) {
            // type 1 becomes the boolean flag, and queueLen is passed through the handler's
            // formatTimestamp.
            this.target.addItem(channel, type == 1, timestamp, this.handler.formatTimestamp(queueLen), "");
        }
    }
}
