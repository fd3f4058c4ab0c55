package JalraTor;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;

/**
 * OpenPGP signature packet (tag 2, RFC 4880 section 5.2): version 3 or 4, the signature type,
 * public-key and hash algorithms, the hashed and unhashed subpackets of version 4 (creation time
 * and issuer key id are read from them), the left 16 bits of the hash and the signature MPIs.
 * RSA and DSA signatures are made and checked here; other algorithms throw code 109.
 */
class Attribute2 extends AbstractPacket {
	private int version;
	private int sigType;
	private int keyAlgorithm;
	private int hashAlgorithm;
	private long creationTime;
	private long keyExpiration;
	private int keyUsage;
	private byte[] revokerFingerprint = new byte[0];
	private byte[] issuerKeyId = new byte[8];
	private TextBuffer hashedSubpackets = new TextBuffer();
	private TextBuffer unhashedSubpackets = new TextBuffer();
	private TextBuffer extraSubpackets = new TextBuffer();
	private byte[] hashLeft = new byte[2];
	private TextBuffer firstValue = new TextBuffer();
	private TextBuffer secondValue = new TextBuffer();

	public Attribute2() {
		init();
	}

	/**
	 * Empties the packet: version 4, no type, algorithms, time, issuer or signature values.
	 */
	public void init() {
		reset();
		setTag(2, false);
		version = 4;
		sigType = 0;
		keyAlgorithm = 0;
		hashAlgorithm = 0;
		creationTime = 0;
		keyExpiration = 0;
		keyUsage = 0;
		revokerFingerprint = new byte[0];
		issuerKeyId = new byte[8];
		hashedSubpackets.clear();
		unhashedSubpackets.clear();
		extraSubpackets.clear();
		hashLeft = new byte[2];
		firstValue.clear();
		secondValue.clear();
	}

	public void setData(byte[] data, int length) {
		init();
		load(data, length);
	}

	public boolean isEmpty() {
		ensureParsed();
		return firstValue.size() == 0 && sigType == 0 && creationTime == 0;
	}

	// ---- fields ----

	public int getVersion() {
		ensureParsed();
		return version;
	}

	public void setVersion(int value) {
		ensureParsed();
		version = value;
		markModified();
	}

	public int getSigType() {
		ensureParsed();
		return sigType;
	}

	public void setSigType(int value) {
		ensureParsed();
		sigType = value;
		markModified();
	}

	/**
	 * The signature type: 0x20 revokes a key, 0x1F signs a key directly.
	 */
	public int getKeyFlags() {
		return getSigType();
	}

	public int getKeyAlgorithm() {
		ensureParsed();
		return keyAlgorithm;
	}

	public int getKeyType() {
		return getKeyAlgorithm();
	}

	public int getKeyVersion() {
		return getKeyAlgorithm();
	}

	public void setKeyAlgorithm(int value) {
		ensureParsed();
		keyAlgorithm = value & 0xFF;
		markModified();
	}

	public int getHashAlgorithm() {
		ensureParsed();
		return hashAlgorithm;
	}

	public int getHashType() {
		return getHashAlgorithm();
	}

	public void setHashType(int value) {
		ensureParsed();
		hashAlgorithm = value;
		markModified();
	}

	public long getCreationTime() {
		ensureParsed();
		return creationTime;
	}

	public long getTime() {
		return getCreationTime();
	}

	public void setTime(long value) {
		ensureParsed();
		creationTime = value & 0xFFFFFFFFL;
		markModified();
	}

	/**
	 * Seconds from the key's creation to its expiry (subpacket 9); 0 when the key does not expire.
	 */
	public long getKeyExpiration() {
		ensureParsed();
		return keyExpiration;
	}

	/**
	 * The first octet of the key flags subpacket (27): 1 certify, 2 sign, 4 and 8 encrypt.
	 */
	public int getKeyUsage() {
		ensureParsed();
		return keyUsage;
	}

	/**
	 * The fingerprint of the key allowed to revoke this one (subpacket 12); empty when none.
	 */
	public byte[] getRevokerFingerprint() {
		ensureParsed();
		return revokerFingerprint;
	}

	public byte[] getIssuerKeyId() {
		ensureParsed();
		return issuerKeyId;
	}

