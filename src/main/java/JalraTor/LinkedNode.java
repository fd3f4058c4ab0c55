package JalraTor;

/**
 * <p>Represents a node in a linked list of longs</p>
 *
 */
class LinkedNode {
	/** Holds the data for this node */
	public long value = 0;
	/** Points to the next node in the chain */
	public LinkedNode next = null;
}
