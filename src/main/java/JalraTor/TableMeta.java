package JalraTor;

/**
 * How the rows of a joined table are handed to the join: pages are moved in, queued or dropped,
 * and taken back out one at a time.
 */
public interface TableMeta {
	boolean isOpen();

	/**
	 * The next page to join, or null when there is none.
	 */
	ValueList getCursor();

	/**
	 * Takes a page in; a null page starts handing out the queued pages. Returns whether the
	 * scan for the current page goes on.
	 */
	boolean moveTo(ValueList page, boolean queueOnly, boolean dropQueued);

	boolean isEndOfData();
}