	/**
	 * The issuer key id as a buffer of its 8 bytes.
	 */
	public TextBuffer getFingerprint() {
		TextBuffer id = new TextBuffer();
		id.setBytes(getIssuerKeyId(), 8);
		return id;
	}

	/**
	 * The low 32 bits of the issuer key id.
	 */
	public int getKeyId() {
		byte[] id = getIssuerKeyId();
		int value = 0;
		for (int i = 4; i < 8; i++) {
			value = (value << 8) | (id[i] & 0xFF);
		}
		return value;
	}

	/**
	 * The count of signature values: one for RSA, two for DSA, none before signing.
	 */
	public int size() {
		ensureParsed();
		return (firstValue.size() > 0 ? 1 : 0) + (secondValue.size() > 0 ? 1 : 0);
	}

	public boolean isValid() {
		ensureParsed();
		return (version == 3 || version == 4) && firstValue.size() > 0;
	}

	/**
	 * The part of the packet that the hash covers, as it stands in the packet.
	 */
	public byte[] getSignedData() {
		ensureParsed();
		TextBuffer data = new TextBuffer();
		writeSignedPart(data);
		return data.getBytes();
	}

	/**
	 * Writes the creation time as four bytes.
	 */
	public void writeTrust(TextBuffer target) {
		writeTime(target, getCreationTime());
	}

	/**
	 * Writes what follows the signed part in the hash: for version 4 the bytes 4, 0xFF and the
	 * signed part's length.
	 */
	public void writeTrailer(TextBuffer target) {
		ensureParsed();
		if (version == 4) {
			target.append((byte)4);
			target.append((byte)0xFF);
			TextBuffer signed = new TextBuffer();
			writeSignedPart(signed);
			writeInt(target, signed.size(), 4);
		}
	}

	// ---- body ----

	private void writeSignedPart(TextBuffer target) {
		if (version == 4) {
			writeInt(target, version, 1);
			writeInt(target, sigType, 1);
			writeInt(target, keyAlgorithm, 1);
			writeInt(target, hashAlgorithm, 1);
			writeInt(target, hashedSubpackets.size(), 2);
			target.appendBuffer(hashedSubpackets);
		} else {
			writeInt(target, sigType, 1);
			writeTime(target, creationTime);
		}
	}

	@Override
	protected void writeBody(TextBuffer target) {
		if (version == 4) {
			writeSignedPart(target);
			writeInt(target, unhashedSubpackets.size(), 2);
			target.appendBuffer(unhashedSubpackets);
		} else {
			writeInt(target, version, 1);
			writeInt(target, 5, 1);
			writeSignedPart(target);
			target.append(issuerKeyId, 8);
			writeInt(target, keyAlgorithm, 1);
			writeInt(target, hashAlgorithm, 1);
		}
		target.append(hashLeft, 2);
		if (firstValue.size() > 0) {
			writeMpi(target, firstValue.getBytes(), firstValue.size());
		}
		if (secondValue.size() > 0) {
			writeMpi(target, secondValue.getBytes(), secondValue.size());
		}
	}

	@Override
	protected void readBody() {
		version = readInt(1);
		if (version == 4) {
			sigType = readInt(1);
			keyAlgorithm = readInt(1);
			hashAlgorithm = readInt(1);
			hashedSubpackets.clear();
			readBytes(hashedSubpackets, readInt(2));
			unhashedSubpackets.clear();
			readBytes(unhashedSubpackets, readInt(2));
			creationTime = 0;
			keyExpiration = 0;
			keyUsage = 0;
			revokerFingerprint = new byte[0];
			issuerKeyId = new byte[8];
			readSubpackets(unhashedSubpackets.getBytes());
			readSubpackets(hashedSubpackets.getBytes());
		} else if (version == 3 || version == 2) {
			if (readInt(1) != 5) {
				throw new ProtocolException(101, "Invalid signature packet.");
			}
			sigType = readInt(1);
			creationTime = readTime();
			TextBuffer id = new TextBuffer();
			readBytes(id, 8);
			issuerKeyId = id.getBytes();
			keyAlgorithm = readInt(1);
			hashAlgorithm = readInt(1);
		} else {
			throw new ProtocolException(101, "Unsupported signature packet version: " + version);
		}
		TextBuffer left = new TextBuffer();
		readBytes(left, 2);
		hashLeft = left.getBytes();
		firstValue.clear();
		secondValue.clear();
		if (hasMoreData()) {
			readMpi(firstValue);
		}
		if (hasMoreData()) {
			readMpi(secondValue);
		}
	}

