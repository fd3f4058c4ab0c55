package JalraTor;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * DSA over the platform's crypto providers: the named provider, or Bouncy Castle when none is
 * named. Hashes are signed as given (NONEwithDSA); signatures are r and s back to back, each as
 * long as q, the raw form DsaSigner2 writes by default.
 */
public class SignatureEngine {
	private static final Provider DEFAULT_PROVIDER = new BouncyCastleProvider();

	private final String algorithm;
	private final String providerName;
	private DsaKey key;
	private PrivateKey privateKey;
	private PublicKey publicKey;
	private int keySize = 2048;

	public SignatureEngine(String algorithm, String providerName) {
		this.algorithm = algorithm;
		this.providerName = providerName == null ? "" : providerName;
	}

	public void setKey(DsaKey key) throws CryptoException {
		if (key == null || key.prime == null || key.subprime == null || key.generator == null)
			throw new CryptoException("DSA parameters not set.");
		BigInteger p = new BigInteger(1, key.prime);
		BigInteger q = new BigInteger(1, key.subprime);
		BigInteger g = new BigInteger(1, key.generator);
		try {
			KeyFactory factory = providerName.length() == 0
				? KeyFactory.getInstance(algorithm, DEFAULT_PROVIDER) : KeyFactory.getInstance(algorithm, providerName);
			privateKey = key.privateX == null ? null
				: factory.generatePrivate(new DSAPrivateKeySpec(new BigInteger(1, key.privateX), p, q, g));
			publicKey = key.publicY == null ? null
				: factory.generatePublic(new DSAPublicKeySpec(new BigInteger(1, key.publicY), p, q, g));
		}
		catch (Exception ex) {
			throw new CryptoException("DSA error: " + ex.getMessage());
		}
		this.key = key;
	}

	public void initialize(int keySize) {
		this.keySize = keySize;
	}

	public DsaKey generateKeyPair(boolean includePrivate) throws CryptoException {
		KeyPair pair;
		try {
			KeyPairGenerator generator = providerName.length() == 0
				? KeyPairGenerator.getInstance(algorithm, DEFAULT_PROVIDER) : KeyPairGenerator.getInstance(algorithm, providerName);
			generator.initialize(keySize);
			pair = generator.generateKeyPair();
		}
		catch (Exception ex) {
			throw new CryptoException("DSA error: Could not generate key: " + ex.getMessage());
		}
		DSAPublicKey pub = (DSAPublicKey)pair.getPublic();
		DSAParams params = pub.getParams();
		DsaKey result = new DsaKey();
		result.prime = CryptoUtils.toByteArray(params.getP());
		result.subprime = CryptoUtils.toByteArray(params.getQ());
		result.generator = CryptoUtils.toByteArray(params.getG());
		result.publicY = CryptoUtils.toByteArray(pub.getY());
		if (includePrivate)
			result.privateX = CryptoUtils.toByteArray(((DSAPrivateKey)pair.getPrivate()).getX());
		setKey(result);
		return result;
	}

	/**
	 * Drops the keys; setKey must run again before the next signature.
	 */
	public void reset() {
		privateKey = null;
		publicKey = null;
	}

	public byte[] sign(byte[] hash, String hashAlgorithm) throws CryptoException {
		if (hash == null)
			throw new NullParameterException("hash");
		if (privateKey == null)
			throw new CryptoException("Cannot sign without a private key.");
		byte[] der;
		try {
			Signature signature = newSignature();
			signature.initSign(privateKey);
			signature.update(hash);
			der = signature.sign();
		}
		catch (Exception ex) {
			throw new CryptoException("DSA error: Could not generate signature: " + ex.getMessage());
		}
		ASN1Sequence seq = ASN1Sequence.getInstance(der);
		int length = (new BigInteger(1, key.subprime).bitLength() + 7) / 8;
		byte[] raw = new byte[2 * length];
		putFixed(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(), raw, 0, length);
		putFixed(ASN1Integer.getInstance(seq.getObjectAt(1)).getValue(), raw, length, length);
		return raw;
	}

	/**
	 * Takes the raw form that sign writes, or a DER SEQUENCE of r and s.
	 */
	public boolean verify(byte[] hash, String hashAlgorithm, byte[] signatureValue) throws CryptoException {
		if (hash == null)
			throw new NullParameterException("hash");
		if (signatureValue == null)
			throw new NullParameterException("signature");
		if (publicKey == null)
			throw new CryptoException("Cannot verify without a public key.");
		int length = (new BigInteger(1, key.subprime).bitLength() + 7) / 8;
		byte[] der = signatureValue;
		if (signatureValue.length == 2 * length) {
			byte[] r = new byte[length];
			byte[] s = new byte[length];
			System.arraycopy(signatureValue, 0, r, 0, length);
			System.arraycopy(signatureValue, length, s, 0, length);
			der = CryptoUtils.encodeDerSignature(r, s);
		}
		try {
			Signature signature = newSignature();
			signature.initVerify(publicKey);
			signature.update(hash);
			return signature.verify(der);
		}
		catch (java.security.SignatureException ex) {
			return false;
		}
		catch (Exception ex) {
			throw new CryptoException("DSA error: Could not verify signature: " + ex.getMessage());
		}
	}

	private Signature newSignature() throws Exception {
		String name = "NONEwith" + algorithm;
		return providerName.length() == 0 ? Signature.getInstance(name, DEFAULT_PROVIDER) : Signature.getInstance(name, providerName);
	}

	private static void putFixed(BigInteger value, byte[] out, int offset, int length) {
		byte[] bytes = CryptoUtils.toByteArray(value);
		System.arraycopy(bytes, 0, out, offset + length - bytes.length, bytes.length);
	}
}
