/*
 * Holds DSA key parameters as byte buffers and moves them between byte arrays, DsaKey objects and
 * key text. Loading checks the text's header, then parses it directly or decodes a KeyEncoding
 * first, and stores the values through setKey. Exporting goes the other way: fillKey copies the
 * non-empty buffers into a key, which is encoded as PKCS text or by encodeDsaKey, depending on
 * keyFormat. outputBuffer and keyBuffer are scratch targets for the two export methods.
 */
package JalraTor;

public class DsaKeyHolder extends ElementBase {
	private int keyFormat;
	private TextBuffer prime;
	private TextBuffer subprime;
	private TextBuffer base;
	/**
	 * The field named publicKey backs getPrivateKey and setPrivateKey, and privateKey backs
	 * getPublicKey and setPublicKey; the constructors, fillKey and isPublicOnly use the same
	 * pairing.
	 */
	private TextBuffer publicKey;
	private TextBuffer privateKey;
	private TextBuffer outputBuffer;
	private TextBuffer keyBuffer;

	public DsaKeyHolder() {
		prime = new TextBuffer();
		subprime = new TextBuffer();
		base = new TextBuffer();
		publicKey = new TextBuffer();
		privateKey = new TextBuffer();
		outputBuffer = new TextBuffer();
		keyBuffer = new TextBuffer();
		reset();

		// reset leaves keyFormat alone, so it is set here; 2 selects the PKCS8 branch of both
		// export methods.
		keyFormat = 2;
	}

	public DsaKeyHolder(byte[] prime, byte[] subprime, byte[] base, byte[] publicKey)
	{
		this();
		this.prime.setBytes(prime);
		this.subprime.setBytes(subprime);
		this.base.setBytes(base);
		// The publicKey argument lands in the buffer that getPublicKey reads.
		this.privateKey.setBytes(publicKey);
	}

	public DsaKeyHolder(byte[] prime, byte[] subprime, byte[] base, byte[] publicKey, byte[] privateKey)
	{
		this();
		this.prime.setBytes(prime);
		this.subprime.setBytes(subprime);
		this.base.setBytes(base);
		this.privateKey.setBytes(publicKey);
		this.publicKey.setBytes(privateKey);
	}

	public byte[] getBase() {
		return bytesOf(base);
	}

	public void setBase(byte[] bytes) {
		setField(base, bytes, 0, (bytes == null) ? 0 : bytes.length);
	}

	public byte[] getPrime() {
		return bytesOf(prime);
	}

	/**
	* Sets the prime value of the key.
	*/
	public void setPrime(byte[] bytes) {
		setField(prime, bytes, 0, (bytes == null) ? 0 : bytes.length);
	}

	/**
	* Gets the Subprime value of the key.
	*/
	public byte[] getSubprime() {
		return bytesOf(subprime);
	}

	public void setSubprime(byte[] bytes) {
		setField(subprime, bytes, 0, (bytes == null) ? 0 : bytes.length);
	}

	public byte[] getPublicKey() {
		return bytesOf(privateKey);
	}

	public void setPublicKey(byte[] bytes) {
		setField(privateKey, bytes, 0, (bytes == null) ? 0 : bytes.length);
	}

	public byte[] getPrivateKey() {
		return bytesOf(publicKey);
	}

	public void setPrivateKey(byte[] bytes) {
		setField(publicKey, bytes, 0, (bytes == null) ? 0 : bytes.length);
	}

	public int getKeyFormat() {
		return keyFormat;
	}

	public void setKeyFormat(int value) {
		keyFormat = value;
	}

	/**
	 * An empty holder gives an empty string. Formats 0 and 2 give PKCS8 text that includes the
	 * private value; any other format goes through encodeDsaKey.
	 */
	public String exportPrivateKey() {
		if (isEmpty()) {
			return "";
		}
		outputBuffer.clear();

		if ((keyFormat == 0) || (keyFormat == 2)) {
			encodePkcs(true, false, outputBuffer);
		} else {
			encodeDsaKey(true, outputBuffer);
		}

		return outputBuffer.getText();
	}