	/**
	 * Takes creation time (type 2) and issuer key id (type 16) from a subpacket area.
	 */
	private void readSubpackets(byte[] area) {
		int pos = 0;
		while (pos < area.length) {
			int first = area[pos++] & 0xFF;
			int length;
			if (first < 192) {
				length = first;
			} else if (first < 255) {
				length = ((first - 192) << 8) + (area[pos++] & 0xFF) + 192;
			} else {
				length = (int)number(area, pos, 4);
				pos += 4;
			}
			if (length < 1 || pos + length > area.length) {
				throw new ProtocolException(101, "Invalid signature subpacket.");
			}
			int type = area[pos] & 0x7F;
			if (type == 2 && length == 5) {
				creationTime = number(area, pos + 1, 4);
			} else if (type == 16 && length == 9) {
				issuerKeyId = ByteUtil.copyRange(area, pos + 1, 8);
			} else if (type == 9 && length == 5) {
				keyExpiration = number(area, pos + 1, 4);
			} else if (type == 27 && length >= 2) {
				keyUsage = area[pos + 1] & 0xFF;
			} else if (type == 12 && length == 23) {
				revokerFingerprint = ByteUtil.copyRange(area, pos + 3, 20);
			}
			pos += length;
		}
	}

	/**
	 * Adds a hashed subpacket that the next signing writes after the creation time, such as key
	 * expiration (9), key flags (27) or a revocation key (12).
	 */
	public void addSubpacket(int type, byte[] data) {
		ensureParsed();
		TextBuffer subpacket = new TextBuffer();
		writeSubpacket(subpacket, type, data);
		readSubpackets(subpacket.getBytes());
		extraSubpackets.appendBuffer(subpacket);
		markModified();
	}

