package JalraTor;

import java.io.InputStream;

/**
 * A stream-like data channel layered over BlobStore.
 */
interface DataChannel2 extends BlobStore {
	public int skip(int param1);

	public boolean isClosed();

	public boolean isEof();

	public boolean isReady();

	public void writeBytes(byte[] param1, int param2, int param3);

	public InputStream openStream(int num);

	public void readBytes(byte[] param1, int param2, int param3);

	public int getStatus(int num);

	public boolean hasPending(int num);

	/**
	 * Whether executable entries get the x86 branch filter ahead of their coder.
	 */
	public boolean usesBinaryFilter();
}
