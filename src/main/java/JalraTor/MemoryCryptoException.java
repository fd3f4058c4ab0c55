package JalraTor;

/**
 * A cipher that fails on data held in memory: a bad tag, a bad padding or a key of the wrong size.
 */
public class MemoryCryptoException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public MemoryCryptoException(String message) {
		super(message);
	}
}
