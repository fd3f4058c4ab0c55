/*
 * Holds a cancellation flag that one thread sets and others poll. It is volatile so the write is
 * seen across threads, and once set it stays set because nothing here clears it.
 */
package JalraTor;

public class CancellationToken {
	public static final String CANCELLATION_KEY = "cancellation";
	private volatile boolean isCancelled = false;

	public CancellationToken() {
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	public void cancel() {
		this.isCancelled = true;
	}
}
