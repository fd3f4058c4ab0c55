package JalraTor;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.KeyAgreement;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

/**
 * ECDSA and ECDH on the Weierstrass curves of AsymmetricKey over the platform's crypto providers:
 * the named provider, or Bouncy Castle when none is named. Hashes are signed as given; mode 0
 * writes signatures as r and s back to back, each the field size long, any other mode in DER, as
 * EciesCipher does. Shared secrets go through the same derivations as EciesCipher's.
 */
public class PlatformEcEngine {
	private static final Provider DEFAULT_PROVIDER = new BouncyCastleProvider();

	private final String algorithm;
	private final String providerName;
	private AsymmetricKey key = new AsymmetricKey();
	private int mode;

	public PlatformEcEngine(String algorithm, String providerName) {
		this.algorithm = algorithm;
		this.providerName = providerName == null ? "" : providerName;
	}

	public void setKey(AsymmetricKey key) throws CryptoException {
		if (key == null || !key.hasCurve())
			throw new CryptoException("ECC key not set.");
		this.key = key;
	}

	public void reset() {
		key = new AsymmetricKey();
	}

	public void initCurve(int curveId) {
		key = new AsymmetricKey();
		key.curveId = curveId;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * A new key pair on the curve set by initCurve; compressed keeps the public point in its
	 * compressed form as well.
	 */
	public AsymmetricKey generate(boolean compressed) throws CryptoException {
		KeyPair pair;
		try {
			KeyPairGenerator generator = providerName.length() == 0
				? KeyPairGenerator.getInstance(algorithm, DEFAULT_PROVIDER) : KeyPairGenerator.getInstance(algorithm, providerName);
			generator.initialize(curveSpec());
			pair = generator.generateKeyPair();
		}
		catch (Exception ex) {
			throw new CryptoException("ECC error: Could not generate key: " + ex.getMessage());
		}
		AsymmetricKey result = new AsymmetricKey();
		result.curveId = key.curveId;
		int size = result.getFieldSize();
		result.privateKey = AsymmetricKey.toFixedLength(((ECPrivateKey)pair.getPrivate()).getD().toByteArray(), size);
		org.bouncycastle.math.ec.ECPoint q = ((ECPublicKey)pair.getPublic()).getQ().normalize();
		result.publicX = AsymmetricKey.toFixedLength(q.getAffineXCoord().toBigInteger().toByteArray(), size);
		result.publicY = AsymmetricKey.toFixedLength(q.getAffineYCoord().toBigInteger().toByteArray(), size);
		if (compressed)
			result.encodedPublic = result.encodePublic(true);
		key = result;
		return result;
	}

	public byte[] sign(byte[] hash, String hashAlgorithm) throws CryptoException {
		if (hash == null)
			throw new NullParameterException("rgbHash");
		if (key.privateKey == null)
			throw new CryptoException("Cannot sign without a private key.");
		byte[] der;
		try {
			Signature signature = newSignature();
			signature.initSign(privateKey());
			signature.update(hash);
			der = signature.sign();
		}
		catch (Exception ex) {
			throw new CryptoException("ECC error: Could not generate signature: " + ex.getMessage());
		}
		if (mode != 0)
			return der;
		SplitBytes split = new SplitBytes();
		CryptoUtils.trySplit(der, split);
		int size = key.getFieldSize();
		byte[] raw = new byte[2 * size];
		System.arraycopy(AsymmetricKey.toFixedLength(split.r, size), 0, raw, 0, size);
		System.arraycopy(AsymmetricKey.toFixedLength(split.s, size), 0, raw, size, size);
		return raw;
	}

	/**
	 * Takes a DER signature, or r and s back to back.
	 */
	public boolean verify(byte[] hash, String hashAlgorithm, byte[] signatureValue) throws CryptoException {
		if (hash == null)
			throw new NullParameterException("rgbHash");
		if (signatureValue == null)
			throw new NullParameterException("rgbSignature");
		if (!key.hasPublic())
			throw new CryptoException("Specified ECC parameters are invalid.");
		byte[] der = signatureValue;
		SplitBytes split = new SplitBytes();
		if (!CryptoUtils.trySplit(signatureValue, split)) {
			int half = signatureValue.length / 2;
			byte[] r = new byte[half];
			byte[] s = new byte[signatureValue.length - half];
			System.arraycopy(signatureValue, 0, r, 0, half);
			System.arraycopy(signatureValue, half, s, 0, s.length);
			der = CryptoUtils.encodeDerSignature(r, s);
		}
		try {
			Signature signature = newSignature();
			signature.initVerify(publicKey(key));
			signature.update(hash);
			return signature.verify(der);
		}
		catch (java.security.SignatureException ex) {
			return false;
		}
		catch (Exception ex) {
			throw new CryptoException("ECC error: Could not verify signature: " + ex.getMessage());
		}
	}

	/**
	 * The shared secret with the peer: algorithm 12 takes a 48-byte master secret through the TLS
	 * PRF (label partyU, a 64-byte seed partyV), 99 the bare secret.
	 */
	public byte[] deriveKey(AsymmetricKey peer, int alg, byte[] partyU, byte[] partyV, byte[] macKey) throws CryptoException {
		if (alg == 12) {
			if (partyU == null || partyV == null || partyV.length == 0 || partyU.length == 0)
				throw new CryptoException("TLSSeed and TLSLabel must be set.");
			if (partyV.length != 64)
				throw new CryptoException("TLSSeed must be 64 bytes long.");
			byte[] seed = new byte[partyU.length + partyV.length];
			System.arraycopy(partyU, 0, seed, 0, partyU.length);
			System.arraycopy(partyV, 0, seed, partyU.length, partyV.length);
			return TlsPrf.compute(agree(peer), seed, 48);
		}
		if (alg == 99)
			return agree(peer);
		throw new CryptoException("Unsupported key derivation function: " + alg);
	}

	/**
	 * The shared secret through the concatenation KDF of NIST SP 800-56A with the named digest
	 * (SHA256 when empty): one block, H(counter 1 || Z || other info).
	 */
	public byte[] deriveKeyWithLabel(AsymmetricKey peer, String digestName, byte[] algorithmId, byte[] partyU, byte[] partyV,
			byte[] suppPub, byte[] suppPriv) throws CryptoException {
		byte[] z = agree(peer);
		byte[] info = AsymmetricKey.buildKdfInfo(algorithmId, partyU, partyV, suppPub, suppPriv);
		String name = digestName == null || digestName.length() == 0 ? "SHA256" : digestName;
		ByteTransform digest = CryptoUtils.getDigest(name);
		digest.update(new byte[] { 0, 0, 0, 1 });
		digest.update(z);
		return digest.finishTransform(info, 0, info.length);
	}

	private byte[] agree(AsymmetricKey peer) throws CryptoException {
		if (key.privateKey == null)
			throw new CryptoException("ECC key not set.");
		key.setPeerKey(peer);
		try {
			KeyAgreement agreement = providerName.length() == 0
				? KeyAgreement.getInstance("ECDH", DEFAULT_PROVIDER) : KeyAgreement.getInstance("ECDH", providerName);
			agreement.init(privateKey());
			agreement.doPhase(publicKey(peer), true);
			return AsymmetricKey.toFixedLength(agreement.generateSecret(), key.getFieldSize());
		}
		catch (Exception ex) {
			throw new CryptoException("ECC error: Could not derive the shared secret: " + ex.getMessage());
		}
	}

	private ECNamedCurveParameterSpec curveSpec() throws CryptoException {
		ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(AsymmetricKey.getCurveName(key.curveId));
		if (spec == null)
			throw new CryptoException("Unsupported curve: " + key.curveId);
		return spec;
	}

	private PrivateKey privateKey() throws Exception {
		return keyFactory().generatePrivate(new ECPrivateKeySpec(new BigInteger(1, key.privateKey), curveSpec()));
	}

	private PublicKey publicKey(AsymmetricKey of) throws Exception {
		ECNamedCurveParameterSpec spec = curveSpec();
		return keyFactory().generatePublic(new ECPublicKeySpec(spec.getCurve().createPoint(
			new BigInteger(1, of.publicX), new BigInteger(1, of.publicY)), spec));
	}

	private KeyFactory keyFactory() throws Exception {
		return providerName.length() == 0 ? KeyFactory.getInstance(algorithm, DEFAULT_PROVIDER) : KeyFactory.getInstance(algorithm, providerName);
	}

	private Signature newSignature() throws Exception {
		return providerName.length() == 0 ? Signature.getInstance("NONEwithECDSA", DEFAULT_PROVIDER) : Signature.getInstance("NONEwithECDSA", providerName);
	}
}
