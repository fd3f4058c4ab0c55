package JalraTor;

import java.util.ArrayList;

/**
 * A class for choosing a channel.
 * 
 */
abstract class ItemSelector {
	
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
	public abstract TransportChannel choose(
			TransportChannel[] items,
			TransportChannel excluded) throws Exception;

	/**
	 * Returns a list of active channels.
	 * 
	 * @param items the channels to select from.
	 */
	protected ArrayList<TransportChannel> selectActive(
			TransportChannel[] items) throws Exception {
		// countActive must run first: it reactivates suspended channels whose retry time has
		// passed and throws when none are usable.
		int maxItems = countActive(items);
		ArrayList<TransportChannel> active =
			new ArrayList<TransportChannel>(maxItems);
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
	protected int countActive(TransportChannel[] items)
			throws Exception {
		int result = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].isSuspended()) {
				long millisecondsFromNow = TransportChannel.currentTime();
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
