package JalraTor;

/**
 * Indexed value with a flag.
 */
class IndexedFlag
{
	// Indexed integer value.
	int index;

	// Value flag.
	boolean flag;

	// Class constructor.
	IndexedFlag(int indexValue)
	{
		// By default, let's assume flag is not set.
		flag = false;

		// Initialize the index value.
		index = indexValue;
	}

	// Returns the number index.
	public int getIndex()
	{
		// The index is fixed at construction; only the flag can change.
		return index;
	}

	// Returns the number flag.
	public boolean isFlag()
	{
		return flag;
	}

	// Sets the number flag.
	public void setFlag(boolean value)
	{
		flag = value;
	}
}
