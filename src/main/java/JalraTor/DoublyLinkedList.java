package JalraTor;

import java.util.Vector;

/**
 * A doubly linked-list, which allows elements to be added, removed, and traversed from 
 * either direction.
 */
class DoublyLinkedList
{
	/** The first element in the list. */
	private Node first = null;

	/** The last element in the list. */
	private Node last = null;

	/** 
	 * Get the first element in the list.
	 * @return The first element.
	 */
	public Node getFirst()
	{
		return this.first;
	}

	/** 
	 * Get the last element in the list.
	 * @return The last element.
	 */
	public Node getLast()
	{
		return this.last;
	}

	/**
	 * Test if a list is empty.
	 * @return True if it is, false otherwise.
	 */
	public boolean isEmpty()
	{
		return (this.first == null); 
	}

	/**
	 * Add a new element at the end of the list.
	 * @param value
	 *            The value to store at this list element.
	 * @return The node just created.
	 */
	public Node add(Object value)
	{
		// An empty list has both ends null; the first node becomes both first and last.
		if (this.last == null)
		{
			first = new Node(value);
			last = first;
			return first;
		}

		return insertAfter(this.last, value);
	}

	/**
	 * Insert a new item in front of the specified node.
	 * @param node The node to insert a new node before.
	 * @param value The new object to store.
	 * @return The node just created.
	 */		
	public Node insertBefore(Node node, Object value)
	{
		Node newNode = new Node(value);

		// If we're inserting immediately before the first element, update it.
		if (node == this.first)
		{
			// If inserting before the first, and the first is also the last. 
			if (this.first == this.last)
			{
				this.first = newNode;
				this.first.next = this.last;
				this.last.prev = this.first;
			}
			else
			{
				this.first.prev = newNode;				
				newNode.next = this.first;
				this.first = newNode;
			}
		}
		else
		{
			// Not first, so node.prev is non-null and the new node is linked on both sides.
			Node prev = node.prev;
			newNode.next = node;
			node.prev = newNode;
			prev.next = newNode;
			newNode.prev = prev;
		}
		return newNode;
	}

	/**
	 * Insert a new item after the specified node.
	 * @param node The node to insert a new node after.
	 * @param value The new object to store.
	 * @return The node just created.
	 */	
	public Node insertAfter(Node node, Object value)
	{
		Node newNode = new Node(value);

		// If we're inserting after the last element, simply update last. 
		if (node == this.last)
		{
			// If inserting after the last, and the last is also the first. 
			if (this.first == this.last)
			{
				this.last = newNode;
				this.first.next = this.last;
				this.last.prev = this.first;
			}
			else
			{
				this.last.next = newNode;				
				newNode.prev = this.last;
				this.last = newNode;
			}
		}
		else
		{
			// Not last, so node.next is non-null.
			Node next = node.next;
			node.next = newNode;
			newNode.prev = node;
			newNode.next = next;
			next.prev = newNode;
		}

		return newNode;
	}

	/**
	 * Remove a node from the list.
	 * @return The value contained at the node.
	 */
	public Object remove(Node node)
	{
		// The removal depends on where we're at in the list. If we're the first node,
		// the current node will be moved up.
		if (node == this.first)
		{
			this.first = this.first.next;

			if (this.first == null)
				this.last = null;
			else
				this.first.prev = null;
		}
		else if (node == this.last)
		{
			this.last = node.prev;
			if (this.last == null)
				this.first = null;
			else
				this.last.next = null;
		}
		else
		{
			Node prev = node.prev;
			Node next = node.next;

			prev.next = next;
			next.prev = prev;
		}

		// The removed node is fully unlinked so it cannot be reused with stale neighbours.
		node.prev = null;
		node.next = null;

		return node.value;
	}

	/** 
	 * Delete all nodes up until the specified node.
	 * @param node the node where the delete stops.
	 */
	public void removeUntil(Node node)
	{
		// If the node is not in the list, this empties it.
		while (this.first != null && this.first != node)
			remove(this.first);
	}

	/**
	 * Unlink all nodes from the first through the last given node.
	 * @param first The first node to delete.
	 * @param last The last node to delete.
	 */
	public void removeRange(Node first, Node last)
	{
		// The range nodes keep their own outer links; only the list and its neighbours are
		// relinked, and first must come before last.
		if (this.first == first)
			this.first = last.next;

		if (this.last == last)
			this.last = first.prev;

		if (first.prev != null)
			first.prev.next = last.next;

		if (last.next != null)
			last.next.prev = first.prev;
	}

	/**
	 * Remove all nodes from the list.
	 */
	public void clear()
	{
		// Nodes are not unlinked from each other; held references keep their stale links.
		this.first = null;
		this.last = null;
	}

	/**
	 * Convert the linked list to vector.
	 * @return A vector with all the values in the list.
	 */
	public Vector toVector()
	{
		Vector v = new Vector();

		Node n = this.first;
		while (n != null)
		{
			v.add(n.value);
			n = n.next;
		}

		return v;
	}

	/**
	 * An element in the linked list.
	 */
	class Node
	{
		/** The previous element in the list. */
		public Node prev = null;

		/** The next element in the list. */
		public Node next = null;

		/** The value stored in this element. */
		public Object value = null;

		/** Used for an extra (flags) field. */
		public Object extra = null;

		/**
		 * Construct a new, unlinked list element.
		 * @param value The value to store in this list element.
		 */	
		public Node(Object value)
		{
			this.value = value;
		}
	}
}
