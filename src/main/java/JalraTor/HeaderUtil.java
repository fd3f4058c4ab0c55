package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * S/MIME messages (RFC 8551) through Bouncy Castle's CMS: signs (multipart/signed when detached,
 * else application/pkcs7-mime signed-data), verifies, encrypts for the recipient certificates and
 * decrypts with the certificate or the secondary one. The input is bytes, a stream, a file or a
 * data string with its headers; the output goes to the stream or file when one is set, else to
 * the output bytes, headers and data. IncludeInternalHeaders wraps the content in a MIME entity
 * before it is signed or encrypted, ParseInternalHeaders takes that entity apart again, and
 * IncludeHeaders writes the outer headers in front of the written output.
 */
class HeaderUtil extends SettingsBase {

	private Certificate2 certificate;
	private Certificate2 secondaryCertificate;
	private Certificate2 signerCertificate;
	private final Vector signerCertificates = new Vector();
	private final Vector recipientCertificates = new Vector();
	private String alias = "";
	private String signingAlgorithm = "SHA256";
	private String encryptionAlgorithm = "3DES";
	private boolean detached = true;
	private boolean encodeOutput = true;
	private boolean includeHeaders = true;
	private boolean includeInternalHeaders = true;
	private boolean parseInternalHeaders = true;
	private boolean usePss;
	private boolean useOaep;
	private boolean requirePss;
	private boolean requireOaep;
	private String oaepHashAlgorithm = "SHA1";
	private String oaepMgf1HashAlgorithm = "SHA1";
	private String inputHeaders = "";
	private byte[] inputBytes;
	private InputStream inputStream;
	private String inputFile = "";
	private OutputStream outputStream;
	private String outputFile = "";
	private String outputHeaders = "";
	private byte[] outputBytes = EMPTY_BYTES;

	public HeaderUtil(Object listener, Object syncObject) {
		super(syncObject);
	}

	public void setCertificate(Certificate2 certificate) {
		this.certificate = certificate;
	}

	public Certificate2 getCertificate() {
		return certificate;
	}

	public void setSigningKey(Certificate2 certificate) {
		setCertificate(certificate);
	}

	public Certificate2 getSigningKey() {
		return getCertificate();
	}

	public void setSecondaryCertificate(Certificate2 certificate) {
		this.secondaryCertificate = certificate;
	}

	public void setSignerCertificate(Certificate2 certificate) {
		this.signerCertificate = certificate;
	}

	public Certificate2 getSignerCertificate() {
		return signerCertificate;
	}

	public void setVerifyingKey(Certificate2 certificate) {
		setSignerCertificate(certificate);
	}

	public Certificate2 getVerifyingKey() {
		return getSignerCertificate();
	}

	public Vector getSignerCertificates() {
		return signerCertificates;
	}

	public Vector getRecipientCertificates() {
		return recipientCertificates;
	}

	public Vector getCertificates() {
		return getRecipientCertificates();
	}

