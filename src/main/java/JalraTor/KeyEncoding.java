package JalraTor;

/**
 * A key of one of the kinds the certificate code reads and writes, by type: 1 RSA (rsaKey),
 * 2 DSA (dsaKey), 3 EC and 4 EdDSA (eddsaKey). A key that signs only as raw bytes holds them in
 * rawSigningKey; encoded holds the key text that was read or written.
 */
public class KeyEncoding {
	public int type;
	public CryptoKey rsaKey = new CryptoKey();
	public DsaKey dsaKey = new DsaKey();
	public AsymmetricKey eddsaKey = new AsymmetricKey();
	public byte[] rawSigningKey;
	public String encoded = "";

	public boolean isRsa() {
		return type == 1;
	}

	public boolean isDsa() {
		return type == 2;
	}

	public boolean isEddsa() {
		return type == 3 || type == 4;
	}

	public boolean hasRawSigningKey() {
		return rawSigningKey != null && rawSigningKey.length > 0;
	}

	public boolean hasPrivateKey() {
		if (isRsa())
			return has(rsaKey.privateExponent);
		if (isDsa())
			return has(dsaKey.privateX);
		if (isEddsa())
			return has(eddsaKey.privateKey);
		return hasRawSigningKey();
	}

	/**
	 * Copies of the RSA key: with its private values, or (Params) the public ones alone.
	 */
	public CryptoKey exportRsaKey() {
		CryptoKey key = exportRsaKeyParams();
		key.privateExponent = rsaKey.privateExponent;
		key.primeP = rsaKey.primeP;
		key.primeQ = rsaKey.primeQ;
		key.exponentP = rsaKey.exponentP;
		key.exponentQ = rsaKey.exponentQ;
		key.crtCoefficient = rsaKey.crtCoefficient;
		return key;
	}

	public CryptoKey exportRsaKeyParams() {
		CryptoKey key = new CryptoKey();
		key.modulus = rsaKey.modulus;
		key.publicExponent = rsaKey.publicExponent;
		return key;
	}

	/**
	 * Copies of the DSA key: with its private value, or (Params) the public values alone.
	 */
	public DsaKey exportDsaKey() {
		DsaKey key = exportDsaKeyParams();
		key.privateX = dsaKey.privateX;
		return key;
	}

	public DsaKey exportDsaKeyParams() {
		DsaKey key = new DsaKey();
		key.prime = dsaKey.prime;
		key.subprime = dsaKey.subprime;
		key.generator = dsaKey.generator;
		key.publicY = dsaKey.publicY;
		return key;
	}

	/**
	 * The same key with its private part left out.
	 */
	public KeyEncoding getPublicKey() {
		KeyEncoding key = new KeyEncoding();
		key.type = type;
		key.rsaKey = exportRsaKeyParams();
		key.dsaKey = exportDsaKeyParams();
		key.eddsaKey.curveId = eddsaKey.curveId;
		key.eddsaKey.publicX = eddsaKey.publicX;
		key.eddsaKey.publicY = eddsaKey.publicY;
		key.eddsaKey.encodedPublic = eddsaKey.encodedPublic;
		return key;
	}

	/**
	 * The public material of the key: modulus and exponent for RSA, y for DSA, the public point
	 * or encoded public key for EC and EdDSA.
	 */
	private byte[] publicMaterial() {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[][] parts = isRsa() ? new byte[][] {rsaKey.modulus, rsaKey.publicExponent}
				: isDsa() ? new byte[][] {dsaKey.publicY}
				: new byte[][] {eddsaKey.publicX, eddsaKey.publicY, eddsaKey.encodedPublic};
		for (byte[] part : parts) {
			if (has(part))
				out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/**
	 * True when key is of the same type with the same public material.
	 */
	public boolean matches(KeyEncoding key) {
		return key != null && key.type == type && java.util.Arrays.equals(key.publicMaterial(), publicMaterial());
	}

	/**
	 * The key's id: the SHA-1 of its public material, in hex.
	 */
	public String getId() {
		StringBuilder id = new StringBuilder();
		for (byte b : CryptoFacade.digestOnce("SHA1", publicMaterial()))
			id.append(String.format("%02X", b & 0xFF));
		return id.toString();
	}

	private static boolean has(byte[] value) {
		return value != null && value.length > 0;
	}
}
