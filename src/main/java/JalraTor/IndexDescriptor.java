package JalraTor;

/**
 * An index node that wraps a single segment. That segment is both its first and its last segment,
 * and it takes its name from the segment.
 */
class IndexDescriptor extends LinkedChain {
	private Segment table;

	public IndexDescriptor(Segment table) {
		this.table = table;
	}

	@Override
	public String getTypeCode() {
		return "IX";
	}

	@Override
	public String getName() {
		return this.table.getSegmentName();
	}

	@Override
	public int getNodeType() {
		return 3;
	}

	@Override
	public Segment getFirstSegment() {
		return this.table;
	}

	@Override
	public Segment getLastSegment() {
		return this.table;
	}
}
