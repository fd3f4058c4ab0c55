/*
 * Adapts DataSink events to a ResultSink2 by forwarding each callback to the matching target
 * method, for example fireReadyToSend to endTransfer.
 */
package JalraTor;

class ForwardingHandler extends DataSink {
    /**
     * Set once in the constructor and used by every callback, so a null target fails on the first
     * event.
     */
    private ResultSink2 target = null;

    public ForwardingHandler(Object tableMetadata, Object extendedParameters, ResultSink2 target) {
        super(tableMetadata, extendedParameters);
        this.target = target;
    }

    @Override
    public void onConnected(int colIndex, String value) {
        this.target.connected(colIndex, value);
    }

    @Override
    public void fireConnectionStatus(String schemaName, int signLen, String precision, String scale) {
        // The scale argument is not forwarded; the target gets only schemaName, signLen and
        // precision.
        this.target.notification(schemaName, signLen, precision);
    }

    @Override
    public void onDataReceived(byte[] buffer, boolean isNull) {
        this.target.dataIn(buffer, isNull);
    }

    @Override
    public void onDisconnected(int nValues, String strValue) {
        this.target.disconnected(nValues, strValue);
    }

    @Override
    public void onError(int nValues, String strValue) {
        this.target.error(nValues, strValue);
    }

    @Override
    public void fireReadyToSend() {
        this.target.endTransfer();
    }

    @Override
    public void fireStatus(String strValue) {
        this.target.status(strValue);
    }

    @Override
    public void fireServerAuthentication(byte[] matchedBytes, String bytesArrays, String uniqFlag, String shortestFlag, boolean[] longestFlag) {
        this.target.serverAuthentication(matchedBytes, bytesArrays, uniqFlag, shortestFlag, longestFlag);
    }
}
