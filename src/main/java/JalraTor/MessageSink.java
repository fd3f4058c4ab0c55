/*
 * Declares the callbacks that a message-handling component raises for errors, logs, status,
 * headers, prompts, certificates, details, settings, transfer progress and closure, on top of
 * those from BlobSink.
 */
package JalraTor;

/**
 * Callback interface for message events.
 */
public interface MessageSink extends BlobSink {
  void onError(int code, String description);

  void onLog(String source, int level, String message);

  void onStatus(int code, String description);

  void onHeader(String name, String value);

  /**
   * accept is an array, so the handler can write its answer into an element that the caller reads
   * back.
   */
  void onConfirm(String prompt, boolean[] accept);

  void onCertificate(String certificate, String subject, String issuer, String status, String details,
    boolean trusted);

  void onEvent(String name, int code, String data);

  public void onMessage(int code, String message, String type);

  void onDetails(String name, String value, String type, String source, String target, String status);

  void onSetting(String name, String value);

  void onStart(int direction);

  void onTransfer(int direction, long count, int percent, byte[] data);

  void onFinish(int direction);

  void onClosed(int code, String description);
}