	/**
	 * The store entry of the certificate that signs and decrypts.
	 */
	public void setAlias(String alias) {
		this.alias = alias == null ? "" : alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setSigningAlgorithm(String algorithm) {
		this.signingAlgorithm = algorithm == null || algorithm.length() == 0 ? "SHA256" : algorithm;
	}

	public void setEncryptionAlgorithm(String algorithm) {
		this.encryptionAlgorithm = algorithm;
	}

	public void setDetached(boolean detached) {
		this.detached = detached;
	}

	public void setEncodeOutput(boolean encodeOutput) {
		this.encodeOutput = encodeOutput;
	}

	public void setArmored(boolean armored) {
		setEncodeOutput(armored);
	}

	/**
	 * The message headers, or a whole message whose headers end at the first empty line.
	 */
	public void setInput(String headers) {
		this.inputHeaders = headers == null ? "" : headers;
	}

	public void setData(String data) {
		setInputBytes(data == null ? null : data.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void setInputBytes(byte[] input) {
		this.inputBytes = input;
		this.inputStream = null;
		this.inputFile = "";
	}

	public void setInputData(byte[] input) {
		setInputBytes(input);
	}

	public void setInputStream(InputStream input) {
		this.inputStream = input;
	}

	public void setInputFile(String file) {
		this.inputFile = file == null ? "" : file;
	}

	public void setOutputStream(OutputStream output) {
		this.outputStream = output;
	}

	public void setOutputFile(String file) {
		this.outputFile = file == null ? "" : file;
	}

	public String getOutputHeaders() {
		return outputHeaders;
	}

	public byte[] getOutputBytes() {
		return outputBytes;
	}

	public byte[] getOutputData() {
		return outputBytes;
	}

	public String configure(String setting) {
		return handleProperty(new PropertyReader(setting));
	}

	public String config(String setting) {
		return configure(setting);
	}

	public String handleProperty(PropertyReader property) throws ProtocolException {
		if (property.matches("IncludeHeaders")) {
			if (property.isQuery())
				return "" + includeHeaders;
			includeHeaders = property.getBoolean();
		} else if (property.matches("IncludeInternalHeaders")) {
			if (property.isQuery())
				return "" + includeInternalHeaders;
			includeInternalHeaders = property.getBoolean();
		} else if (property.matches("ParseInternalHeaders")) {
			if (property.isQuery())
				return "" + parseInternalHeaders;
			parseInternalHeaders = property.getBoolean();
		} else if (property.matches("UsePSS")) {
			if (property.isQuery())
				return "" + usePss;
			usePss = property.getBoolean();
		} else if (property.matches("UseOAEP")) {
			if (property.isQuery())
				return "" + useOaep;
			useOaep = property.getBoolean();
		} else if (property.matches("RequirePSS")) {
			if (property.isQuery())
				return "" + requirePss;
			requirePss = property.getBoolean();
		} else if (property.matches("RequireOAEP")) {
			if (property.isQuery())
				return "" + requireOaep;
			requireOaep = property.getBoolean();
		} else if (property.matches("OAEPRSAHashAlgorithm")) {
			if (property.isQuery())
				return oaepHashAlgorithm;
			oaepHashAlgorithm = property.getValue();
		} else if (property.matches("OAEPMGF1HashAlgorithm")) {
			if (property.isQuery())
				return oaepMgf1HashAlgorithm;
			oaepMgf1HashAlgorithm = property.getValue();
		} else {
			return processConfig(property);
		}
		return "";
	}

	/**
	 * True when the input headers name a signed message.
	 */
	public boolean checkPrimary() {
		String type = contentType(inputHeaders);
		return type.startsWith("multipart/signed") || type.contains("signed-data");
	}

	/**
	 * True when the input headers name an encrypted message.
	 */
	public boolean checkSecondary() {
		return contentType(inputHeaders).contains("enveloped-data");
	}

	public void sign() throws ProtocolException {
		synchronized (syncObject) {
			Certificate2 signer = keyCertificate(certificate);
			if (signer == null || signer.getPrivateKey() == null) {
				throw new ProtocolException(275, "Cannot sign: no certificate with a private key is set.");
			}
			String[] headers = splitHeaders(inputHeaders);
			byte[] content = readInput();
			if (includeInternalHeaders) {
				content = concat(entityHeaders(headers[1]), content);
			}
			byte[] signed;
			try {
				PrivateKey key = signer.getPrivateKey();
				X509Certificate x509 = signer.getX509Certificate();
				JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(signatureAlgorithm(key));
				JcaDigestCalculatorProviderBuilder digestBuilder = new JcaDigestCalculatorProviderBuilder();
				if (!usePlatformSecurityApi || usePss) {
					signerBuilder.setProvider(new BouncyCastleProvider());
					digestBuilder.setProvider(new BouncyCastleProvider());
				}
				CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
				generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestBuilder.build())
						.build(signerBuilder.build(key), x509));
				generator.addCertificates(new JcaCertStore(java.util.Collections.singletonList(x509)));
				signed = generator.generate(new CMSProcessableByteArray(content), !detached).getEncoded();
			} catch (Exception e) {
				throw new ProtocolException(e, 275, "Cannot sign: " + ProtocolException.getErrorText(e));
			}
			if (detached) {
				String boundary = "----=_Part_" + Long.toHexString(System.nanoTime());
				String micalg = "sha-" + signingAlgorithm.toUpperCase().replace("SHA", "").replace("-", "");
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				body.writeBytes(("--" + boundary + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				body.writeBytes(content);
				body.writeBytes(("\r\n--" + boundary + "\r\nContent-Type: application/pkcs7-signature; name=\"smime.p7s\"\r\n"
						+ "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"smime.p7s\"\r\n\r\n"
						+ encode(signed) + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
				writeOutput(withVersion(headers[0]) + "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg="
						+ micalg.toLowerCase() + "; boundary=\"" + boundary + "\"\r\n", body.toByteArray());
			} else {
				writeMessage(headers[0], "signed-data", signed);
			}
		}
	}

	public void verify() throws ProtocolException {
		synchronized (syncObject) {
			byte[][] message = readMessage();
			String headers = new String(message[0], StandardCharsets.ISO_8859_1);
			String type = contentType(headers);
			CMSSignedData signed;
			try {
				if (type.startsWith("multipart/signed")) {
					byte[][] parts = signedParts(message[1], parameter(getHeaderValue(headers, "Content-Type"), "boundary"));
					String signatureHeaders = new String(splitEntity(parts[1])[0], StandardCharsets.ISO_8859_1);
					signed = new CMSSignedData(new CMSProcessableByteArray(parts[0]), transferDecode(signatureHeaders, splitEntity(parts[1])[1]));
				} else {
					signed = new CMSSignedData(transferDecode(headers, message[1]));
				}
			} catch (Exception e) {
				throw new ProtocolException(e, 277, "Cannot read the signed message: " + ProtocolException.getErrorText(e));
			}
			List<X509Certificate> candidates = new ArrayList<>();
			if (signerCertificate != null) {
				candidates.add(signerCertificate.getX509Certificate());
			}
			for (Object c : signerCertificates) {
				candidates.add(((Certificate2)c).getX509Certificate());
			}
			try {
				JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
				for (Object c : signed.getCertificates().getMatches(null)) {
					candidates.add(converter.getCertificate((X509CertificateHolder)c));
				}
				for (SignerInformation info : signed.getSignerInfos().getSigners()) {
					X509Certificate match = null;
					for (X509Certificate candidate : candidates) {
						if (info.getSID().match(new JcaX509CertificateHolder(candidate))) {
							match = candidate;
							break;
						}
					}
					if (match == null) {
						throw new ProtocolException(278, "The signer's certificate was not found.");
					}
					if (requirePss && !PKCSObjectIdentifiers.id_RSASSA_PSS.getId().equals(info.getEncryptionAlgOID())) {
						throw new ProtocolException(279, "The message is not signed with RSASSA-PSS.");
					}
					JcaSimpleSignerInfoVerifierBuilder verifierBuilder = new JcaSimpleSignerInfoVerifierBuilder();
					if (!usePlatformSecurityApi || PKCSObjectIdentifiers.id_RSASSA_PSS.getId().equals(info.getEncryptionAlgOID())) {
						verifierBuilder.setProvider(new BouncyCastleProvider());
					}
					if (!info.verify(verifierBuilder.build(match))) {
						throw new ProtocolException(279, "The signature does not match the message.");
					}
					if (signerCertificate == null) {
						signerCertificate = new Certificate2(match.getEncoded());
					}
				}
			} catch (ProtocolException e) {
				throw e;
			} catch (Exception e) {
				throw new ProtocolException(e, 279, "Cannot verify the signature: " + ProtocolException.getErrorText(e));
			}
			writeContent(headers, (byte[])signed.getSignedContent().getContent());
		}
	}

	public void encrypt() throws ProtocolException {
		synchronized (syncObject) {
			if (recipientCertificates.isEmpty()) {
				throw new ProtocolException(276, "Cannot encrypt: no recipient certificate is set.");
			}
			String[] headers = splitHeaders(inputHeaders);
			byte[] content = readInput();
			if (includeInternalHeaders) {
				content = concat(entityHeaders(headers[1]), content);
			}
			byte[] encrypted;
			try {
				CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
				for (Object c : recipientCertificates) {
					X509Certificate x509 = ((Certificate2)c).getX509Certificate();
					generator.addRecipientInfoGenerator(useOaep
							? new JceKeyTransRecipientInfoGenerator(x509, new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, new RSAESOAEPparams(digest(oaepHashAlgorithm),
									new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, digest(oaepMgf1HashAlgorithm)), RSAESOAEPparams.DEFAULT_P_SOURCE_ALGORITHM)))
							: new JceKeyTransRecipientInfoGenerator(x509));
				}
				encrypted = generator.generate(new CMSProcessableByteArray(content),
						new JceCMSContentEncryptorBuilder(cipher(encryptionAlgorithm)).build()).getEncoded();
			} catch (ProtocolException e) {
				throw e;
			} catch (Exception e) {
				throw new ProtocolException(e, 276, "Cannot encrypt: " + ProtocolException.getErrorText(e));
			}
			writeMessage(headers[0], "enveloped-data", encrypted);
		}
	}

	public void decrypt() throws ProtocolException {
		synchronized (syncObject) {
			byte[][] message = readMessage();
			String headers = new String(message[0], StandardCharsets.ISO_8859_1);
			CMSEnvelopedData enveloped;
			try {
				enveloped = new CMSEnvelopedData(transferDecode(headers, message[1]));
			} catch (Exception e) {
				throw new ProtocolException(e, 277, "Cannot read the encrypted message: " + ProtocolException.getErrorText(e));
			}
			Certificate2[] keys = { keyCertificate(certificate), keyCertificate(secondaryCertificate) };
			for (Certificate2 key : keys) {
				if (key == null || key.getPrivateKey() == null) {
					continue;
				}
				try {
					JcaX509CertificateHolder holder = new JcaX509CertificateHolder(key.getX509Certificate());
					for (RecipientInformation recipient : enveloped.getRecipientInfos().getRecipients()) {
						if (recipient.getRID().match(holder)) {
							if (requireOaep && !PKCSObjectIdentifiers.id_RSAES_OAEP.getId().equals(recipient.getKeyEncryptionAlgOID())) {
								throw new ProtocolException(280, "Cannot decrypt: the key is not encrypted with RSAES-OAEP.");
							}
							writeContent(headers, recipient.getContent(new JceKeyTransEnvelopedRecipient(key.getPrivateKey())));
							return;
						}
					}
				} catch (ProtocolException e) {
					throw e;
				} catch (Exception e) {
					throw new ProtocolException(e, 280, "Cannot decrypt: " + ProtocolException.getErrorText(e));
				}
			}
			throw new ProtocolException(280, "Cannot decrypt: the message is not encrypted for the certificate.");
		}
	}

	private Certificate2 keyCertificate(Certificate2 certificate) {
		if (certificate != null && alias.length() > 0 && !alias.equals(certificate.getSubject())) {
			certificate.setSubject(alias);
		}
		return certificate;
	}

	private String signatureAlgorithm(PrivateKey key) {
		String hash = signingAlgorithm.toUpperCase().replace("-", "");
		String algorithm = key.getAlgorithm();
		if (algorithm.equals("EC")) {
			return hash + "withECDSA";
		} else if (algorithm.equals("DSA")) {
			return hash + "withDSA";
		}
		return hash + (usePss ? "withRSAandMGF1" : "withRSA");
	}

	private static AlgorithmIdentifier digest(String name) {
		return new DefaultDigestAlgorithmIdentifierFinder().find(name.toUpperCase().replaceFirst("^SHA-?", "SHA-"));
	}

	private static ASN1ObjectIdentifier cipher(String name) {
		String algorithm = name == null ? "" : name.toUpperCase();
		if (algorithm.equals("3DES") || algorithm.equals("DESEDE")) {
			return CMSAlgorithm.DES_EDE3_CBC;
		} else if (algorithm.equals("AES") || algorithm.equals("AESCBC128")) {
			return CMSAlgorithm.AES128_CBC;
		} else if (algorithm.equals("AESCBC192")) {
			return CMSAlgorithm.AES192_CBC;
		} else if (algorithm.equals("AESCBC256")) {
			return CMSAlgorithm.AES256_CBC;
		} else if (algorithm.equals("AESGCM128")) {
			return CMSAlgorithm.AES128_GCM;
		} else if (algorithm.equals("AESGCM256")) {
			return CMSAlgorithm.AES256_GCM;
		}
		throw new ProtocolException(276, "Unsupported encryption algorithm \"" + name + "\".");
	}

	private byte[] readInput() {
		try {
			if (inputStream != null) {
				return inputStream.readAllBytes();
			} else if (inputFile.length() > 0) {
				try (InputStream in = new FileInputStream(inputFile)) {
					return in.readAllBytes();
				}
			}
		} catch (IOException e) {
			throw new ProtocolException(e, 281, "Cannot read the input: " + e.getMessage());
		}
		return inputBytes == null ? EMPTY_BYTES : inputBytes;
	}

	/**
	 * The message's headers and body: the headers given to setInput, with the input (or the body
	 * that follows those headers) as body; else the input taken apart at its first empty line,
	 * unless it starts as DER.
	 */
	private byte[][] readMessage() {
		byte[] input = readInput();
		if (inputHeaders.length() > 0) {
			byte[][] given = splitEntity(inputHeaders.getBytes(StandardCharsets.ISO_8859_1));
			byte[] headers = given[0].length > 0 ? given[0] : given[1];
			return new byte[][] { headers, input.length > 0 || given[0].length == 0 ? input : given[1] };
		}
		if (input.length > 0 && input[0] == 0x30) {
			return new byte[][] { EMPTY_BYTES, input };
		}
		return splitEntity(input);
	}

	private void writeMessage(String outerHeaders, String smimeType, byte[] der) {
		String headers = withVersion(outerHeaders) + "Content-Type: application/pkcs7-mime; smime-type=" + smimeType
				+ "; name=\"smime.p7m\"\r\n" + (encodeOutput ? "Content-Transfer-Encoding: base64\r\n" : "Content-Transfer-Encoding: binary\r\n")
				+ "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n";
		writeOutput(headers, encodeOutput ? encode(der).getBytes(StandardCharsets.ISO_8859_1) : der);
	}

	private static String withVersion(String headers) {
		return getHeaderValue(headers, "MIME-Version").length() > 0 ? headers : headers + "MIME-Version: 1.0\r\n";
	}

	/**
	 * The content of a verified or decrypted message; with ParseInternalHeaders its entity headers
	 * join the message's other headers and the body is decoded.
	 */
	private void writeContent(String messageHeaders, byte[] content) {
		String headers = splitHeaders(messageHeaders)[0];
		if (parseInternalHeaders) {
			byte[][] entity = splitEntity(content);
			String inner = new String(entity[0], StandardCharsets.ISO_8859_1);
			headers += inner;
			content = transferDecode(inner, entity[1]);
		}
		writeOutput(headers, content);
	}

	private void writeOutput(String headers, byte[] body) {
		outputHeaders = headers;
		byte[] written = includeHeaders && headers.length() > 0 ? concat((headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1), body) : body;
		try {
			if (outputStream != null) {
				outputStream.write(written);
				outputStream.flush();
				outputBytes = EMPTY_BYTES;
			} else if (outputFile.length() > 0) {
				try (OutputStream out = new FileOutputStream(outputFile)) {
					out.write(written);
				}
				outputBytes = EMPTY_BYTES;
			} else {
				outputBytes = body;
			}
		} catch (IOException e) {
			throw new ProtocolException(e, 282, "Cannot write the output: " + e.getMessage());
		}
	}

	/**
	 * The entity headers that go inside the signed or encrypted content: the Content- headers given,
	 * or a binary octet stream.
	 */
	private static byte[] entityHeaders(String contentHeaders) {
		String headers = contentHeaders.length() > 0 ? contentHeaders
				: "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n";
		return (headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Splits the header block (up to the first empty line) into the other headers and the Content-
	 * headers, each line ending in CRLF.
	 */
	private static String[] splitHeaders(String text) {
		StringBuilder other = new StringBuilder();
		StringBuilder content = new StringBuilder();
		StringBuilder current = null;
		for (String line : text.split("\r?\n", -1)) {
			if (line.length() == 0) {
				break;
			}
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && current != null) {
				current.append(line).append("\r\n");
				continue;
			}
			current = line.regionMatches(true, 0, "Content-", 0, 8) ? content : other;
			current.append(line).append("\r\n");
		}
		return new String[] { other.toString(), content.toString() };
	}

	private static byte[][] splitEntity(byte[] entity) {
		for (int i = 0; i < entity.length - 1; i++) {
			if (entity[i] == '\n' && (entity[i + 1] == '\n' || (entity[i + 1] == '\r' && i + 2 < entity.length && entity[i + 2] == '\n'))) {
				int start = i + (entity[i + 1] == '\n' ? 2 : 3);
				return new byte[][] { java.util.Arrays.copyOf(entity, i + 1), java.util.Arrays.copyOfRange(entity, start, entity.length) };
			}
		}
		return new byte[][] { EMPTY_BYTES, entity };
	}

	/**
	 * The two parts of a multipart/signed body: the signed entity, exactly as sent, and the
	 * signature entity.
	 */
	private static byte[][] signedParts(byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int first = text.indexOf(delimiter);
		int second = first < 0 ? -1 : text.indexOf("\r\n" + delimiter, first + delimiter.length());
		int end = second < 0 ? -1 : text.indexOf("\r\n" + delimiter, second + delimiter.length() + 2);
		if (boundary.length() == 0 || end < 0) {
			throw new ProtocolException(277, "The multipart/signed body does not hold two parts.");
		}
		int start = text.indexOf('\n', first) + 1;
		int signatureStart = text.indexOf('\n', second + 2) + 1;
		return new byte[][] { text.substring(start, second).getBytes(StandardCharsets.ISO_8859_1),
				text.substring(signatureStart, end).getBytes(StandardCharsets.ISO_8859_1) };
	}

	private static byte[] transferDecode(String headers, byte[] body) {
		if (getHeaderValue(headers, "Content-Transfer-Encoding").equalsIgnoreCase("base64")
				|| (body.length > 0 && body[0] != 0x30 && headers.length() == 0)) {
			return Base64.getMimeDecoder().decode(body);
		}
		return body;
	}

	private static String contentType(String headers) {
		return getHeaderValue(headers, "Content-Type").toLowerCase();
	}

	static String getHeaderValue(Vector headers, String name) {
		return HeaderParser.getHeaderValue(headers, name);
	}

	static String getHeaderValue(String headers, String name) {
		StringBuilder value = null;
		for (String line : headers.split("\r?\n")) {
			if (line.length() == 0) {
				break;
			} else if (value != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
				value.append(' ').append(line.trim());
			} else if (value != null) {
				break;
			} else if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
				value = new StringBuilder(line.substring(name.length() + 1).trim());
			}
		}
		return value == null ? "" : value.toString();
	}

	private static String parameter(String value, String name) {
		for (String part : value.split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = part.substring(eq + 1).trim();
				return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return "";
	}

	private static String encode(byte[] data) {
		return Base64.getMimeEncoder(76, new byte[] { '\r', '\n' }).encodeToString(data);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
