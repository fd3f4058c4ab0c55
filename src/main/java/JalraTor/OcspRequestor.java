package JalraTor;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

/**
 * Implements an instance of a OCSP Requestor.
 */
public class OcspRequestor {
	/**
	 * Encoded issuer certificate; it is hashed into every CertID and, when the response carries no
	 * matching certificate, is the key its signature is checked against.
	 */
	private byte[] requestorKey = SettingsBase.EMPTY_BYTES;
	private Vector requests = new Vector();
	private Vector extensionsSent = new Vector();
	// Extensions sent with the request
	private Vector certificates = new Vector();

	private String hashAlgorithm = "sha1";
	private String requestorName = "";
	private Certificate2 signerCertificate = null;

	private String responderId;
	private String producedAt;
	private Vector singleResponses;
	private Vector responseExtensions;
	/**
	 * CertIDs in the order they were sent; a decoded response must return the same CertIDs in this
	 * same order.
	 */
	private Vector requestIds = new Vector();

	public OcspRequestor() {
		this.responderId = "";
		this.producedAt = "";
		this.singleResponses = new Vector();
		this.responseExtensions = new Vector();
	}

	/**
	 * Return a collection of responses.
	 * 
	 * @return a vector of SingleResponse objects
	 */
	public Vector getSingleResponses() {
		return this.singleResponses;
	}

	private void reset() {
		this.responderId = "";
		this.producedAt = "";
		this.singleResponses = new Vector();
		this.responseExtensions = new Vector();
	}

	/**
	 * Set the encoded issuer certificate used to build the CertIDs and to
	 * verify the response.
	 * 
	 * @param value
	 *            the encoded issuer certificate as a byte array
	 */
	public void setRequestorKey(byte[] value) {
		this.requestorKey = ByteUtil.copyOf(value);
	}

	/**
	 * Add a certificate to be checked by the request.
	 * 
	 * @param value
	 *            the encoded certificate as a byte array
	 */
	public void addRequest(byte[] value)
	{
		requests.add(value);
	}

	/**
	 * Encode the certificate request.
	 * 
	 * @return A DER-encoded request as a byte array
	 */
	public byte[] encodeRequest() {
		// Cleared first so the CertIDs of an earlier request cannot be matched against a later
		// response.
		requestIds.clear();

		// TBSRequest
		DerWriter tbsRequest = new DerWriter();
		tbsRequest.beginSequence();

		// No version needed - v1 is default.
		if (!ByteUtil.isNullOrEmpty(this.requestorName)) {
			// Requestor Name
			tbsRequest.beginTagged(0xA1);
			OcspRequestor.writeRequestorName(tbsRequest, this.requestorName);
			tbsRequest.endSequence();
		}

		// Request list
		tbsRequest.beginSequence();
		// One Request entry per added certificate, each hashed against the same issuer key and
		// hash algorithm.
		for (int i = 0; i < requests.size(); i++) {
			tbsRequest.beginSequence();

			// CertId
			OcspCertId certId = OcspRequestor.buildCertId(hashAlgorithm,
					requestorKey, (byte[]) requests.get(i));
			tbsRequest.write(certId.toBytes());
			this.requestIds.add(certId);

			tbsRequest.endSequence();
		}
		tbsRequest.endSequence();

		// RequestExtensions
		if (certificates.size() > 0) {
			tbsRequest.beginTagged(0xA2);
			OcspRequestor.writeExtensions(tbsRequest, certificates);
			tbsRequest.endSequence();
		}

		tbsRequest.endSequence();

		// OCSPRequest
		DerWriter ocspRequest = new DerWriter();

		// OCSPRequest ::= SEQUENCE
		ocspRequest.beginSequence();
		// The exact TBSRequest bytes are kept because the optional signature is computed over
		// them.
		byte[] tbs = tbsRequest.toByteArray();

		// TBSRequest ::= SEQUENCE
		ocspRequest.write(tbs);

		// Optional signature
		if (this.signerCertificate != null) {
			ocspRequest.beginTagged(0xA0);
			OcspRequestor.writeRequestorSignature(ocspRequest, tbs,
					this.signerCertificate);
			ocspRequest.endSequence();
		}

		ocspRequest.endSequence();

		return ocspRequest.toByteArray();
	}

