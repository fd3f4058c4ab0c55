/*
 * Callback receiving error codes with descriptions, byte data, and header records.
 */
package JalraTor;

public interface SigningCallback {

    void onError(int errorCode, String description);

    void onData(byte[] data);

    void onHeader(int status, String message, int total, String key, String name, String value, int valueType);
}
