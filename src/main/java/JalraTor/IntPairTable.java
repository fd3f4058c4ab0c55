package JalraTor;

/**
 * Match candidates found at one position: count pairs of length and distance, in order of
 * increasing length.
 */
final class IntPairTable {
	final int[] lengths;
	final int[] distances;
	int count = 0;

	IntPairTable(int capacity) {
		lengths = new int[capacity];
		distances = new int[capacity];
	}
}
