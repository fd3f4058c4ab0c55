package JalraTor;

/** SHA-384 based digest with an optional key.
*/
public class Sha384Mac extends HmacBase {
	public Sha384Mac()
			throws CryptoException {
		this(null);
	}

	public Sha384Mac(byte[] key)
			throws CryptoException {
		super("SHA384", key);
	}
}
