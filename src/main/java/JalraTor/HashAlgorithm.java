/*
 * DigestEngine adapter over DigestAlgorithm. init normalizes short SHA names and creates the
 * digest, update feeds data and stores the finished hash on the last chunk, and getDigest returns
 * that stored hash. init must run before update, reset or copy.
 */
package JalraTor;

public class HashAlgorithm implements DigestEngine {

	protected DigestAlgorithm digest;
	protected byte[] hashValue = {};	
	private String providerName = null;

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}
	
	@Override
	public void init(String s) throws CryptoException {
		// Maps names such as "sha256" to "sha-256"; any other name passes through unchanged.
		if ("sha224".equals(s)) {
			s = "sha-224";
		} else if ("sha256".equals(s)) {
			s = "sha-256";
		} else if ("sha384".equals(s)) {
			s = "sha-384";
		} else if ("sha512".equals(s)) {
			s = "sha-512";
		}
		digest = new DigestAlgorithm(s, providerName);
		digest.reset();		
	}

	@Override
	public void update(byte[] bytes, int start, int length, boolean last) throws CryptoException {
		// The last chunk is added with update and then finished with an empty block, so the stored
		// hash covers every byte fed so far.
		if (last) {
			digest.update(bytes, start, length);
			hashValue = digest.finishTransform(new byte[0], 0, 0);
		} else {
			digest.transformBlock(bytes, start, length, null, 0);
		}		
	}

	@Override
	public void reset() throws CryptoException {
		digest.resetDigest();
		hashValue = new byte[0];
	}

	@Override
	public byte[] getDigest() {
		return hashValue;
	}

	@Override
	public DigestEngine copy() throws ProtocolException {
		// The copy gets a cloned digest but starts with an empty hashValue and a null
		// providerName.
		HashAlgorithm result = new HashAlgorithm();
		try {
			result.digest = (DigestAlgorithm) digest.clone();
		} catch (Exception ex) {
			throw new ProtocolException(ex);
		}
		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

}