	/**
	 * Encode a requestor name in the specified buffer.
	 */
	private static void writeRequestorName(DerWriter tbsRequest, String value) {
		// GeneralName
		if (ByteUtil.isNullOrEmpty(value))
			return;

		// The requestor name must take the form "type:value", for example "email:x@y"; text
		// without a colon is rejected.
		int pos = value.indexOf(':');
		if (pos < 0)
			throw new ProtocolException(
					202,
					"Bad format in RequestorName");

		int tag = 0;
		String key = value.substring(0, pos).toLowerCase();
		value = value.substring(pos + 1);

		GeneralNameElement generalName = new GeneralNameElement();
		generalName.stringValue = value;

		if (key.startsWith("email"))
			tag = 1;
		else if (key.startsWith("uri"))
			tag = 6;
		else if (key.startsWith("dns"))
			tag = 2;
		else if (key.startsWith("rid"))
			tag = 8;
		else if (key.startsWith("ip"))
			tag = 7;
		else if (key.startsWith("dirname"))
			throw new ProtocolException(
					202, key + " not supported.");
		else if (key.startsWith("othername"))
			throw new ProtocolException(
					202, key + " not supported.");
		else
			throw new ProtocolException(
					202, key + " not supported.");

		// Context-specific implicit tag for the chosen GeneralName choice, for example 0x80 | 6 =
		// 0x86 for a URI.
		generalName.setExpectedTag(0x80 | tag);

		tbsRequest.write(generalName.getValueBytes());
	}

