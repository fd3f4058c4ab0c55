/*
 * Receives progress updates as a count together with a status message.
 */
package JalraTor;

public interface StatusListener3 {
	public void onStatus(int count, String statusMsg);
}
