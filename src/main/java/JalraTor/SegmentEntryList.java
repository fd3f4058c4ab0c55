package JalraTor;

/**
 * The coders of a folder: each with its method id (116459265, 06F10701, is AES) and the number of
 * output streams it has.
 */
class SegmentEntryList extends ListBase {
	static class Entry {
		long type;
		int length;
	}

	public Entry get(int index) {
		return (Entry) items.get(index);
	}
}
