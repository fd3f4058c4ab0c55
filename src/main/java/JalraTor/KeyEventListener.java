/*
 * Callback contract that delivers key data with its name and type, or error codes.
 */
package JalraTor;

public interface KeyEventListener {
  void onKeyData(byte[] data, String name, int type);

  void onError(int code, String message);
}
