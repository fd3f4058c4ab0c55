/*
 * Maps integer type codes 0 to 6 to concrete ListNode classes; the shorter overloads default
 * segment to null and value to "".
 */
package JalraTor;

class NodeFactory extends ElementBase {

	public ListNode createNode(int type) {
		return createNode(type, null, "");
	}

	public ListNode createNode(int type, String value) {
		return createNode(type, null, value);
	}

	public ListNode createNode(int type, Segment segment) {
		return createNode(type, segment, "");
	}

	/**
	 * Only type 2 uses value, and types 1, 3, 4 and 5 use segment; any code outside 0 to 6 throws
	 * ProtocolException 1099.
	 */
	public ListNode createNode(int type, Segment segment, String value) {
		if (type == 0)
			return new LinkedChain();

		if (type == 1)
			return new MetadataWrapper(segment);

		if (type == 6)
			return new RootOnlyAuthenticator();

		if (type == 3)
			return new IndexDescriptor(segment);

		if (type == 4)
			return new SegmentNode(segment);

		if (type == 5)
			return new TransactionTag(segment);

		if (type == 2)
			return new NamedColumn(value);

		throw new ProtocolException(1099, "Invalid EDINode type.");
	}
}
