/*
 * Declares a sink for log entries, recorded parameters and output. sendStatus, sendInfo,
 * sendMessage, sendEnd and sendRow have the same signatures as in SessionWriter, while writeText
 * and writeBinary take different parameters, and logEntry takes the category first.
 */
package JalraTor;

public abstract interface TraceSink2
{
	public abstract void logEntry(String category, int level, String message);

	public abstract void recordParameter(String name, String message, boolean flag, long number, String variantData);

	public abstract void sendStatus(int status);

	public abstract void sendInfo(int code, String messageText);

	public abstract void sendMessage(int code, String messageText);

	public abstract void writeBinary(byte[] data, String name, String type, String encoding, boolean[] flags);

	public abstract void writeText(String text);

	public abstract void sendEnd(int code);

	public abstract void sendRow(int index, long position, int length, byte[] data);
}
