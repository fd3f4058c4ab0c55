/*
 * Holds the signing algorithm and the certificate-inclusion flags for a JOSE header, and turns
 * them into header fields. The algorithm is kept as an int code: algorithmFromName and
 * algorithmName translate in both directions, and the is* methods classify the code. appendFields
 * writes "alg". Then, depending on bits in includeFlags, it reloads the encoded certificates from
 * certificate and the header text, and sets the certificate, chain or thumbprint parameters. reset
 * returns to code 0 with no flags set.
 */
package JalraTor;

import java.util.Vector;

class JwsAlgorithm extends JoseHeaderBase {
	
	/**
	 * Codes: 0–2 are HMAC, 3–5 and 9–11 are RSA, 6–8 and 12 are ECDSA, 99 is none, and -1 means
	 * the name was not recognised.
	 */
	private int algorithm;
	/**
	 * Bit set: 0x1 is certificate, 0x2 is chain, 0x4 is thumbprint and 0x8 is JWK. For example, 5
	 * asks for certificate and thumbprint.
	 */
	private int includeFlags;
	private TextBuffer header = new TextBuffer();

	public JwsAlgorithm() {
		reset();
	}

	public int getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
	}

	public String getAlgorithmName(){
		return algorithmName(this.algorithm);
	}
	public void setAlgorithmName(String value) {
		// A name that is not recognised stores -1, so isInvalid becomes true and getAlgorithmName
		// returns "".
		this.algorithm = algorithmFromName(value);
	}

	@Override
	public void reset() {
		super.reset();
		// Code 0 means a reset object reports HS256.
		this.algorithm = 0;
		this.includeFlags = 0;
		this.header.clear();
	}

	public boolean isHmac() {
		return this.algorithm == 0 || this.algorithm == 1 || this.algorithm == 2;
	}

	public boolean isRsa() {
		return this.algorithm == 3 || this.algorithm == 4 || this.algorithm == 5 || this.algorithm == 9 || this.algorithm == 10 || this.algorithm == 11;
	}

	public boolean isEcdsa() {
		return this.algorithm == 6 || this.algorithm == 7 || this.algorithm == 8 || this.algorithm == 12;
	}

	public boolean isNone() {
		return this.algorithm == 99;
	}

	public boolean isInvalid() {
		return this.algorithm == -1;
	}

	public void setHeader(String headerText) {
		this.header.setText(headerText);
	}

	public String getHeader() {
		return header.getText();
	}

	public void setFlags(int value) {
		this.includeFlags = value;
	}

	public int getFlags() {
		return this.includeFlags;
	}

	public boolean hasCertificateFlag() {
		return (this.includeFlags & 0x1) != 0;
	}

	public boolean hasChainFlag() {
		return (this.includeFlags & 0x2) != 0;
	}

	public boolean hasThumbprintFlag() {
		return (this.includeFlags & 0x4) != 0;
	}

	public boolean hasJwkFlag() {
		return (this.includeFlags & 0x8) != 0;
	}

	@Override
	protected void appendFields(Vector parameters) {
		addField(parameters, "alg", getAlgorithmName(), 2);
		if (getFlags() != 0 && (isEcdsa() || isRsa())) {
			// The certificate, chain and thumbprint flags all need a certificate with an encoded
			// form; without one, error 205 is raised before anything is loaded.
			if ((hasCertificateFlag() || hasChainFlag() || hasThumbprintFlag()) && (certificate.isEmpty() || StringUtil2.isEmpty(certificate.getEncoded()))) {
				throw new ProtocolException(205, "Certificate must be set to an X.509 certificate for the specified IncludeCertificateFormat.");
			}
			
			// The encoded list is rebuilt: it is cleared, the chain is loaded for certificate
			// using the header text, and each entry is added base64-encoded in load order.
			clearEncodedCertificates();
			Vector certs = new Vector();
			CertificateChainLoader.load(certificate, this.header.getText(), certs);
			for (int i = 0; i < certs.size(); i++) {
				addEncodedCertificate(StringUtils3.base64Encode(((Certificate2)certs.get(i)).getEncoded()));
			}
		}
		// Read after the reload above. When the flags are 0, or the algorithm is HMAC or none, the
		// list that was already held is used as is.
		StringList certificateChain = getEncodedCertificates();
		if (hasCertificateFlag() && (isRsa() || isEcdsa())) {
			TextBuffer sb = new TextBuffer();
			joinCertificates(certificateChain, sb);
			setCertificateParameter(sb.getText());
		}
		// 7 selects the certificate store type used to load the first encoded certificate
		if (hasChainFlag()) {
			// The chain and thumbprint are both derived from the first encoded certificate only.
			setChainParameter(new Certificate2(7, certificateChain.get(0), "", "*").getChain());
		}
		if (hasThumbprintFlag()) {
			setThumbprintParameter(new Certificate2(7, certificateChain.get(0), "", "*").getThumbprint());
		}
		if (hasJwkFlag()) {
			// Error 206 is raised after the other parameters have already been set on this object.
			throw new ProtocolException(206, "JWK is not yet implemented for IncludeCertificateFormat.");
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	private static int algorithmFromName(String algorithm) {
		TextBuffer sb = new TextBuffer();
		sb.setText(algorithm);

		// The tests run in order and the first match decides the code.
		if (sb.matches("HS256"))
			return 0;
		if (sb.matches("HS384"))
			return 1;
		if (sb.matches("HS512"))
			return 2;
		if (sb.matches("RS256"))
			return 3;
		if (sb.matches("RS384"))
			return 4;
		if (sb.matches("RS512"))
			return 5;
		if (sb.matches("ES256"))
			return 6;
		if (sb.matches("ES384"))
			return 7;
		if (sb.matches("ES512"))
			return 8;
		if (sb.matches("PS256"))
			return 9;
		if (sb.matches("PS384"))
			return 10;
		if (sb.matches("PS512"))
			return 11;
		if (sb.matches("none"))
			return 99;
		if (sb.matches("ES256K"))
			return 12;
		return -1;
	}
	
	private static String algorithmName(int algorithm) {
		switch (algorithm) {
		case 0:
				return "HS256";
		case 1:
			return "HS384";
		case 2:
			return "HS512";
		case 3:
			return "RS256";
		case 4:
			return "RS384";
		case 5:
			return "RS512";
		case 6:
			return "ES256";
		case 7:
			return "ES384";
		case 8:
			return "ES512";
		case 9:
			return "PS256";
		case 10:
			return "PS384";
		case 11:
			return "PS512";
		case 99:
			return "none";
		case 12:
			return "ES256K";
		}
		// Any code not listed, including -1, gives an empty name.
		return "";
	}
}
