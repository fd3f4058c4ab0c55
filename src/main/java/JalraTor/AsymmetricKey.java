package JalraTor;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X448PrivateKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * An elliptic curve key as plain bytes. Curve ids: 0 NIST P-256, 1 P-384, 2 P-521, 3 Ed25519,
 * 4 Ed448, 5 X25519 (Curve25519), 6 X448 (Curve448), 7 secp160k1, 8 secp192k1, 9 secp224k1,
 * 10 secp256k1, 14 brainpoolP256r1, 16 brainpoolP384r1, 17 brainpoolP512r1. Weierstrass keys hold
 * the private scalar and the public coordinates, each the curve's field size long; Edwards and
 * Montgomery keys hold their raw private key and the encoded public key. The point arithmetic is
 * Bouncy Castle's.
 */
public class AsymmetricKey
{
	private static final String[] CURVE_NAMES = {
		"secp256r1", "secp384r1", "secp521r1", "Ed25519", "Ed448", "X25519", "X448",
		"secp160k1", "secp192k1", "secp224k1", "secp256k1", null, null, null,
		"brainpoolP256r1", null, "brainpoolP384r1", "brainpoolP512r1"
	};

	private static final int[] CURVE_BYTES = { 32, 48, 66, 32, 57, 32, 56, 20, 24, 28, 32, 0, 0, 0, 32, 0, 48, 64 };

	private static final SecureRandom RANDOM = new SecureRandom();

	public int curveId = -1;
	public byte[] privateKey;
	public byte[] publicX;
	public byte[] publicY;
	public byte[] encodedPublic;

	private AsymmetricKey peerKey;
	private boolean strictValidation;

	/**
	 * A new key pair on the curve.
	 */
	public static AsymmetricKey forCurve(int curveId) throws CryptoException
	{
		AsymmetricKey key = new AsymmetricKey();
		key.curveId = curveId;
		if (key.isEdwards() || key.isMontgomery()) {
			key.privateKey = new byte[getKeyByteLength(curveId)];
			RANDOM.nextBytes(key.privateKey);
		}
		else {
			BigInteger n = key.parameters().getN();
			BigInteger d;
			do {
				d = new BigInteger(n.bitLength(), RANDOM);
			} while (d.signum() == 0 || d.compareTo(n) >= 0);
			key.privateKey = toFixedLength(d.toByteArray(), key.getFieldSize());
		}
		key.computePublicKey();
		return key;
	}

	public static int getKeyByteLength(int curveId)
	{
		return curveId >= 0 && curveId < CURVE_BYTES.length ? CURVE_BYTES[curveId] : 0;
	}

	/**
	 * The byte length of the curve an OpenPGP key names by its curve id.
	 */
	public static int curveSizeBytes(int curveId)
	{
		return getKeyByteLength(curveId);
	}

	/**
	 * The curve id of a curve name (the NIST, SEC and RFC 8032/7748 names, any case), -1 for an
	 * unknown one.
	 */
	public static int getAlgorithmCode(String name)
	{
		if (name == null)
			return -1;
		String n = name.trim().toLowerCase().replace(" ", "").replace("nist", "");
		if (n.equals("p-256") || n.equals("p256") || n.equals("prime256v1"))
			return 0;
		if (n.equals("p-384") || n.equals("p384"))
			return 1;
		if (n.equals("p-521") || n.equals("p521"))
			return 2;
		if (n.equals("curve25519"))
			return 5;
		if (n.equals("curve448"))
			return 6;
		for (int i = 0; i < CURVE_NAMES.length; i++) {
			if (CURVE_NAMES[i] != null && CURVE_NAMES[i].equalsIgnoreCase(n))
				return i;
		}
		return -1;
	}

	public static String getCurveName(int curveId)
	{
		return curveId >= 0 && curveId < CURVE_NAMES.length && CURVE_NAMES[curveId] != null ? CURVE_NAMES[curveId] : "";
	}

	public void setCurveName(String name)
	{
		int id = getAlgorithmCode(name);
		if (id == -1)
			throw new ProtocolException(101, "Invalid EC curve: \"" + name + "\".");
		this.curveId = id;
	}