	private static long number(byte[] data, int pos, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | (data[pos + i] & 0xFF);
		}
		return value;
	}

	private static void writeSubpacket(TextBuffer target, int type, byte[] data) {
		target.append((byte)(data.length + 1));
		target.append((byte)type);
		target.append(data, data.length);
	}

	// ---- signing ----

	private static Digest createDigest(int algorithm) {
		switch (algorithm) {
			case 1:
				return new MD5Digest();
			case 2:
				return new SHA1Digest();
			case 3:
				return new RIPEMD160Digest();
			case 8:
				return new SHA256Digest();
			case 9:
				return new SHA384Digest();
			case 10:
				return new SHA512Digest();
			case 11:
				return new SHA224Digest();
			default:
				throw new ProtocolException(109, "Unsupported hash algorithm: " + algorithm);
		}
	}

	/**
	 * The public fields of a key packet, the leading part of a secret key's body.
	 */
	private static byte[] publicPart(PublicKeyPacket key) {
		return Arrays.copyOf(key.getBodyBytes(), key.getBodyLength());
	}

	private static void updateKey(Digest digest, PublicKeyPacket key) {
		byte[] body = publicPart(key);
		digest.update((byte)0x99);
		digest.update((byte)(body.length >> 8));
		digest.update((byte)body.length);
		digest.update(body, 0, body.length);
	}

	/**
	 * Version 4 prefixes the user id with 0xB4 and its four-byte length; version 3 hashes it bare.
	 */
	private void updateUserId(Digest digest, UserIdData id) {
		int length = id.getLength();
		if (version == 4) {
			digest.update((byte)0xB4);
			for (int i = 3; i >= 0; i--) {
				digest.update((byte)(length >>> (8 * i)));
			}
		}
		digest.update(id.getData(), 0, length);
	}

	private void updateSignedPart(Digest digest) {
		TextBuffer part = new TextBuffer();
		writeSignedPart(part);
		writeTrailer(part);
		byte[] bytes = part.getBytes();
		digest.update(bytes, 0, bytes.length);
	}

	private static BigInteger toInteger(byte[] value) {
		return new BigInteger(1, value);
	}

	private static byte[] toBytes(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return bytes[0] == 0 && bytes.length > 1 ? ByteUtil.copyRange(bytes, 1, bytes.length - 1) : bytes;
	}

	/**
	 * Signs the user id certification over key and id with the secret key unlocked by pass.
	 */
	public void sign(SecretKeyPacket key, String pass, UserIdData id) {
		sign(key, pass, key, id);
	}

	/**
	 * Signs with key the certification of id as a user id of target.
	 */
	public void sign(SecretKeyPacket key, String pass, PublicKeyPacket target, UserIdData id) {
		ensureParsed();
		Digest digest = createDigest(hashAlgorithm);
		updateKey(digest, target);
		updateUserId(digest, id);
		signDigest(digest, key, pass);
	}

	/**
	 * Signs with key a key signature over target, as verify(key, target) checks it.
	 */
	public void signKey(SecretKeyPacket key, String pass, PublicKeyPacket target) {
		ensureParsed();
		Digest digest = createDigest(hashAlgorithm);
		updateKey(digest, key);
		if (target != null && target != key && !Arrays.equals(publicPart(target), publicPart(key))) {
			updateKey(digest, target);
		}
		signDigest(digest, key, pass);
	}

	/**
	 * Signs the data that went through hash, which must use this packet's hash algorithm.
	 */
	public void signHash(SecretKeyPacket key, String pass, CryptoFacade hash) {
		ensureParsed();
		prepareSubpackets(key);
		signValue(createDigest(hashAlgorithm), finishHash(hash), key, pass);
	}

	private byte[] finishHash(CryptoFacade hash) {
		TextBuffer part = new TextBuffer();
		writeSignedPart(part);
		writeTrailer(part);
		try {
			hash.updateHashRange(part.getBytes(), 0, part.size(), true);
		} catch (JalraTor.CryptoException e) {
			throw new ProtocolException(e, 119, e.getMessage());
		}
		return hash.getDigest();
	}

	private void signDigest(Digest digest, SecretKeyPacket key, String pass) {
		prepareSubpackets(key);
		updateSignedPart(digest);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		signValue(digest, hash, key, pass);
	}

	private void prepareSubpackets(SecretKeyPacket key) {
		TextBuffer signerId = new TextBuffer();
		key.writeKeyId(signerId);
		issuerKeyId = ByteUtil.copyRange(signerId.getBytes(), 0, 8);
		keyAlgorithm = key.getAlgorithm() & 0xFF;
		if (version == 4) {
			hashedSubpackets.clear();
			TextBuffer time = new TextBuffer();
			writeTime(time, creationTime);
			writeSubpacket(hashedSubpackets, 2, time.getBytes());
			hashedSubpackets.appendBuffer(extraSubpackets);
			unhashedSubpackets.clear();
			writeSubpacket(unhashedSubpackets, 16, issuerKeyId);
		}
	}

	private void signValue(Digest digest, byte[] hash, SecretKeyPacket key, String pass) {
		hashLeft = ByteUtil.copyRange(hash, 0, 2);
		Object secret = key.getKeyPacket(pass);
		firstValue.clear();
		secondValue.clear();
		try {
			if (secret instanceof CryptoKey) {
				CryptoKey rsa = (CryptoKey)secret;
				RSADigestSigner signer = new RSADigestSigner(new PrehashedDigest(digest, hash));
				signer.init(true, new RSAKeyParameters(true, toInteger(rsa.modulus), toInteger(rsa.privateExponent)));
				signer.update(hash, 0, hash.length);
				byte[] value = toBytes(new BigInteger(1, signer.generateSignature()));
				firstValue.setBytes(value, value.length);
			} else if (secret instanceof DsaKey) {
				DsaKey dsa = (DsaKey)secret;
				DSASigner signer = new DSASigner();
				signer.init(true, new DSAPrivateKeyParameters(toInteger(dsa.privateX), dsaParameters(dsa)));
				BigInteger[] rs = signer.generateSignature(hash);
				byte[] r = toBytes(rs[0]);
				byte[] s = toBytes(rs[1]);
				firstValue.setBytes(r, r.length);
				secondValue.setBytes(s, s.length);
			} else {
				throw new ProtocolException(109, "Unsupported signature algorithm: " + keyAlgorithm);
			}
		} catch (CryptoException e) {
			throw new ProtocolException(e, 119, e.getMessage());
		}
		markModified();
	}

	private static DSAParameters dsaParameters(DsaKey dsa) {
		return new DSAParameters(toInteger(dsa.prime), toInteger(dsa.subprime), toInteger(dsa.generator));
	}

	// ---- verifying ----

	/**
	 * Checks a user id certification made by key over id.
	 */
	public boolean verify(PublicKeyPacket key, UserIdData id) {
		return verify(key, key, id);
	}

	/**
	 * Checks a certification made by key of id as a user id of target.
	 */
	public boolean verify(PublicKeyPacket key, PublicKeyPacket target, UserIdData id) {
		ensureParsed();
		Digest digest = createDigest(hashAlgorithm);
		updateKey(digest, target);
		updateUserId(digest, id);
		return verifyDigest(digest, key);
	}

	/**
	 * Checks a key signature made by key over target: the key alone when target is the same key
	 * (revocation, direct key signature), else key then target (subkey binding or revocation).
	 */
	public boolean verify(PublicKeyPacket key, PublicKeyPacket target) {
		ensureParsed();
		Digest digest = createDigest(hashAlgorithm);
		updateKey(digest, key);
		if (target != null && target != key && !Arrays.equals(publicPart(target), publicPart(key))) {
			updateKey(digest, target);
		}
		return verifyDigest(digest, key);
	}

	/**
	 * Checks the signature over the data that went through hash.
	 */
	public boolean verifyHash(PublicKeyPacket key, CryptoFacade hash) {
		ensureParsed();
		return verifyValue(createDigest(hashAlgorithm), finishHash(hash), key);
	}

	private boolean verifyDigest(Digest digest, PublicKeyPacket key) {
		updateSignedPart(digest);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return verifyValue(digest, hash, key);
	}

	private boolean verifyValue(Digest digest, byte[] hash, PublicKeyPacket key) {
		if (hash[0] != hashLeft[0] || hash[1] != hashLeft[1]) {
			return false;
		}
		Object publicKey = key.createKey();
		if (publicKey instanceof CryptoKey) {
			CryptoKey rsa = (CryptoKey)publicKey;
			RSADigestSigner signer = new RSADigestSigner(new PrehashedDigest(digest, hash));
			signer.init(false, new RSAKeyParameters(false, toInteger(rsa.modulus), toInteger(rsa.publicExponent)));
			signer.update(hash, 0, hash.length);
			return signer.verifySignature(firstValue.getBytes());
		} else if (publicKey instanceof DsaKey) {
			DsaKey dsa = (DsaKey)publicKey;
			DSASigner signer = new DSASigner();
			signer.init(false, new DSAPublicKeyParameters(toInteger(dsa.publicY), dsaParameters(dsa)));
			return signer.verifySignature(hash, toInteger(firstValue.getBytes()), toInteger(secondValue.getBytes()));
		}
		throw new ProtocolException(109, "Unsupported signature algorithm: " + keyAlgorithm);
	}

	/**
	 * Hands an already computed hash to RSADigestSigner under the name of the digest that made it,
	 * so that the signer writes the matching DigestInfo.
	 */
	private static class PrehashedDigest implements Digest {
		private final String name;
		private final int size;
		private final TextBuffer data = new TextBuffer();

		PrehashedDigest(Digest original, byte[] hash) {
			this.name = original.getAlgorithmName();
			this.size = hash.length;
		}

		public String getAlgorithmName() {
			return name;
		}

		public int getDigestSize() {
			return size;
		}

		public void update(byte in) {
			data.append(in);
		}

		public void update(byte[] in, int inOff, int len) {
			data.append(ByteUtil.copyRange(in, inOff, len), len);
		}

		public int doFinal(byte[] out, int outOff) {
			byte[] hash = data.getBytes();
			System.arraycopy(hash, 0, out, outOff, size);
			data.clear();
			return size;
		}

		public void reset() {
			data.clear();
		}
	}
}
