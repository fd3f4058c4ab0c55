/*
 * Keeps a set of long values as disjoint inclusive ranges in ascending order, linked both ways
 * from head to tail. add places one value by widening a neighbouring range or inserting a node,
 * and joins ranges that become adjacent; removeRanges cuts a sorted list of ranges out and reports
 * the bounds it removed.
 */
package JalraTor;

import java.util.Vector;

/**
 * Sorted set of inclusive long ranges, kept as a doubly linked list of nodes.
 */
class LongRangeSet {
	private LongRangeNode head = null;
	private LongRangeNode tail = null;

	public boolean isEmpty() {
		return head == null;
	}

	public LongRangeNode getTail() {
		if (this.isEmpty()) {
			return null;
		}

		return tail;
	}

	public Vector getRanges() {
		Vector ranges = new Vector();
		for (LongRangeNode curr = head; curr != null; curr = curr.next) {
			// The live nodes go into the result, not copies, so changing them changes the set.
			ranges.add(curr);
		}

		return ranges;
	}

	public boolean add(long value) {
		if (tail == null) {
			tail = new LongRangeNode(value);
			head = tail;
			return true;
		}

		LongRangeNode prevNode = null, currNode = null;
		currNode = tail;
		// Walks back from the tail until a range whose start - 1 is at most the value; the cases
		// below place the value against that range.
		while (currNode != null) {
			if (value < currNode.start - 1) {
				currNode = currNode.prev;
			} else if (value == currNode.start - 1) {
				// E.g. ranges [1,3] and [5,7] with value 4: [5,7] becomes [4,7], then merges into
				// [1,7].
				currNode.start--;
				mergeWithPrevious(currNode);
				return true;
			} else if (value >= currNode.start && value <= currNode.end) {
				return false;
			} else if (value == currNode.end + 1) {
				currNode.end++;
				mergeWithNext(currNode);
				return true;
			} else {
				// Here value exceeds end + 1 and lies below the next range's start - 1, which the
				// walk already passed, so a single-value node goes between them.
				LongRangeNode node = new LongRangeNode(value);

				prevNode = currNode;
				currNode = currNode.next;

				node.prev = prevNode;
				node.next = currNode;

				prevNode.next = node;
				if (currNode != null) {
					currNode.prev = node;
				} else {
					tail = node;
				}

				return true;
			}
		}

		// value lies before every range: prepend a new node
		LongRangeNode node = new LongRangeNode(value);

		currNode = head;
		node.next = currNode;
		currNode.prev = node;

		head = node;

		return false;
	}

	/**
	 * values holds inclusive from/to pairs, expected sorted and non-overlapping, and needs even
	 * length since values[index + 1] is read; the result lists removed bounds as from/to pairs.
	 */
	public Vector removeRanges(long[] values) {
		Vector removed = new Vector();

		LongRangeNode currNode = head;
		int index = 0;
		while (currNode != null && index < values.length) {
			long from = values[index];
			long to = values[index + 1];

			if (from < currNode.start) {
				if (to < currNode.start) {
					// The pair ends before this range, so the next pair is taken and the node
					// kept.
					index += 2;
				} else if (to < currNode.end) {
					removed.add(currNode.start);
					removed.add(to);

					currNode.start = to + 1;
					index += 2;
				} else {
					removed.add(currNode.start);
					removed.add(currNode.end);

					// The pair covers the whole node; the same pair stays current since it may
					// reach into later ranges.
					LongRangeNode node = currNode;
					currNode = currNode.next;
					unlink(node);
				}
			} else if (from <= currNode.end) {
				if (to < currNode.end) {
					if (from == currNode.start) {
						removed.add(currNode.start);
						removed.add(to);

						currNode.start = to + 1;
						index += 2;
					} else {
						removed.add(from);
						removed.add(to);

						// Cutting out the middle splits the node: [1,10] minus (3,5) leaves [1,2]
						// inserted before [6,10].
						LongRangeNode node = new LongRangeNode(currNode.start, from - 1);
						currNode.start = to + 1;
						insertBefore(currNode, node);

						index += 2;
					}
				} else {
					if (from == currNode.start) {
						removed.add(currNode.start);
						removed.add(currNode.end);

						LongRangeNode node = currNode;
						currNode = currNode.next;
						unlink(node);
					} else {
						removed.add(from);
						removed.add(currNode.end);

						// Trims the end of the range and moves on with the same pair, which may
						// cover later ranges too.
						currNode.end = from - 1;
						currNode = currNode.next;
					}
				}
			} else {
				currNode = currNode.next;
			}
		}

		return removed;
	}

	private void unlink(LongRangeNode node) {
		if (head == node) {
			head = node.next;
		}

		if (tail == node) {
			tail = node.prev;
		}

		if (node.prev != null) {
			node.prev.next = node.next;
		}

		if (node.next != null) {
			node.next.prev = node.prev;
		}

		node.prev = null;
		node.next = null;
	}

	private void insertBefore(LongRangeNode node, LongRangeNode insert) {
		if (head == node) {
			head = insert;
		}

		insert.prev = node.prev;
		insert.next = node;
		if (node.prev != null) {
			node.prev.next = insert;
		}

		// tail never changes here, since the inserted node always lies before an existing one.
		node.prev = insert;
	}

	private void mergeWithPrevious(LongRangeNode node) {
		if ((node.prev != null) && (node.prev.end + 1 == node.start)) {
			// The previous range absorbs this one and this node is dropped.
			node.prev.end = node.end;
			unlink(node);
		}
	}

	private void mergeWithNext(LongRangeNode node) {
		if ((node.next != null) && (node.end + 1 == node.next.start)) {
			node.next.start = node.start;
			unlink(node);
		}
	}
}