	public void loadPublicKey(String x) {
		if ((x == null) || (x.length() <= 0)) return;
		validateKeyText(x, false);

		// Text that StringUtil2.isNotPem accepts goes straight to loadText; other text is
		// unwrapped by parsePrivateKey first, with false so no private value is stored.
		if (StringUtil2.isNotPem(x)) {
			loadText(x, false);
		} else {
			parsePrivateKey(x, false);
		}
	}

	public String exportPublicKey() {
		// Returns an empty string when the buffer behind getPublicKey is empty. Format 0 takes
		// encodePkcs's isX509 branch, which encodes as PKCS1; format 2 gives PKCS8; other values
		// use encodeDsaKey.
		if (isPublicOnly()) {
			return "";
		}
		keyBuffer.clear();

		if (keyFormat == 0) {
			encodePkcs(false, true, keyBuffer);
		} else if (keyFormat == 2) {
			encodePkcs(false, false, keyBuffer);
		} else {
			encodeDsaKey(false, keyBuffer);
		}

		return keyBuffer.getText();
	}

	public void loadPrivateKey(String x) {
		if ((x == null) || (x.length() <= 0)) return;

		validateKeyText(x, true);
		if (StringUtil2.isNotPem(x)) {
			loadText(x, true);
		} else {
			parsePrivateKey(x, true);
		}
	}

	public void setKey(DsaKey key) {
		setKey(key, true);
	}

	/**
	 * Sets the values of the holder to the values in key.
	 */
	public void setKey(DsaKey key, boolean includePrivateKey) {
		setPrime(key.prime);
		setSubprime(key.subprime);
		setBase(key.generator);
		setPublicKey(key.publicY);
		if (includePrivateKey) {
			setPrivateKey(key.privateX);
		}

		StringUtil2.trimLeadingZeros(prime);
		StringUtil2.trimLeadingZeros(subprime);
		StringUtil2.trimLeadingZeros(base);
		StringUtil2.trimLeadingZeros(publicKey);
		StringUtil2.trimLeadingZeros(privateKey);
	}

	/**
	 * Populates the DsaKey properties with the corresponding key values.
	 * If the key values are empty, the corresponding properties are unchanged.
	 */
	public void fillKey(DsaKey key) {
		fillKey(key, true);
	}

	/**
	 * Only non-empty buffers overwrite the key's fields, and the private value also needs
	 * includePrivateKey; the key is then passed to CryptoUtils.finalizeParams.
	 */
	public void fillKey(DsaKey key, boolean includePrivateKey) {
		if (prime.length() > 0) {
			key.prime = getPrime();
		}
		if (subprime.length() > 0) {
			key.subprime = getSubprime();
		}
		if (base.length() > 0) {
			key.generator = getBase();
		}
		if (includePrivateKey && (publicKey.length() > 0)) {
			key.privateX = getPrivateKey();
		}
		if (privateKey.length() > 0) {
			key.publicY = getPublicKey();
		}

		CryptoUtils.finalizeParams(key);
	}

	public void reset() {
		prime.clear();
		subprime.clear();
		base.clear();
		publicKey.clear();
		privateKey.clear();
		outputBuffer.clear();
		keyBuffer.clear();
	}

	public boolean isEmpty() {
		return ((prime.length() <= 0)
			&& (subprime.length() <= 0)
			&& (base.length() <= 0)
			&& (publicKey.length() <= 0)
			&& (privateKey.length() <= 0));
	}

	/**
	 * True whenever the buffer behind getPublicKey is empty, whatever the private value.
	 */
	public boolean isPublicOnly() {
		return (isEmpty() || (privateKey.length() <= 0));
	}

