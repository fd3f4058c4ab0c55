package JalraTor;

/**
 * A list of long values, such as the unpacked sizes of a folder's coder outputs.
 */
class OffsetList extends ListBase {
	public long getLong(int index) {
		return (Long) items.get(index);
	}
}
