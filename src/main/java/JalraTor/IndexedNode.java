package JalraTor;

/**
 * Immutable pairing of a ByteReader with an index.
 */
class IndexedNode
{

	/**
	 * The {@link ByteReader} held by this pair.
	 */
	public final ByteReader node;

	/** The index paired with the node. */
	public final int index;

	/**
	 * Creates a new <code>IndexedNode</code>.
	 * 
	 * @param node The node.
	 * @param index The index paired with the node.
	 */
	public IndexedNode(ByteReader node, int index)
	{
		this.node = node;
		this.index = index;
	}
}
