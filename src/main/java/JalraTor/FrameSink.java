/*
 * Callback receiving data bytes, raw bytes, and errors with a code and text.
 */
package JalraTor;

public interface FrameSink
{

    void onData(byte[] data);

    void onRaw(byte[] data);

    void onError(int errorCode, String contents);
}
