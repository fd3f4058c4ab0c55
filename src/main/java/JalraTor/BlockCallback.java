/*
 * Callback contract for reading and writing byte ranges, delivering received data, and reporting
 * failure, completion, cancellation and close.
 */
package JalraTor;

interface BlockCallback {
	int read(byte[] buffer, int offset, int length)
			throws ProtocolException;

	void write(byte[] buffer, int offset, int length,
			int type, int flags) throws ProtocolException;

	void receive(byte[] data);

	void fail(ProtocolException error);

	void finish();

	void setCancelled(boolean cancelled);

	void close();
}
