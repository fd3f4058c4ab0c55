package JalraTor;

/**
 * Base of the match finder hash indexes: the CRC-32 table (polynomial 0xEDB88320) that spreads
 * input bytes over the hash.
 */
abstract class HashBase {

	static final int[] lookupTable = new int[256];

	static {
		for (int i = 0; i < 256; ++i) {
			int r = i;
			for (int j = 0; j < 8; ++j) {
				r = (r & 1) != 0 ? (r >>> 1) ^ 0xEDB88320 : r >>> 1;
			}
			lookupTable[i] = r;
		}
	}
}
