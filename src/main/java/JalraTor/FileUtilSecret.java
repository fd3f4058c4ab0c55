package JalraTor;

/**
 * The key material that ProtectedFiles reads and writes a file with: when encrypted is false the
 * file is plain, otherwise iv or key (by protection level) keys the block cipher streams.
 */
public class FileUtilSecret {
	/**
	 * No encryption: files are read and written as they are.
	 */
	public static final FileUtilSecret DEFAULT = new FileUtilSecret(false, null, null);

	public final boolean encrypted;
	public final byte[] key;
	public final byte[] iv;

	public FileUtilSecret(boolean encrypted, byte[] key, byte[] iv) {
		this.encrypted = encrypted;
		this.key = key;
		this.iv = iv;
	}
}
