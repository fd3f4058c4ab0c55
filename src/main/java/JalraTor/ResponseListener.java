package JalraTor;

/**
 * Receives the events of an RNIF message exchange. RnifMessage hands each event on to its event
 * sink when the sink implements this interface.
 */
public interface ResponseListener {

    void onConnected(int err, String msg);

    void onDisconnected(int err, String msg);

    void onContentType(String mimetype, boolean[] cancel);

    void onPart(String message, String description, String contentType, String contentId, String transferEncoding, boolean endOfDoc);

    void onTransfer(int statusCode, long readCount, int readSoFar, byte[] buff);

    void onRedirect(String location);

    void onAuthorize(byte[] payload, String accessKeyId, String action, String resourceId, boolean[] continueEvent);

    void onStatus(int statusCode, String message);
}
