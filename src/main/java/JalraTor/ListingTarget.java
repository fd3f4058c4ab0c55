package JalraTor;

/**
 * Where a storage client's listener puts the entries that a listing finds: a name, whether it is
 * a folder, its size, when it was last modified, and one more detail the client gives.
 */
interface ListingTarget
{
	void addItem(String name, boolean folder, long size, String modified, String detail);
}
