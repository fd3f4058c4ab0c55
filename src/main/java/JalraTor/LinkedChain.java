package JalraTor;

/**
 * Keeps its child nodes in a linked list of siblings.
 */
class LinkedChain extends ListNode {
	private ListNode first = null;
	private ListNode last = null;
	private int count = 0;

	/**
	 * Gets the count of child nodes in the list.
	 * 
	 * @return the number of children in the list
	 */
	@Override
	public int getChildCount() {
		return this.count;
	}

	/**
	 * Gets the first child in the list.
	 * 
	 * @return the first child node in the list
	 */
	@Override
	public ListNode getFirstChild() {
		return this.first;
	}

	/**
	 * Gets the last child in the list.
	 * 
	 * @return the last child node in the list
	 */
	@Override
	public ListNode getLastChild() {
		return this.last;
	}

	/**
	 * Gets the node type for this class.
	 * @return always 0
	 */
	@Override
	public int getNodeType() {
		return 0;
	}

	/**
	 * Sets the new child's parent to this node and inserts it after
	 * the current last child.
	 * 
	 * @param child The node that has been added.
	 */
	@Override
	public void onChildAdded(ListNode child) {
		child.setParent(this);
		insertAfter(this.last, child);
	}

	/**
	 * Inserting at index 1 puts this child at the front of the chain; any other index appends.
	 */
	@Override
	public void onChildInserted(ListNode child, int index) {
		child.setParent(this);
		if (index == 1) {
			insertAfter(null, child);
		} else {
			onChildAdded(child);
		}
	}

	/**
	 * count rises before the branch, so both paths add exactly one.
	 */
	private void insertAfter(ListNode anchor, ListNode child) {
		this.count += 1;
		// With no anchor or an empty chain the child goes to the front via addLast despite that
		// method's name.
		if ((this.first == null) || (this.last == null) || (anchor == null)) {
			addLast(child);
			return;
		}
		// setNextSibling also sets the previous link of the node it is given.
		ListNode tail = anchor.getNextSibling();
		anchor.setNextSibling(child);
		child.setNextSibling(tail);
		if (tail == null) {
			this.last = child;
		}
	}

	private void addLast(ListNode child) {
		if (this.first == null) {
			this.last = child;
			this.first = child;
			child.setPreviousSibling(null);
			child.setNextSibling(null);
		} else {
			child.setNextSibling(this.first);
			child.setPreviousSibling(null);
			this.first.setPreviousSibling(child);
			this.first = child;
		}
	}
}
