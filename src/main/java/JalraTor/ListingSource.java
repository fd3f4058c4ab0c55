package JalraTor;

/**
 * A marker type; it adds nothing to TransferListener.
 */
public interface ListingSource extends TransferListener {}
