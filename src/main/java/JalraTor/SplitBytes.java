package JalraTor;

/**
 * The two halves of a DSA or ECDSA signature, r and s, as unsigned big-endian bytes.
 */
class SplitBytes {
	public byte[] r;
	public byte[] s;
}
