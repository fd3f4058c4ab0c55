package JalraTor;

/**
 * Receives each reply of an MxLookupClient, and its errors.
 */
public interface MxLookupListener {
  void onResult(int requestId, String domain, String mailExchange, int preference, int timeout, int response, String errorText, boolean validated);

  void onError(int code, String text);
}
