/*
 * Keeps three int tables indexed by hashes of the first two, three and four bytes at a position.
 * Update picks one slot in each table, the getters read those slots and setValue writes all three,
 * so update must come first.
 */
package JalraTor;

final class HashIndex extends HashBase {

	private final int mask;
	private final int[] smallTable = new int[1 << 10];
	private final int[] largeTable = new int[1 << 16];
	private final int[] fullTable;
	private int smallIndex = 0, largeIndex = 0, fullIndex = 0;

	/**
	 * Returns a power of two of at least 65536, about half the next power of two at or above n,
	 * and halved again when that exceeds 2^24: 100 gives 65536 and 1000000 gives 524288.
	 */
	static int nextPowerOfTwo(int n) {
		--n;
		n |= n >>> 1;
		n |= n >>> 2;
		n |= n >>> 4;
		n |= n >>> 8;
		n = (n >>> 1) | (1 << 16) - 1;
		if (n > (1 << 24)) {
			n >>>= 1;
		}
		return n + 1;
	}

	HashIndex(int numHashBytes) {
	      fullTable = new int[nextPowerOfTwo(numHashBytes)];
	      mask = fullTable.length - 1;
	    }

	void update(byte[] buffer, int offset) {
	      // Compute hash
	      int hash = lookupTable[buffer[offset] & 0xff] ^ (buffer[offset + 1] & 0xff);
	      smallIndex = hash & ((1 << 10) - 1);
	      hash ^= (buffer[offset + 2] & 0xff) << 8;
	      largeIndex = hash & ((1 << 16) - 1);
	      hash ^= lookupTable[buffer[offset + 3] & 0xff] << 5;
	      fullIndex = hash & mask;
	    }


	int getSmall() {
	      return smallTable[smallIndex];
	    }

	int getLarge() {
	      return largeTable[largeIndex];
	    }

	int getFull() {
	      return fullTable[fullIndex];
	    }

	void setValue(int value) {
	      smallTable[smallIndex] = largeTable[largeIndex] = fullTable[fullIndex] = value;
	    }

	void fill(int value) {
	      MatchFinderBase.normalize(smallTable, value);
	      MatchFinderBase.normalize(largeTable, value);
	      MatchFinderBase.normalize(fullTable, value);
	    }

}
