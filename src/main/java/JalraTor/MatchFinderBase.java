package JalraTor;

/**
 * Sliding window of a match finder. buffer keeps keepBefore bytes ahead of the history and
 * keepAfter plus treeDepth bytes after it; readPos is the position being matched and writePos the
 * end of the bytes written so far.
 */
abstract class MatchFinderBase {

	final byte[] buffer;
	final int niceLength;
	final int maxLength;
	int readPos = -1;
	int writePos = 0;

	MatchFinderBase(int historySize, int keepBefore, int keepAfter, int checkLimit, int treeDepth) {
		this.buffer = new byte[keepBefore + historySize + keepAfter + treeDepth];
		this.niceLength = checkLimit;
		this.maxLength = treeDepth;
	}

	/**
	 * Subtracts value from every entry, clamping at 0, so that positions stay comparable after the
	 * position counter is rebased.
	 */
	static void normalize(int[] table, int value) {
		for (int i = 0; i < table.length; ++i) {
			table[i] = table[i] <= value ? 0 : table[i] - value;
		}
	}

	/**
	 * Moves readPos one byte on and returns the bytes available from there, or 0 when fewer than
	 * required are left.
	 */
	int movePosition(int required, int minimum) {
		++readPos;
		int available = writePos - readPos;
		return available < required && available < minimum ? 0 : available;
	}

	public abstract IntPairTable getMatches();

	public abstract void skip(int count);
}