	/**
	 * The value, without a sign byte or padded with leading zeros, in exactly length bytes.
	 */
	public static byte[] toFixedLength(byte[] value, int length)
	{
		byte[] result = new byte[length];
		int start = 0;
		while (start < value.length - 1 && value[start] == 0 && value.length - start > length)
			start++;
		int count = Math.min(value.length - start, length);
		System.arraycopy(value, value.length - count, result, length - count, count);
		return result;
	}

	/**
	 * The OtherInfo of the concatenation KDF (NIST SP 800-56A): AlgorithmID, PartyUInfo and
	 * PartyVInfo each behind a 32-bit big-endian length, then SuppPubInfo and SuppPrivInfo as they
	 * are.
	 */
	public static byte[] buildKdfInfo(byte[] algorithmId, byte[] partyU, byte[] partyV, byte[] suppPub, byte[] suppPriv)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : new byte[][] { algorithmId, partyU, partyV }) {
			int length = part == null ? 0 : part.length;
			out.write(length >>> 24);
			out.write(length >>> 16);
			out.write(length >>> 8);
			out.write(length);
			if (length > 0)
				out.write(part, 0, length);
		}
		if (suppPub != null)
			out.write(suppPub, 0, suppPub.length);
		if (suppPriv != null)
			out.write(suppPriv, 0, suppPriv.length);
		return out.toByteArray();
	}

	private X9ECParameters parameters()
	{
		String name = getCurveName(curveId);
		X9ECParameters p = name.length() == 0 || isEdwards() || isMontgomery() ? null : CustomNamedCurves.getByName(name);
		if (p == null)
			p = name.length() == 0 ? null : org.bouncycastle.asn1.x9.ECNamedCurveTable.getByName(name);
		if (p == null)
			throw new ProtocolException(101, "Invalid EC curve.");
		return p;
	}

	/**
	 * The curve's domain parameters; Edwards and Montgomery curves give their field prime and the
	 * order of their base point only.
	 */
	public CurveParams getCurveParams()
	{
		CurveParams params = new CurveParams();
		if (isCurve25519()) {
			params.prime = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19)).toByteArray();
			params.order = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493")).toByteArray();
		}
		else if (isCurve448()) {
			params.prime = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224)).subtract(BigInteger.ONE).toByteArray();
			params.order = BigInteger.ONE.shiftLeft(446).subtract(new BigInteger(
				"13818066809895115352007386748515426880336692474882178609894547503885")).toByteArray();
		}
		else {
			X9ECParameters p = parameters();
			int size = getFieldSize();
			params.fieldType = CurveParams.PRIME_FIELD;
			params.prime = p.getCurve().getField().getCharacteristic().toByteArray();
			params.coeffA = toFixedLength(p.getCurve().getA().toBigInteger().toByteArray(), size);
			params.coeffB = toFixedLength(p.getCurve().getB().toBigInteger().toByteArray(), size);
			params.gx = toFixedLength(p.getG().getAffineXCoord().toBigInteger().toByteArray(), size);
			params.gy = toFixedLength(p.getG().getAffineYCoord().toBigInteger().toByteArray(), size);
			params.order = p.getN().toByteArray();
			params.cofactor = p.getH().intValue();
			params.scalarFactor = params.cofactor;
		}
		return params;
	}

	/**
	 * An AsymmetricKey holds elliptic curve keys alone, never an RSA or a DSA key.
	 */
	public boolean isRsa()
	{
		return false;
	}

	public boolean isDsa()
	{
		return false;
	}

	public boolean isEd25519()
	{
		return curveId == 3;
	}

	public boolean isEd448()
	{
		return curveId == 4;
	}

	public boolean isX25519()
	{
		return curveId == 5;
	}

	public boolean isX448()
	{
		return curveId == 6;
	}

	public boolean isEdwards()
	{
		return isEd25519() || isEd448();
	}

	public boolean isMontgomery()
	{
		return isX25519() || isX448();
	}

	public boolean isCurve25519()
	{
		return isEd25519() || isX25519();
	}

	public boolean isCurve448()
	{
		return isEd448() || isX448();
	}

	public int getFieldSize()
	{
		return getKeyByteLength(curveId);
	}

	public int getKeyLength()
	{
		return getKeyByteLength(curveId);
	}

	public int getCoordinateLength()
	{
		return getKeyByteLength(curveId);
	}

	public boolean hasPublic()
	{
		if (isEdwards() || isMontgomery())
			return encodedPublic != null && encodedPublic.length > 0;
		return publicX != null && publicY != null;
	}

	private boolean hasPrivate()
	{
		return privateKey != null && privateKey.length > 0;
	}

	/**
	 * True once the key names a known curve and holds key material on it.
	 */
	public boolean hasCurve()
	{
		return getKeyByteLength(curveId) > 0 && (hasPublic() || hasPrivate());
	}

	public boolean isPrivateOnly()
	{
		return hasPrivate() && !hasPublic();
	}

	public byte[] getPrivateScalar()
	{
		return privateKey;
	}

	/**
	 * Edwards and Montgomery public keys are held in their compressed encoding only.
	 */
	public boolean isCompressed()
	{
		return isEdwards() || isMontgomery();
	}

	/**
	 * Fills in the public part from the private one.
	 */
	public void computePublicKey()
	{
		if (!hasPrivate())
			throw new ProtocolException(102, "No private key to compute the public key from.");
		switch (curveId) {
			case 3:
				encodedPublic = new Ed25519PrivateKeyParameters(privateKey, 0).generatePublicKey().getEncoded();
				break;
			case 4:
				encodedPublic = new Ed448PrivateKeyParameters(privateKey, 0).generatePublicKey().getEncoded();
				break;
			case 5:
				encodedPublic = new X25519PrivateKeyParameters(privateKey, 0).generatePublicKey().getEncoded();
				break;
			case 6:
				encodedPublic = new X448PrivateKeyParameters(privateKey, 0).generatePublicKey().getEncoded();
				break;
			default:
				ECPoint q = parameters().getG().multiply(new BigInteger(1, privateKey)).normalize();
				publicX = toFixedLength(q.getAffineXCoord().toBigInteger().toByteArray(), getFieldSize());
				publicY = toFixedLength(q.getAffineYCoord().toBigInteger().toByteArray(), getFieldSize());
		}
	}

	/**
	 * The public point in SEC 1 form (0x04 X Y, or 0x02/0x03 X when compressed); the raw public
	 * key of an Edwards or Montgomery curve.
	 */
	public byte[] encodePublic(boolean compressed)
	{
		if (isEdwards() || isMontgomery())
			return encodedPublic == null ? null : encodedPublic.clone();
		if (!hasPublic())
			throw new ProtocolException(102, "No public key.");
		return parameters().getCurve().createPoint(new BigInteger(1, publicX), new BigInteger(1, publicY)).getEncoded(compressed);
	}

	public byte[] encodePoint(boolean compressed)
	{
		return encodePublic(compressed);
	}

	/**
	 * Takes the public point from its SEC 1 form, compressed or not, or the raw public key of an
	 * Edwards or Montgomery curve.
	 */
	public void decodePublicKey(byte[] point) throws CryptoException
	{
		if (isEdwards() || isMontgomery()) {
			if (point == null || point.length != getKeyLength())
				throw new CryptoException("Invalid public key length.");
			encodedPublic = point.clone();
			return;
		}
		ECPoint q;
		try {
			q = parameters().getCurve().decodePoint(point).normalize();
		}
		catch (IllegalArgumentException ex) {
			throw new CryptoException("Invalid EC point: " + ex.getMessage());
		}
		publicX = toFixedLength(q.getAffineXCoord().toBigInteger().toByteArray(), getFieldSize());
		publicY = toFixedLength(q.getAffineYCoord().toBigInteger().toByteArray(), getFieldSize());
	}

	public void setPoint(byte[] point)
	{
		try {
			decodePublicKey(point);
		}
		catch (CryptoException ex) {
			throw new ProtocolException(ex);
		}
	}

	/**
	 * Whether the curve is known and, when checkParams is set or validation is strict, the public
	 * point lies on it and the private scalar is below the group order.
	 */
	public boolean isValidCurve(boolean checkParams)
	{
		if (getKeyByteLength(curveId) == 0)
			return false;
		if (!(checkParams || strictValidation) || isEdwards() || isMontgomery())
			return true;
		X9ECParameters p = parameters();
		if (privateKey != null) {
			BigInteger d = new BigInteger(1, privateKey);
			if (d.signum() == 0 || d.compareTo(p.getN()) >= 0)
				return false;
		}
		if (hasPublic()) {
			try {
				return p.getCurve().createPoint(new BigInteger(1, publicX), new BigInteger(1, publicY)).isValid();
			}
			catch (IllegalArgumentException ex) {
				return false;
			}
		}
		return true;
	}

	public void setStrictValidation(boolean strictValidation)
	{
		this.strictValidation = strictValidation;
	}

	/**
	 * The other party's key for an agreement; it must be on the same curve.
	 */
	public void setPeerKey(AsymmetricKey peer) throws CryptoException
	{
		if (peer == null || !peer.hasPublic())
			throw new CryptoException("The partner key has no public key.");
		if (peer.curveId != curveId)
			throw new CryptoException("The partner key is on another curve.");
		if (!peer.isValidCurve(true))
			throw new CryptoException("The partner key is not a valid point on the curve.");
		this.peerKey = peer;
	}

	/**
	 * Loads a key from its CNG ECC key blob: the magic "ECS" (ECDSA) or "ECK" (ECDH) with a digit,
	 * 1 and 2 for P-256, 3 and 4 for P-384, 5 and 6 for P-521, the even ones holding the private
	 * key; the key length as a little-endian int; then X, Y and, for a private blob, d, each that
	 * long.
	 */
	public void setKeyData(byte[] blob)
	{
		if (blob == null || blob.length < 8 || blob[0] != 'E' || blob[1] != 'C' || (blob[2] != 'S' && blob[2] != 'K')
				|| blob[3] < '1' || blob[3] > '6')
			throw new ProtocolException(101, "Invalid EC key blob.");
		int number = blob[3] - '1';
		int curve = number / 2;
		boolean withPrivate = number % 2 == 1;
		int length = (blob[4] & 0xFF) | (blob[5] & 0xFF) << 8 | (blob[6] & 0xFF) << 16 | (blob[7] & 0xFF) << 24;
		if (length != CURVE_BYTES[curve] || blob.length != 8 + length * (withPrivate ? 3 : 2))
			throw new ProtocolException(101, "Invalid EC key blob length.");
		clear();
		curveId = curve;
		publicX = Arrays.copyOfRange(blob, 8, 8 + length);
		publicY = Arrays.copyOfRange(blob, 8 + length, 8 + 2 * length);
		if (withPrivate)
			privateKey = Arrays.copyOfRange(blob, 8 + 2 * length, 8 + 3 * length);
	}

	/**
	 * The key as a CNG ECC key blob (see setKeyData), for ECDH or ECDSA, with the private key when
	 * includePrivate is set and the key has one.
	 */
	public byte[] exportKey(boolean includePrivate, boolean ecdh)
	{
		if (curveId < 0 || curveId > 2)
			throw new ProtocolException(101, "Only P-256, P-384 and P-521 keys have a key blob.");
		if (!hasPublic())
			computePublicKey();
		boolean withPrivate = includePrivate && hasPrivate();
		int length = CURVE_BYTES[curveId];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('E');
		out.write('C');
		out.write(ecdh ? 'K' : 'S');
		out.write('1' + 2 * curveId + (withPrivate ? 1 : 0));
		for (int i = 0; i < 4; i++)
			out.write(length >>> (8 * i));
		out.write(toFixedLength(publicX, length), 0, length);
		out.write(toFixedLength(publicY, length), 0, length);
		if (withPrivate)
			out.write(toFixedLength(privateKey, length), 0, length);
		return out.toByteArray();
	}

	public void copyFrom(AsymmetricKey key, boolean withPrivate)
	{
		curveId = key.curveId;
		publicX = copy(key.publicX);
		publicY = copy(key.publicY);
		encodedPublic = copy(key.encodedPublic);
		privateKey = withPrivate ? copy(key.privateKey) : null;
		strictValidation = key.strictValidation;
	}

	public void clear()
	{
		curveId = -1;
		if (privateKey != null)
			Arrays.fill(privateKey, (byte)0);
		privateKey = null;
		publicX = null;
		publicY = null;
		encodedPublic = null;
		peerKey = null;
	}

	private static byte[] copy(byte[] data)
	{
		return data == null ? null : data.clone();
	}
}
