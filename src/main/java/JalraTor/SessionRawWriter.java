package JalraTor;

/**
 * Writes a session's reply packets to its client through the session's byte channel.
 */
final class SessionRawWriter extends RawWriter {
    private final String sessionKey;
    private final ServerConnectionBase host;
    private final ResultSink channel;

    public SessionRawWriter(String sessionKey, ServerConnectionBase host, ResultSink channel) {
        this.sessionKey = sessionKey;
        this.host = host;
        this.channel = channel;
    }

    @Override
    public void writeBytes(byte[] buffer, int offset, int length) throws RuntimeException {
        if (!host.isAllowedSession(sessionKey)) {
            return;
        }
        channel.writeBytes(buffer, offset, length);
    }
}
