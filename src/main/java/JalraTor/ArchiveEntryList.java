/*
 * Typed view over ObjectList whose get casts each stored item to ArchiveEntry.
 */
package JalraTor;

class ArchiveEntryList extends ObjectList {
	public ArchiveEntry get(int index) {
		return (ArchiveEntry)items.get(index);
	}
}
