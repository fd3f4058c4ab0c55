package JalraTor;

/**
 * The byte channel of one client session: raw bytes from the client go to the packet reader's
 * buffer, reply bytes go out to the client through the server.
 */
final class SessionResultSink implements ResultSink {
    private final String sessionKey;
    private final ServerConnectionBase host;
    private ByteSink3 source;

    public SessionResultSink(String sessionKey, ServerConnectionBase host) {
        this.sessionKey = sessionKey;
        this.host = host;
    }

    @Override
    public void setSource(ByteSink3 source) {
        this.source = source;
    }

    @Override
    public void writeRaw(byte[] b, int off, int len) {
        source.write(b, off, len);
    }

    @Override
    public void writeBytes(byte[] b, int off, int len) {
        host.send(sessionKey, b, off, len);
    }

    @Override
    public void finish() {
        host.flushSource(sessionKey);
    }
}