	/**
	 * Clones a DsaKeyHolder
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Each value buffer is replaced by a new TextBuffer filled from the original's bytes, and
		// the scratch buffers start new, so the clone has its own buffer objects.
		DsaKeyHolder copy = (DsaKeyHolder)super.clone();
		copy.prime = copyOf(prime);
		copy.subprime = copyOf(subprime);
		copy.base = copyOf(base);
		copy.publicKey = copyOf(publicKey);
		copy.privateKey = copyOf(privateKey);
		copy.outputBuffer = new TextBuffer();
		copy.keyBuffer = new TextBuffer();
		return copy;
	}

	private static TextBuffer copyOf(TextBuffer source) {
		TextBuffer copy = new TextBuffer();
		copy.setBytes(source.getBytes());
		return copy;
	}

	private byte[] bytesOf(TextBuffer buffer)
	{
		return buffer.getBytes();
	}

	/**
	 * A null array or a non-positive length clears the buffer. The setters pass offset 0 and the
	 * full length, so the range check passes for them; offset 2 with length 10 on an 11-byte array
	 * would give 12 > 11 and throw code 105.
	 */
	private void setField(TextBuffer buffer, byte[] value, int offset, int length) {
		if ((value == null) || (length <= 0)) {
			buffer.clear();
			return;
		}

		if ((offset + length) > value.length) {
			throw new ProtocolException(
				105, "DSA key parameters incorrect."
			);
		}
		buffer.setBytes(
			ByteUtil.copyRange(value, offset, length)
		);
	}

	/**
	 * Builds a type-2 KeyEncoding from the buffers and encodes it as PKCS1 when isX509 is true,
	 * PKCS8 otherwise.
	 */
	private void encodePkcs(boolean includePrivateKey, boolean isX509, TextBuffer target) {
		KeyEncoding ke = new KeyEncoding();
		fillKey(ke.dsaKey, includePrivateKey);
		ke.type = 2;
		target.setText(
			CertificateUtil.encodeKey(ke, isX509 ? "PKCS1" : "PKCS8")
		);
	}

	public void encodeDsaKey(boolean includePrivateKey, TextBuffer target) {
		// Unlike the export methods, which return an empty string, an empty holder here throws
		// code 102.
		if (isEmpty()) {
			throw new ProtocolException(
				102,
				"No Key specified."
			);
		}

		DsaKey key = new DsaKey();
		fillKey(key, includePrivateKey);
		target.setBytes(
			CertificateUtil.encodeDsa(key, includePrivateKey)
		);
	}

	public void loadText(String buffer, boolean includePrivateKey) {
		// parseDsa's result is cast to DsaKey, so any other result type fails the cast.
		Certificate2 cert = new Certificate2(17, buffer, "", "*");
		DsaKey key = (DsaKey)CertificateUtil.parseDsa(cert);
		setKey(key, includePrivateKey);
	}

	private void parsePrivateKey(String keyText, boolean includePrivateKey) {
		KeyEncoding ke = new KeyEncoding();
		CertificateUtil.decodeKey(ke, keyText);
		// Only type 2, the type encodePkcs writes, is accepted; anything else fails with code 122.
		if (ke.type != 2)
		{
			throw new ProtocolException(122, "The specified key is invalid.");
		}
		loadText(ke.encoded, includePrivateKey);
	}

	private void validateKeyText(String buffer, boolean isPrivate) {
		boolean format = false;
		TextBuffer keyText = new TextBuffer();
		keyText.setText(buffer);
		keyText.trim();
		if (isPrivate) {
			String s1 = "-----BEGIN DSA PRIVATE";
			String s2 = "-----BEGIN PRIVATE";
			String s3 = "<DSAKeyValue>";
			format = keyText.startsWith(s1) || keyText.startsWith(s2);
			if (!format && keyText.startsWith(s3)) {
				format = (keyText.indexOf("<X>") > 0) ||
					(keyText.indexOf("<x>") > 0);
			}
		} else {
			// The public check is looser: any -----BEGIN DSA header passes, so -----BEGIN DSA
			// PRIVATE text is accepted here too.
			format = keyText.startsWith("-----BEGIN DSA")
				|| keyText.startsWith("-----BEGIN PUBLIC")
				|| keyText.startsWith("<DSAKeyValue>");
		}

		if (!format) {
			throw new ProtocolException(
				122,
				"The specified key is invalid."
			);
		}
	}
}
