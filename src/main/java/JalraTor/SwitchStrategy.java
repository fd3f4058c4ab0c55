package JalraTor;

import java.util.ArrayList;

/**
 * A class for choosing a channel.
 * 
 */
abstract class SwitchStrategy {
	
	/** Error thrown when no channel is active. */
	protected Exception error;
	
	/** Sets the error. */
	public void setError(Exception error) {
		this.error = error;
	}
	
	/**
	 * Chooses a channel from the given items.
	 * @throws Exception
	 */
	public abstract ClusterChannel choose(
			ClusterChannel[] items,
			ClusterChannel excluded) throws Exception;

	/**
	 * Returns a list of active channels.
	 * 
	 * @param items the channels to select from.
	 */
	protected ArrayList<ClusterChannel> selectActive(
			ClusterChannel[] items) throws Exception {
		// countActive must run first: it reactivates suspended channels whose retry time has
		// passed and throws when none are usable.
		int maxItems = countActive(items);
		ArrayList<ClusterChannel> active =
			new ArrayList<ClusterChannel>(maxItems);
		for (int i = 0; i < items.length; i++) {
			if (items[i].isActive() || items[i].isStandby()) {
				active.add(items[i]);
			}
		}
		return active;
	}

	/**
	 * Returns the number of active channels.
	 * 
	 * @param items the channels to select from.
	 * @throws Exception
	 */
	protected int countActive(ClusterChannel[] items)
			throws Exception {
		int result = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].isSuspended()) {
				long millisecondsFromNow = ClusterChannel.currentTime();
				if (millisecondsFromNow > items[i].getRetryTime()) {
					items[i].reactivate();
				}
			}
			if (items[i].isActive() || items[i].isStandby()) {
				result++;
			}
		}
		// Throws the stored error if one was set, otherwise a generic TransportException, so
		// callers never get an empty list.
		if (result == 0) {
			if (error != null)
				throw error;
			TransportException transportE =
				new TransportException(null);
			throw transportE;
		}
		return result;
	}

}
