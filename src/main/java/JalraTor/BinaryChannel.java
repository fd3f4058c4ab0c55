package JalraTor;

/**
 * Receives the bytes that pass through a logged stream, each call naming the log the bytes belong
 * to, and log entries at a level.
 */
interface BinaryChannel {

	void writeDataBytes(String fileNameExtension, byte[] buffer, int offset, int count);

	void readBytes(String fileNameExtension, byte[] buffer, int offset, int count);

	/**
	 * True while the channel takes data.
	 */
	boolean isClosed();

	/**
	 * The highest level of entry that is logged.
	 */
	int available();

	void logEntry(int entryType, String message, String fileNameExtension);
}
