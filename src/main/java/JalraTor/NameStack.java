package JalraTor;

/**
 * A stack of names of element nodes.  This class also keeps track of an
 * integer value for each node and a tag.
 */
class NameStack {
	/**
	 * The three arrays are parallel and always share capacity, which doubles when full.
	 */
	private String[] names = new String[16];
	private int[] values = new int[16];
	private int[] counts = new int[16];
	private int capacity = 16;
	private int depth = 0;
	private int tag = 0;

	/**
	 * Pushes a new element node name onto the stack.
	 */
	public void push(String name) {
		if (depth == capacity) {
			capacity *= 2;
			String[] temp = new String[capacity];
			System.arraycopy(names, 0, temp, 0, depth);
			names = temp;
			int[] newValues = new int[capacity];
			System.arraycopy(values, 0, newValues, 0, depth);
			values = newValues;
			int[] newCounts = new int[capacity];
			System.arraycopy(counts, 0, newCounts, 0, depth);
			counts = newCounts;
		}
		// counts[depth] numbers siblings at this level; it is not reset on push, so the second
		// child at a depth gets 2.
		counts[depth]++;
		names[depth] = name;
		values[depth] = 0;
		depth++;
	}

	/**
	 * Pops an element node name from the stack.
	 */
	public void pop() {
		// Clears the count of the level below the popped node, so children of the next node at
		// this depth count from 1 again.
		if (depth < capacity) {
			counts[depth] = 0;
		}
		// No underflow check; popping an empty stack makes depth negative.
		depth--;
	}

	/**
	 * Sets the tag.
	 */
	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * Gets the tag.
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * Returns the name of the current (innermost) element node on the stack.
	 */
	public String currentName() {
		return names[depth - 1];
	}

	/**
	 * Returns the name of the i'th element node on the stack.
	 */
	public String nameAt(int i) {
		return names[i];
	}

	/**
	 * Sets the integer value for the current (innermost) node.
	 */
	public void setValue(int value) {
		values[depth - 1] = value;
	}

	/**
	 * Returns the value for the i'th node.
	 */
	public int valueAt(int i) {
		return values[i];
	}

	/**
	 * Increments the integer value for the current (innermost) node.
	 */
	public void incrementValue() {
		values[depth - 1]++;
	}

	/**
	 * Returns the number of elements on the stack.
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * Returns the current path.
	 */
	public String path() {
		String path = "";
		for (int i = 0; i < depth; i++) {
			if (names[i].length() > 0) {
				path += "/" + names[i];
			}
			else {
				// Unnamed nodes are shown by their count
				path += "/[" + counts[i] + "]";
			}
		}
		return path;
	}
}