	/**
	 * Encode an OCSP request signature.
	 */
	private static void writeRequestorSignature(DerWriter ocspRequest,
			byte[] ocspReqBody, Certificate2 signerCertificate) {
		try {
			AlgorithmIdentifier aid = new AlgorithmIdentifier();
			KeyEncoding key = signerCertificate.getKeyEncoding();
			int curve = key.eddsaKey.curveId;
			// The signer hashes with the SHA1 passed below, except that an EC key on P-256, P-384 or
			// P-521 hashes with SHA256, SHA384 or SHA512.
			aid.algorithm.value = key.isRsa() ? "1.2.840.113549.1.1.5" : key.isDsa() ? "1.2.840.10040.4.3"
					: curve >= 0 && curve <= 2 ? "1.2.840.10045.4.3." + (curve + 2) : "1.2.840.10045.4.1";

			byte[] ocspSignature = SignatureUtil.signWithOptions(signerCertificate,
					ocspReqBody, "SHA1", false, 1);

			ocspRequest.beginSequence(); // Signature
			ocspRequest.write(aid.getValueBytes());
			// The BIT STRING starts with its count of unused bits, 0 for a signature.
			ocspRequest.write(ByteUtil.concat(new byte[1], ocspSignature), 0x03);

			ocspRequest.beginTagged(0xA0);
			ocspRequest.beginSequence(); // Certs
			ocspRequest.write(signerCertificate.getEncoded());
			ocspRequest.endSequence(); // Certs
			ocspRequest.endSequence(); // [0]
			ocspRequest.endSequence(); // Signature
		} catch (ProtocolException e) {
			throw e;
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
	}

	/**
	 * Encode a collection of extensions into the specified buffer.
	 * 
	 * @param buffer
	 *            the buffer
	 * @param extensions
	 *            the collection of ExtensionInfo objects to encode
	 */
	private static void writeExtensions(DerWriter buffer, Vector extensions) {
		if (extensions.size() == 0)
			return;

		// Extensions
		CertificateExtensions extcollection = new CertificateExtensions();
		for (int i = 0; i < extensions.size(); i++) {
			BinaryData ext = (BinaryData) extensions.get(i);
			String oid = ext.getName();

			CertificateExtension extensionInfo = new CertificateExtension();
			extensionInfo.extnId.value = oid;
			extensionInfo.extnValue.content = ext.getData();
			extensionInfo.critical.setDefinite(false);

			extcollection.addChild(extensionInfo);
		}

		buffer.write(extcollection.getValueBytes());
	}

	/**
	 * Build a CertID structure from the specified certificates.
	 * 
	 * @param hashAlgorithm
	 *            the hash algorithm to use in CertID
	 * @param caCertificate
	 *            CA certificate
	 * @param certificate
	 *            the certificate the request is for
	 * 
	 * @return an ASN.1 encoded CertID structure
	 */
	private static OcspCertId buildCertId(String hashAlgorithm,
			byte[] caCertificate, byte[] certificate) {
		CertificateWrapper caCert = new CertificateWrapper(caCertificate);
		CertificateWrapper cert = new CertificateWrapper(certificate);

		TbsCertificate tbsCaCert = caCert.certificate.certificate.tbsCertificate;
		TbsCertificate tbsCert = cert.certificate.certificate.tbsCertificate;

		// HashAlgorithm
		AlgorithmIdentifier aid = new AlgorithmIdentifier();
		aid.algorithm.value = OidMapper.oidFromHashName(hashAlgorithm);
		byte[] issuerNameHash;
		byte[] issuerKeyHash;

		try {
			// IssuerNameHash
			issuerNameHash = CryptoFacade.digestOnce(hashAlgorithm,
					tbsCaCert.subject.bytes);

			// IssuerKeyHash
			DerWriter ca = new DerWriter(tbsCaCert.subjectPublicKeyInfo.getValueBytes()).getChild(1);
			// The key hash is computed over the public key bits only, without the BIT STRING tag
			// and length.
			issuerKeyHash = CryptoFacade.digestOnce(hashAlgorithm, ca.getBitString());
		} catch (ProtocolException e) {
			throw e;
		} catch (Exception e) {
			throw new ProtocolException(e);
		}

		// SerialNumber
		byte[] serialNumber = tbsCert.serialNumber.getValueBytes();

		return new OcspCertId(aid, issuerNameHash, issuerKeyHash,
				serialNumber);
	}

	/**
	 * Decode an OCSP response.
	 * 
	 * @param response
	 *            the response encoded in DER
	 */
	public void decodeResponse(byte[] response) {
		// Clears any earlier response state so a failed decode leaves no stale data behind.
		reset();

		DerWriter dbuf = new DerWriter(response);

		// OCSPResponse ::= SEQUENCE
		dbuf.parse();

		// OCSPResponseStatus ::= ENUMERATED
		int ocspResponseStatus = dbuf.getChild(0).getInteger(0);
		// Any status other than 0 (successful) carries no response bytes, so decoding stops here.
		if (ocspResponseStatus != 0) {
			String message = "Unknown response status: " + ocspResponseStatus;

			switch (ocspResponseStatus) {
				case 1:
					message = "Illegal confirmation request";
					break;
				case 2:
					message = "Internal error in issuer";
					break;
				case 3:
					message = "Try again later";
					break;
				case 5:
					message = "Must sign the request";
					break;
				case 6:
					message = "Request unauthorized";
					break;
			}

			throw new ProtocolException(280, message);
		}

		if (dbuf.getChildCount() != 2)
			throw new ProtocolException(280,
					"ResponseTypes field is missed");

		// ResponseBytes ::= SEQUENCE
		dbuf = dbuf.getChild(1).getChild(0);

		// ResponseType
		String responseType = dbuf.getChild(0).getOidString();
		byte[] basicResponse = dbuf.getChild(1).getContent();
		if (!responseType.equals("1.3.6.1.5.5.7.48.1.1"))
			throw new ProtocolException(280,
					"Unknown ResponseType: " + responseType);

		// Parses the body and checks both the nonce and the signature before the CertIDs are
		// compared.
		parseResponseData(basicResponse);

		// Each SingleResponse must match the sent CertID at the same index; a missing, extra or
		// reordered answer is rejected.
		if (singleResponses.size() != requestIds.size())
			throw new ProtocolException(280,
					"Invalid response");

		for (int i = 0; i < singleResponses.size(); i++) {
			if (!((OcspSingleResponse) singleResponses.get(i)).certId
					.equals(requestIds.get(i)))
				throw new ProtocolException(280,
						"Invalid response");
		}
	}

	/**
	 * Decode the BasicOCSPResponse.
	 * 
	 * @param basicResponse
	 *            the BasicOCSPResponse structure encoded in DER
	 */
	private void parseResponseData(byte[] basicResponse) {
		// BasicOCSPResponse ::= SEQUENCE
		DerWriter dbuf = new DerWriter(basicResponse);
		dbuf.parse();
		byte[] tbsResponseData = dbuf.getChild(0).encoded;

		byte[] algorithmId = dbuf.getChild(1).encoded;
		byte[] signature = dbuf.getChild(2).encoded;
		byte[] signerCertificate = null;
		Vector certificates = new Vector();

		// A fourth child holds the optional certs list that may contain a delegated responder
		// certificate.
		if (dbuf.getChildCount() == 4) {
			DerWriter certsdbuf = new DerWriter(dbuf.getChild(3).encoded);
			certsdbuf.parse();

			DerWriter certSet = certsdbuf.getChild(0);
			for (int i = 0; i < certSet.getChildCount(); i++)
				certificates.add(certSet.getChild(i).encoded);
		}

		// TBSResponseData
		dbuf = new DerWriter(tbsResponseData);
		dbuf.parse();

		// version ::= EXPLICIT [0]
		int idx = 0;
		// The optional version field moves every later field one index along.
		if (dbuf.findTagged(0xA0) != null)
			idx++;

		// responderID ::= CHOICE
		if (dbuf.getChild(idx).getTag() == 0xA1) {
			X500Name sid = new X500Name();
			sid.decode(dbuf.getChild(idx).getChild(0).encoded);

			this.responderId = CertificateUtil.getDistinguishedName(sid.rdnSequence);
		}
		else if (dbuf.getChild(idx).getTag() == 0xA2) {
			this.responderId = ByteUtil
					.toHex(dbuf.getChild(idx).getChild(0).getContent());
		}
		else
			throw new ProtocolException(280,
					"Unknown ResponseID");
		idx++;

		// producedAt ::= GeneralizedTime
		this.producedAt = OcspRequestor.decodeString(dbuf.getChild(idx).encoded);
		idx++;

		// responses ::= SEQUENCE OF SingleResponse
		int len = dbuf.getChild(idx).getChildCount();
		for (int i = 0; i < len; i++) {
			// SingleResponse
			OcspSingleResponse sr = OcspRequestor.parseSingleResponse(dbuf.getChild(idx)
					.getChild(i).encoded);
			this.singleResponses.add(sr);
		}
		idx++;

		// responseExtensions ::= EXPLICIT [1] EXTENSIONS OPTIONAL
		responseExtensions.clear();
		if (dbuf.getChildCount() > idx) {
			CertificateExtensions extensions = new CertificateExtensions();
			dbuf = dbuf.getChild(idx).getChild(0);
			extensions.decode(dbuf.encoded);
			responseExtensions = CertificateUtil.extensionsToList(extensions);
		}

		// Verify nonce
		BinaryData sentExtension = findExtension(this.certificates,
				"1.3.6.1.5.5.7.48.1.2");
		// The nonce is only checked when one was sent, and the response must then echo the same
		// bytes.
		if (sentExtension != null) {
			BinaryData receivedExtension = findExtension(responseExtensions,
					"1.3.6.1.5.5.7.48.1.2");

			if (receivedExtension == null
					|| !ByteUtil.bytesEqual(sentExtension.getData(),
							receivedExtension.getData()))
				throw new ProtocolException(280,
						"Invalid response Nonce");
		}

		// Look for the certificate in "certs" that matches the ResponderID.
		for (int i = 0; i < certificates.size(); i++) {
			try {
				CertificateWrapper cert = new CertificateWrapper(
						(byte[]) certificates.get(i));
				boolean match = false;

				// A byKey ResponderID is shown as hex; 40 hex characters correspond to the 20-byte
				// SHA-1 key hash.
				if (this.responderId.length() == 40) // "byKey" choice
				{
					byte[] sha1 = CryptoFacade.digestOnce("SHA1",
							new DerWriter(cert.certificate.certificate.tbsCertificate.subjectPublicKeyInfo.getValueBytes()).getChild(1).getBitString());
					match = ByteUtil.toHex(sha1).equals(this.responderId);
				}
				else {
					match = StringUtils3.namesMatch(CertificateUtil
							.getDistinguishedName(cert.certificate.certificate.tbsCertificate.subject.rdnSequence),
							this.responderId);
				}

				if (match) {
					signerCertificate = (byte[]) certificates.get(i);
					break;
				}
			} catch (Exception e) {
			}
		}

		if (signerCertificate != null) // Is the signer not CA ?
		{
			OcspRequestor.verifySigningCertificate(signerCertificate,
					this.requestorKey);
		}
		else {
			// Without a matching certificate in "certs" the CA certificate is
			// used.
			signerCertificate = this.requestorKey;
		}

		// This is reached only when no certificate matched and no issuer key was set.
		if (signerCertificate == null)
			throw new ProtocolException(
					280,
					"No certificate founded to verify the signature of the response");

		AlgorithmIdentifier signatureAid = new AlgorithmIdentifier();
		signatureAid.decode(algorithmId);

		Certificate2 signerCert = new Certificate2(signerCertificate);
		try {
			CertificateUtil.verifySignature(signature, tbsResponseData,
					signatureAid.algorithm.value, signerCert);
		} catch (ProtocolException e) {
			throw e;
		} catch (Exception e) {
			throw new ProtocolException(
					280,
					"Invalid signature value");
		}
	}

	/**
	 * Accepts the signer only when it is the CA itself (same subject and key) or carries the
	 * OCSP-signing extended key usage and was issued and signed by the CA.
	 */
	private static void verifySigningCertificate(byte[] singerCertificate,
			byte[] issuerCertificate) {
		try {
			Certificate2 signerCert = new Certificate2(singerCertificate);
			Certificate2 issuerCert = new Certificate2(issuerCertificate);
			X509Certificate signerX509 = OcspRequestor.toX509(singerCertificate);
			X509Certificate issuerX509 = OcspRequestor.toX509(issuerCertificate);

			// The response is signed by the CA itself.
			if (StringUtils3.namesMatch(signerCert.getSubjectName(),
					issuerCert.getSubjectName())
					&& Arrays.equals(signerX509.getPublicKey().getEncoded(),
							issuerX509.getPublicKey().getEncoded()))
				return;

			// The OCSP signing authority delegated by the CA to sign the OCSP
			// response.
			if (signerCert.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.9")
					&& StringUtils3.namesMatch(signerCert.getIssuerName(),
							issuerCert.getSubjectName())) {
				signerX509.verify(issuerX509.getPublicKey());
				return;
			}

			// Attempt to verify the response with an untrusted certificate is
			// discarded.
			throw new ProtocolException(280,
					"Untrusted certificate is used to sign the response");
		} catch (Exception e) {
			throw new ProtocolException(280,
					"Failed to verify the signing certificate");
		}
	}

	private static X509Certificate toX509(byte[] encoded) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory
				.generateCertificate(new ByteArrayInputStream(encoded));
	}

