/*
 * Logging contract: one message with extra arguments, or a range of bytes.
 */
package JalraTor;

public interface TraceLogger2
{
	void log(int level, String message, String detail, Object... args);

	void logBytes(int level, String message, String detail, byte[] data, int offset, int length);
}
