/*
 * Bytes go in through repeated update calls; digest returns the hash.
 */
package JalraTor;

interface Hasher {

	void update(byte[] b, int off, int len);

	byte[] digest();

	long getLength();

}
