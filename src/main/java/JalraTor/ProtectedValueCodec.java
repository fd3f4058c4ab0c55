/*
 * Abstract codec: subclasses report whether they are available and decrypt a string value, and
 * both calls may throw.
 */
package JalraTor;

abstract class ProtectedValueCodec {
	public static final String SHA1_PREFIX = "SHA1SHA1:";
	public static final String AES256_PREFIX = "aes256pk:";
	
	public abstract boolean isAvailable() throws Exception;
	public abstract String decrypt(String value) throws Exception;
}
