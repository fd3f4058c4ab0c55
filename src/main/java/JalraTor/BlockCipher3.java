package JalraTor;

/**
 * A block cipher: processBlock works on one block into a caller buffer, transform returns a new
 * array.
 */
public interface BlockCipher3 {

	boolean needsPadding();
	int getBlockSize();
	int getKeySize();
	
	int processBlock(byte in[], int inOff, int inLen, byte out[], int outOff) throws Exception;
	
	byte[] transform(byte data[], int offset, int len) throws Exception;

	/**
	 * Whether the same instance may run again after its final block; one that does not say so is
	 * made anew.
	 */
	default boolean isReusable() {
		return false;
	}

}
