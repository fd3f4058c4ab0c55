package JalraTor;

/**
 * Sink for trace and log messages.
 */
public interface TraceSink {
	/**
	 * Sink for message logging
	 */
	public void logMessage(int messageCode, String message);

	/**
	 * Sink for message logging
	 */
	public void logMessageWithSource(int messageCode, String message, String sourceMethod);

	/**
	 * Sink for trace logging.
	 */
	public void logEntry(int level, String message, int id, String sourceMethod, boolean deepTrace);

	/**
	 * Sink for writing trace message and associated buffers.
	 */
	public void logBinaryEntry(String message, int id, byte[] buffer, String sourceMethod, String database,
			String server_scrambled, boolean[] server_includes);

	/**
	 * Sink for writing a trace message and an associated text buffer
	 */
	public void logTextEntry(String message, int id, String text);

}
