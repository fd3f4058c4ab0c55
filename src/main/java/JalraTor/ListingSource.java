package JalraTor;

/**
 * A marker type; it adds nothing to BaseSource.
 */
public interface ListingSource extends BaseSource {}
