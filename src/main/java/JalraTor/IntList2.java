/*
 * Reads integers from the inherited item list.
 */
package JalraTor;

/**
 * A list of integer values.
 */
class IntList2 extends ListBase {
	public int getInt(int index) {
		// The unboxing cast throws if the stored item is not an Integer or is null.
		return (Integer) items.get(index);
	}

	/**
	 * Linear scan, so cost grows with the list size.
	 */
	public boolean contains(int value) {
		for (int i = 0; i < size(); i++) {
			if (getInt(i) == value)
				return true;
		}
		return false;
	}
}
