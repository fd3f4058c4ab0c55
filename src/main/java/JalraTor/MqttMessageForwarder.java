/*
 * Configures the socket in its constructor for the mqtt protocol with frame type 2 and compression
 * off. It then relays connection, status, error, send-readiness and certificate callbacks to the
 * owner unchanged. Incoming frames go to the owner's receiveData unless they arrive while
 * connect() is running. notifyDisconnected lets the base class react first and then tells the
 * owner.
 */
package JalraTor;

/**
 * A WebSocket client set up for the mqtt subprotocol that passes every callback on to the owning
 * MqttConnection.
 */
class MqttMessageForwarder extends WebSocketClient {

    private MqttConnection owner = null;
    private boolean inSuperCall = false;

    public MqttMessageForwarder(MqttConnection owner) {
        // owner.config is read here, so owner must be non-null even before the field is set.
        super(null, owner.config);
        this.owner = owner;

        this.reset();
    }

    @Override
    public void connect() {
        this.inSuperCall = true;
        try {
            super.connect();
        } finally {
            // The flag is cleared even if connect throws, so later frames are still forwarded.
            this.inSuperCall = false;
        }
    }

    @Override
    public void onConnected(int statusCode, String description) {
        this.owner.onConnected(statusCode, description);
    }

    @Override
    public void notifyDisconnected(int statusCode, String description) {
        super.notifyDisconnected(statusCode, description);
        this.owner.onDisconnected(statusCode, description);
    }

    @Override
    public void onError(int errorCode, String description) {
        this.owner.onError(errorCode, description);
    }

    @Override
    public void onReadyToSend() {
        this.owner.onReadyToSend();
    }

    @Override
    public void onSslStatus(String message) {
        this.owner.onSslStatus(message);
    }

    @Override
    protected void notifyFrame(int dataFormat, byte[] msg, boolean endOfMessage, boolean endOfLine) {
        // Data arriving while connect() runs is not forwarded
        if (!this.inSuperCall)
            this.owner.receiveData(msg, endOfMessage);
    }

    @Override
    public void onConnectionStatus(String event, int code, String description, String detail) {
        this.owner.onStatus(event, code, description, detail);
    }

    @Override
    public void onServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
        // The same accept array goes to the owner, so a value the owner writes there is seen by
        // the caller.
        this.owner.onServerAuthentication(certEncoded, certSubject, certIssuer, status, accept);
    }

    private void reset() {
        this.setProtocol("mqtt");
        this.setFrameType(2);
        this.setCompressionEnabled(false);
    }
}