	/**
	 * Decode SingleResponse structure.
	 * 
	 * @param singleResponse
	 *            the SigngleResponse encoded in DER
	 * 
	 * @return a SingleResponse object
	 */
	private static OcspSingleResponse parseSingleResponse(
			byte[] singleResponse) {
		OcspSingleResponse sr = new OcspSingleResponse();
		DerWriter dbuf = new DerWriter(singleResponse);

		// SingleResponse ::= SEQUENCE
		dbuf.parse();

		// CertID
		sr.certId = OcspCertId.fromBytes(dbuf.getChild(0).encoded);

		// CertStatus
		int certStatus = dbuf.getChild(1).getTag();
		if (certStatus == 0x80) // good
		{
			sr.certStatus = 0;
		}
		else if (certStatus == 0xA1) // revoked
		{
			sr.certStatus = 1;
			DerWriter revokedInfo = dbuf.getChild(1);
			revokedInfo.parse();

			sr.revocationTime = OcspRequestor.decodeString(revokedInfo.getChild(0).encoded);
			// The revocation reason is optional, so a second child may or may not be present.
			if (revokedInfo.getChildCount() == 2)
				sr.revocationReason = revokedInfo.getChild(1).getChild(0).getInteger(0);
		}
		else if (certStatus == 0x82) // unknown
		{
			sr.certStatus = 2;
		}
		else
			throw new ProtocolException(280,
					"Unknown CertStatus");

		sr.thisUpdate = OcspRequestor.decodeString(dbuf.getChild(2).encoded);

		// Optional fields follow thisUpdate, and tags that are not recognised are ignored.
		for (int i = 3; i < dbuf.getChildCount(); i++) {
			if (dbuf.getChild(i).getTag() == 0xA0) // nextUpdate
			{
				sr.nextUpdate = OcspRequestor.decodeString(dbuf.getChild(i).getChild(0).encoded);
			}
			else if (dbuf.getChild(i).getTag() == 0xA1) // singleExtensions
			{
				sr.singleExtensions = new CertificateExtensions();
				sr.singleExtensions.decode(dbuf.getChild(i).getChild(0).encoded);
			}
		}

		return sr;
	}

	/*
	 * Decode the specified bytes as an UtcTime or GeneralizedTime and return the
	 * result.
	 */
	private static String decodeString(byte[] bytes) {
		Asn1UtcTime time = new Asn1UtcTime();
		time.decode(bytes);
		return time.toFullString();
	}

	/*
	 * Looks for the extension in a vector of extensions.
	 * 
	 * @param extensions : vector of BinaryData
	 * 
	 * @param oid : the OID of the extension.
	 * 
	 * @return the first found extension.
	 */
	private BinaryData findExtension(Vector extensions, String oid) {
		for (int i = 0; i < extensions.size(); i++) {
			BinaryData ext = (BinaryData) extensions.get(i);
			if (ext.getName().equals(oid))
				return ext;
		}
		return null;
	}
}
