package JalraTor;

/**
 * An index node named "IX" that wraps a single segment. That segment gives both its attributes
 * and its attribute list, and its name is the node's prefix.
 */
class IndexDescriptor extends LinkedChain {
	private Segment table;

	public IndexDescriptor(Segment table) {
		this.table = table;
	}

	@Override
	public String getName() {
		return "IX";
	}

	@Override
	public String getPrefix() {
		return this.table.getSegmentName();
	}

	@Override
	public int getNodeType() {
		return 3;
	}

	@Override
	public Segment getAttributes() {
		return this.table;
	}

	@Override
	public Segment getAttributeList() {
		return this.table;
	}
}
