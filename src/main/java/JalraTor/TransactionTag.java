/*
 * Presents a node named TX whose prefix is its owning segment's name and whose attributes, from
 * both accessors, are that owner.
 */
package JalraTor;

class TransactionTag extends LinkedChain {
	private Segment owner;

	public TransactionTag(Segment owner) {
		this.owner = owner;
	}

	@Override
	public String getName() {
		return "TX";
	}

	@Override
	public String getPrefix() {
		return this.owner.getSegmentName();
	}

	@Override
	public int getNodeType() {
		return 5;
	}

	@Override
	public Segment getAttributes() {
		return this.owner;
	}

	@Override
	public Segment getAttributeList() {
		return this.owner;
	}
}
