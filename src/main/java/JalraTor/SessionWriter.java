/*
 * Extends SessionBase with calls that send info, messages, warnings, status codes, end codes and
 * rows, and that write named text or binary payloads, optionally with a type and an encoding.
 */
package JalraTor;

public abstract interface SessionWriter extends SessionBase
{
	public abstract void sendInfo(int code, String text);

	public abstract void sendMessage(int code, String text);

	public abstract void sendStatus(int status);

	public abstract void sendWarning(int code, String text);

	public abstract void writeText(String name, String text);

	public abstract void sendEnd(int code);

	public abstract void sendRow(int index, long position, int length, byte[] data);

	public abstract void writeBinary(String name, byte[] data);

	public abstract void writeBinary(String name, String type, String encoding, byte[] data);
}
