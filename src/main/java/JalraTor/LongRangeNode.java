package JalraTor;

/**
 * One inclusive range [start, end] of a LongRangeSet, linked to its neighbours.
 */
class LongRangeNode {
	long start;
	long end;
	LongRangeNode prev = null;
	LongRangeNode next = null;

	public LongRangeNode(long value) {
		this(value, value);
	}

	public LongRangeNode(long start, long end) {
		this.start = start;
		this.end = end;
	}
}
