package JalraTor;

/**
 * The bind pairs of a folder: the coder input stream id and the coder output stream offset that it
 * is fed from.
 */
class PeEntryList extends ListBase {
	static class Entry {
		int id;
		int offset;
	}

	public Entry get(int index) {
		return (Entry) items.get(index);
	}
}
