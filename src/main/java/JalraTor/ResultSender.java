/*
 * Declares sending a bare code, a code with a message, or a code, message and bytes.
 */
package JalraTor;

public interface ResultSender
{
    void sendCode(int code);
    void sendMessage(int code, String message);
    void sendMessageWithData(int code, String message, byte[] data);
}
