/*
 * Declares sending a coded message and qualified values carried either as text or as a byte array.
 */
package JalraTor;

public interface PacketSender
{
	void sendMessage(int code, String message);
	void sendQualifiedValue(String qualifier, String displayName, String data, String value);
	void sendQualifiedBinary(String qualifier, String displayName, String data, byte[] blob);
}
