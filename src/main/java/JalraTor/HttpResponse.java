package JalraTor;

/**
 * Hands the events of a response, whether the engine's or an offline test's, on to the request
 * that waits for them, and keeps the request's deadline.
 */
class HttpResponse {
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

    void startPhase(int direction) {
        request.onPhaseStart(direction);
    }

    void endPhase(int direction) {
        request.onPhaseEnd(direction);
    }

    void reportError(int code, String text) {
        request.notifyError(code, text);
    }

    void setStatusLine(String version, int code, String text) {
        request.setStatusLine(version, code, text);
    }

    void addHeader(String name, String value) {
        request.onHeader(name, value);
    }

    void addCookie(String name, String value, String expires, String domain, String path, boolean secure) {
        request.onCookie(name, value, expires, domain, path, secure);
    }

    void writeChunk(int direction, long bytesTransferred, int percentDone, byte[] data) {
        request.onData(direction, bytesTransferred, percentDone, data);
    }
}
