/*
 * Declares callbacks through which a component reports notices, raw data sent and received, job
 * progress, messages, transfers, log lines, statements and record or entry changes. Implementors
 * must supply every method, since none has a default body. Most callbacks share a source, a
 * numeric code, a name, a value and a detail; the entry callbacks add an extra string.
 */
package JalraTor;

public interface DataEventListener extends
		ResultListenerBase {

	public void onInfo(int type, String message);

	public abstract void onEvent(String source, int code, String text);

	public abstract void onNotice(int code, String text);

	public abstract void onMessage(String source, int code,
			String name, String value, String detail);

	public abstract void onDataSent(String source, byte[] data);

	public abstract void onDataReceived(String source, byte[] data);

	/**
	 * Job progress carries an id, error and JSON text, a size with a hasSize flag beside it, a
	 * guid, and whether the job finished.
	 */
	public abstract void onJobStatus(java.lang.String jobId,
			java.lang.String error, java.lang.String json,
			boolean hasSize, long size, java.lang.String guid,
			boolean finished);

	public abstract void onMessageSent(String source, int code,
			String name, String value, String detail);

	public abstract void onValues(String source, int code,
			String name, String value, String detail,
			String[] values);

	/**
	 * Besides the common fields, a transfer reports a length, flags, the data bytes and a boolean
	 * options array.
	 */
	public abstract void onTransfer(String source, int code,
			String name, String value, String detail,
			long length, int flags, byte[] data,
			boolean[] options);

	public abstract void onLog(String source, int code, String category,
			int level);

	public abstract void onEntry(String source, int code,
			String name, String value, String detail,
			String extra);

	public abstract void onEntryAdded(String source, int code,
			String name, String value, String detail,
			String extra);

	public abstract void onEntryChanged(String source, int code,
			String name, String value, String detail,
			String extra);

	public abstract void onMessageReceived(String source, int code,
			String name, String value, String detail);

	public abstract void onMessageQueued(String source, int code,
			String name, String value, String detail);

	public abstract void onStatement(String source, int code,
			String name, String value);

	public abstract void onStatementDone(String source, int code,
			String name, String value);

	public abstract void onRecord(String source, int code,
			String name, String value, String detail);

	public abstract void onEntryRemoved(String source, int code,
			String name, String value, String detail,
			String extra);

	public abstract void onCommand(String source, int code,
			String name, String value, String detail);
}
