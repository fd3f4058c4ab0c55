package JalraTor;

/**
 * Hands the events of a response, whether the engine's or an offline test's, on to the request
 * that waits for them, and keeps the request's deadline.
 */
class HttpResponse implements WireWriter {
    private final HttpRequest request;
    private long deadline = 0L;

    HttpResponse(HttpRequest request) {
        this.request = request;
    }

    /**
     * The absolute time in milliseconds by which the request must be done; 0 sets none.
     */
    void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    boolean isTimedOut() {
        return deadline > 0L && System.currentTimeMillis() > deadline;
    }

    public void writeCodeText(int code, String text) {
        request.setStatus(code, text);
    }

    public void writeNamedCount(String statusLine, int code, String text) {
        request.notifyStatusLine(statusLine, code, text);
    }

    public void writeIndexedText(int code, String text) {
        request.notifyMessage(code, text);
    }

    public void writeCode(int direction) {
        request.onPhaseStart(direction);
    }

    public void writeStatusText(int code, String text) {
        request.notifyError(code, text);
    }

    public void writePair(String name, String value) {
        request.onHeader(name, value);
    }

    public void writeTriple(int level, String message, String source) {
        request.log(level, message, source);
    }

    public void writeFlagged(String url, boolean[] accept) {
        request.onRedirect(url, accept);
    }

    public void writeRecord(String name, String value, String expires, String domain, String path, boolean secure) {
        request.onCookie(name, value, expires, domain, path, secure);
    }

    public void writeBlob(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
        request.onContent(certificate, subject, issuer, status, accept);
    }

    public void writeLabel(String message) {
        request.onInfo(message);
    }

    public void writeLength(int direction) {
        request.onPhaseEnd(direction);
    }

    public void writeNamedIndex(String version, int code, String text) {
        request.setStatusLine(version, code, text);
    }

    public void writeLongBlock(int direction, long bytesTransferred, int percentDone, byte[] data) {
        request.onData(direction, bytesTransferred, percentDone, data);
    }
}
