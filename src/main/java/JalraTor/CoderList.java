package JalraTor;

/**
 * The coders that an entry's data runs through, in order.
 */
class CoderList extends ListBase {
	public CompressionCoder get(int index) {
		return (CompressionCoder) items.get(index);
	}
}
