/*
 * Wraps one hash engine, chosen by name, behind the DigestEngine interface. init picks and resets
 * the engine, and update feeds it bytes. On the flagged last call, update captures the finished
 * output. getDigest returns that output until the next reset or final write. copy and clone
 * duplicate the running state, but only for five engine classes.
 */
package JalraTor;

/**
 * This wraps a hash algorithm picked by name. init must be called before any bytes are
 * written or wrapped.
 */
public class DigestWrapper implements DigestEngine {
	
	private ByteTransform digest;
	/**
	 * Starts as an empty array, so getDigest before any final write returns zero bytes.
	 */
	private byte[] digestValue = new byte[0];

	@Override
	public void init(String str) throws CryptoException {
		// Names are lowercased first, so "SHA-256" and "sha256" select the same engine; the error
		// message still shows the caller's spelling.
		String name = str.toLowerCase();
		if (name.equals("sha1") || name.equals("sha-1"))
			digest = new Sha1Digest2();
		else if (name.equals("md2"))
			digest = new Md2Hash();
		else if (name.equals("md4"))
			digest = new Md4Digest();
		else if (name.equals("md5"))
			digest = new Md5Digest2();
		else if (name.equals("md5sha1"))
			digest = new CombinedDigest();
		else if (name.equals("sha224") || name.equals("sha-224"))
			digest = new Sha224Hash();
		else if (name.equals("sha256") || name.equals("sha-256"))
			digest = new Sha256Hash();
		else if (name.equals("sha384") || name.equals("sha-384"))
			digest = new Sha384Digest();
		else if (name.equals("sha512") || name.equals("sha-512"))
			digest = new Sha512Hash();
		else if (name.equals("sha512/224") || name.equals("sha-512/224"))
			digest = new Sha512t224Hash();
		else if (name.equals("sha512/256") || name.equals("sha-512/256"))
			digest = new Sha512t256Hash();
		else if (name.equals("ripemd160") || name.equals("ripemd-160") || name.equals("md160"))
			digest = new Ripemd160Hash();
		else if (name.equals("sha3_224") || name.equals("sha3-224"))
			digest = new Sha3Digest224();
		else if (name.equals("sha3_256") || name.equals("sha3-256"))
			digest = new Sha3Digest256();
		else if (name.equals("sha3_384") || name.equals("sha3-384"))
			digest = new Sha3Digest384();
		else if (name.equals("sha3_512") || name.equals("sha3-512"))
			digest = new PermutationSponge();
		else if (name.equals("keccak224")) {
			// The keccak names reuse the SHA-3 engine class of the same width and only switch it
			// to Keccak padding, so keccak256 and sha3-256 differ in padding alone.
			digest = new Sha3Digest224();
			((Sha3Digest224) digest).setKeccakPadding(true);
		}
		else if (name.equals("keccak256")) {
			digest = new Sha3Digest256();
			((Sha3Digest256) digest).setKeccakPadding(true);
		}
		else if (name.equals("keccak384")) {
			digest = new Sha3Digest384();
			((Sha3Digest384) digest).setKeccakPadding(true);
		}
		else if (name.equals("keccak512")) {
			digest = new PermutationSponge();
			((PermutationSponge) digest).setKeccakPadding(true);
		}
		else if (name.equals("shake256"))
			digest = new Shake256Digest();
		else if (name.equals("shake128"))
			digest = new Shake128Digest();
		else if (name.equals("blake2b"))
			digest = new Blake2bHash();
		else
			throw new CryptoException("Could not create hash algorithm: \"" + str + "\" not supported.");
		// Reached only after an engine was picked, since unknown names throw above; a repeated
		// init replaces the old engine with a fresh, reset one.
		digest.reset();
	}

	@Override
	public void update(byte[] buf, int offset, int len, boolean last) throws CryptoException {
		// Only the call flagged last finishes the hash and stores its output; earlier calls go
		// through transformInto with no output buffer.
		if (last) {
			digest.transform(buf, offset, len);
			digestValue = digest.getOutput();
		} else {
			digest.transformInto(buf, offset, len, null, 0);

		}
	}

	@Override
	public void reset() throws CryptoException {
		// Resets the running state and drops the last output, so getDigest returns an empty array
		// until the next flagged write.
		digest.reset();
		digestValue = new byte[0];
	}

	@Override
	public byte[] getDigest() {
		// Returns the stored array itself, not a copy.
		return digestValue;
	}

	@Override
	public DigestEngine copy() throws ProtocolException {
		DigestWrapper result = new DigestWrapper();
		try {
			// Only Md5Digest2, Sha1Digest2, Sha256Hash, Sha512Hash and Ripemd160Hash engines are
			// cloned here; any other engine, such as Sha224Hash or Blake2bHash, ends in a
			// ProtocolException, and clone failures are wrapped the same way.
			if (digest instanceof Md5Digest2)
				result.digest = (ByteTransform) ((Md5Digest2) digest).clone();
			else if (digest instanceof Sha1Digest2)
				result.digest = (ByteTransform) ((Sha1Digest2) digest).clone();
			else if (digest instanceof Sha256Hash)
				result.digest = (ByteTransform) ((Sha256Hash) digest).clone();
			else if (digest instanceof Sha512Hash)
				result.digest = (ByteTransform) ((Sha512Hash) digest).clone();
			else if (digest instanceof Ripemd160Hash)
				result.digest = (ByteTransform) ((Ripemd160Hash) digest).clone();
			else
				throw new ProtocolException("Cannot create hash algorithm.");
			return result;
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning goes through copy, so it has the same limits on which algorithms can be copied.
		return (Object) this.copy();
	}
}
