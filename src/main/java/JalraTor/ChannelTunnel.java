/*
 * Connects a buffered duplex stream to an SSH channel for a remote port forwarder. Bytes the
 * buffer yields are written to the channel. Reads run only while the channel is connected and the
 * forwarder is open and not suspended. Buffer space changes switch the channel's flow on or off.
 * Errors go to the base buffer first and then to the forwarder.
 */
package JalraTor;

class ChannelTunnel extends DuplexBuffer {

    private SshChannel2 channel = null;
    private RemotePortForwarder forwarder = null;

    public ChannelTunnel(Object syncRead, Object syncWrite, SshChannel2 channel, RemotePortForwarder forwarder) {
        super(syncRead, syncWrite);
        configure(channel, forwarder);
        setTimeout(0);
    }
    
    public void configure(SshChannel2 channel, RemotePortForwarder forwarder) {
        this.channel = channel;
        this.forwarder = forwarder;
    }
    
    public SshChannel2 getChannel() {
        return channel;
    }
    
    protected boolean isForwarderReady() {
        return forwarder != null && forwarder.isOpen() && !forwarder.isClosed();
    }

    @Override
    protected void onSpaceChanged(boolean available) {        
        if (channel != null && !channel.isDisconnected()) {
            // Calls setFlowEnabled only when the state actually differs, so repeated space
            // notifications do not resend the same flow setting.
            if (channel.isFlowEnabled() != available) {
                channel.setFlowEnabled(available);
            }
        }
    }

    @Override
    protected void processReads() {
        if (forwarder != null && forwarder.isSuspended()) {
            return;
        }
        if (channel != null && !channel.isDisconnected() && isForwarderReady()) {
            super.processReads();
        }
    }

    @Override
    protected void onBytesReady(byte[] data) {
        if (channel != null && !channel.isDisconnected()) {
            channel.write(data);
        }
    }

    @Override
    public void onError(int id, String message) {
        super.onError(id, message);
        if (id != 0 && !isStopped() && forwarder != null) {
            forwarder.onError(id, message);
        }
    }

}
