package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Streams MIME content followed by its detached S/MIME signature part.
 */
public class SignedMimeStream extends InputStream {

    // Input stream whose content is signed; it also provides the content digest.
    private MicDigestInputStream input = null;
    // The hash algorithm ID (1 - SHA1, 2 - MD5, 4 - SHA-256).
    private int hashAlgorithmId = 0;
    // true if binary content-transfer-encoding, false if base64.
    private boolean binaryEncoding;
    // true to add signed attributes, including the message digest.
    private boolean contentDigestAttribute;
    // true if include certificates, false if not.
    private boolean includeCertificates;
    private boolean includeSigningTime;
    // true to add the rest of each signing certificate's chain.
    private boolean usePss = true;
    // true to sign RSA keys with RSASSA-PSS.
    private boolean includeSmimeCaps = false;
    // Signer Identifier Type
    private int signerIdType = 0;
    // content type.
    private String contentType = "1.2.840.113549.1.7.1";
    // True if streaming, false otherwise.
    private boolean streaming = false;
    // The length of the buffer cache.
    private int bufferLength = 0;
    // buffer
    private byte[] buffer = null;
    // buffer pos
    private int bufferPos = 0;
    // The boundary header in MIME.
    private String boundaryHeader = "";
    // The state of the current input stream. Indicates which stage this input stream is currently in.
    private int state = 0;
    // certificates
    private Vector certificates = new Vector();
    // signingAttributes
    private String signingAttributes = "";
    // Log Listener
    private BinaryChannel progressListener = null;

    /**
     * Stores the boundary with its leading "--", ready to write as a delimiter line. State starts
     * at 0, so the output opens with that boundary.
     */
    SignedMimeStream(MicDigestInputStream input, String boundary, boolean binaryEncoding, boolean contentDigestAttribute, boolean includeCertificates, boolean usePss,
                     int hashAlgorithmId, Vector certificates, boolean includeSigningTime, boolean includeSmimeCaps, int signerIdType) {
        this.input = input;
        boundaryHeader = "--" + boundary;
        this.binaryEncoding = binaryEncoding;
        this.contentDigestAttribute = contentDigestAttribute;
        this.includeCertificates = includeCertificates;
        this.usePss = usePss;
        this.hashAlgorithmId = hashAlgorithmId;
        this.certificates = certificates;
        this.includeSigningTime = includeSigningTime;
        this.includeSmimeCaps = includeSmimeCaps;
        this.signerIdType = signerIdType;
    }

    /**
     * *
     * Set this interface to stream type mode.
     *
     * @param streaming
     *            True if streaming, false otherwise.
     */
    public void setStreaming(boolean streaming) {
        // Resets the state, so this only takes effect when called before the first read. Streaming
        // mode skips all MIME framing and emits only the signature bytes.
        this.streaming = streaming;
        if (this.streaming) {
            state = 5; // Use Streaming Mode directly.
        } else {
            state = 0; // Use the default mode.
        }

    }

    /**
     * *
     * Set content type.
     *
     * @param contentType
     *            The content type to set
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * *
     * Set signing Attributes.
     *
     * @param signingAttributes
     *
     */
    public void setSigningAttributes(String signingAttributes) {
        this.signingAttributes = signingAttributes;
    }

    // Reads the next byte of data from the input stream. The value byte is
    // returned as an int in the range 0 to 255. If no byte is available
    // because the end of the stream has been reached, the value -1 is returned.
    // This method blocks until input data is available, the end of the stream
    // is detected, or an exception is thrown.
    @Override
    public int read() throws IOException {
        // An empty refill means no more data. This happens once the state reaches 4, which
        // fillBuffer does not handle.
        if (bufferPos >= bufferLength) {
            fillBuffer();
            if (bufferLength == 0) {
                return -1;
            }
        }
        return buffer[bufferPos++] & 0xff;
    }

    // Reads some number of bytes from the input stream and stores them into the
    // buffer array b. The number of bytes actually read is returned as an
    // integer.
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    // Reads up to len bytes of data from the input stream into an array of
    // bytes. An attempt is made to read as many as len bytes, but a smaller
    // number may be read. The number of bytes actually read is returned as an
    // integer.
    @Override
    public int read(byte[] b, int offset, int len) throws IOException {
        // Refills as often as needed to satisfy len and stops at the first empty refill. It
        // returns -1 only when nothing was copied and len > 0; a zero-length read returns 0.
        int n = 0;
        while (n < len) {
            if (bufferPos >= bufferLength) {
                fillBuffer();
            }
            if (bufferLength <= 0) {
                break;
            }
            int r = Math.min(len - n, bufferLength - bufferPos);
            System.arraycopy(buffer, bufferPos, b, offset + n, r);
            n += r;
            bufferPos += r;
        }
        return (n == 0 && len > 0) ? -1 : n;
    }

    // Returns an estimate of the number of bytes that can be read (or skipped
    // over) from this input stream without blocking by the next caller of a
    // method for this input stream.
    @Override
    public int available() throws IOException {
        // Adds bytes still buffered here to what the wrapped stream reports, never going below
        // zero.
        int a = bufferLength - bufferPos + input.available();
        return a > 0 ? a : 0;
    }

    // Closes this input stream and releases any system resources associated with
    // the stream.
    @Override
    public void close() throws IOException {
        input.close();
    }

    // Get next buffer data.
    private void fillBuffer() throws IOException {
        // State machine: 0 writes the opening boundary, 1 copies content in chunks of up to 65536
        // bytes, 3 builds the signature part, and 5 drains the input and emits the bare signature.
        // 4 has no case, so bufferLength stays 0 and readers see end of stream.
        bufferPos = 0;
        bufferLength = 0;
        switch (state) {
            case 0:
                buffer = ByteUtil.toBytes(boundaryHeader + "\r\n");
                bufferLength = buffer.length;
                state = 1;
                break;
            case 1: // Read buffer
                buffer = new byte[65536];
                bufferLength = input.read(buffer);
                if (bufferLength > 0) {
                    break;
                }
                // There is no break here on purpose. Once the content is exhausted, control falls
                // into case 3 in the same call, because the digest is complete only after the
                // input reaches its end.
                state = 3;
            case 3: // Signature
                ByteQueue queue = new ByteQueue();
                queue.append(SettingsBase.CRLF);
                queue.append(boundaryHeader);
                queue.append(SettingsBase.CRLF);
                queue.append("Content-Type: application/pkcs7-signature;  \tname=\"smime.p7s\"\r\n");
                queue.append("Content-Disposition: attachment; filename=\"smime.p7s\"\r\n");

                byte[] signedBytes;
                if (binaryEncoding) {
                    queue.append("Content-Transfer-Encoding: binary\r\n\r\n");
                } else {
                    queue.append("Content-Transfer-Encoding: base64\r\n\r\n");
                }
                byte[] digest = null;
                // A hash id of 0 takes no digest, so sign receives null.
                if (hashAlgorithmId != 0) {
                    digest = input.getDigest();
                }
                signedBytes = sign(digest);
                queue.append(binaryEncoding ? signedBytes : ByteUtil.encodeBase64(signedBytes, 0, signedBytes.length, true));
                queue.append(SettingsBase.DOUBLE_CRLF);
                // The boundary followed by "--" closes the multipart body.
                queue.append(boundaryHeader + "--");
                queue.append(SettingsBase.CRLF);
                buffer = queue.toByteArray();
                bufferLength = buffer.length;
                state = 4;
                logMessage(progressListener, 1, "Signing complete", "INFO");
                break;
            case 5: // Streaming Mode
                byte[] tmp = new byte[65536];
                // Reads everything only to feed the digest; the content bytes themselves are
                // dropped.
                while (input.read(tmp) > 0) {
                }
                byte[] signedBytes2 = sign(input.getDigest());
                buffer = binaryEncoding ? signedBytes2 : ByteUtil.encodeBase64(signedBytes2, 0, signedBytes2.length, true);
                bufferLength = buffer.length;
                state = 4;
                logMessage(progressListener, 1, "Signing complete", "INFO");
                break;
        }
    }

    /**
     * Get the signed bytes of the provided data
     *
     * @param data
     *            The data to sign.
     * @return The signed data.
     * @throws ProtocolException
     */
    public byte[] sign(byte[] data) throws ProtocolException {
        return signAndEncode(data, certificates, hashAlgorithmId, contentDigestAttribute, includeCertificates, usePss, includeSigningTime, includeSmimeCaps, signerIdType,
                contentType, progressListener, signingAttributes);
    }

    /**
     * Signing and encoding
     *
     * @param data
     *            The data to sign
     * @param certificates
     *            The certificates to sign with
     * @param hashAlgorithm
     *            The digest algorithm to use
     * @param contentDigestAttribute
     *            If true, the message digest goes in a signed attribute.
     * @param includeCertificates
     *            If true, the client certificate will be passed to the server
     *            for verification.
     * @param usePss
     *            If true, the rest of each certificate's chain is added too.
     * @param includeSigningTime
     *            Passed through to the signing routine.
     * @param includeSmimeCaps
     *            If true use RSASSA-PSS for RSA keys, otherwise use PKCS1v15
     * @param signerIdType
     *            0 use issuerAndSerial, 1 use SubjectKeyIdentifier
     * @param content
     *            The content type
     * @param progressListener
     *            The progress listener.
     * @throws ProtocolException
     */
    public static byte[] signAndEncode(byte[] data, Vector certificates, int hashAlgorithm, boolean contentDigestAttribute, boolean includeCertificates, boolean usePss,
                                       boolean includeSigningTime, boolean includeSmimeCaps, int signerIdType, String content, BinaryChannel progressListener, String signingAttributes)
            throws ProtocolException {
        try {
            // Builds a detached SignedData: one SignerInfo per certificate and no embedded
            // content, wrapped in a ContentInfo of type signedData. Errors that are not a
            // ProtocolException are rethrown as ProtocolException 10220.
            DigestAlgorithmIdentifier digestAlgorithm = digestAlgorithmFor(hashAlgorithm);
            SignedData signedData = new SignedData();
            // Version
            signedData.version.value = 1;
            // DigestAlgorithmIdentifiers
            signedData.digestAlgorithms.addChild(digestAlgorithm);
            logMessage(progressListener, 1,
                    "Using signature hash algorithm: " + digestAlgorithm.algorithm.value + " (" + OidMapper.hashNameFromOid(digestAlgorithm.algorithm.value) + ")", "SIGN");
            // ContentInfo -- The content that is signed.
            signedData.encapContentInfo.contentType.value = content;
            // Marking the content absent is what makes the signature detached from the MIME
            // content.
            signedData.encapContentInfo.content.nextBlock = new NullValue();
            signedData.encapContentInfo.content.setDefinite(false);
            // [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL
            signedData.certificates.setDefinite(includeCertificates);
            CertificateSetElement chain = new CertificateSetElement();
            // SignerInfos
            for (int i = 0; i < certificates.size(); i++) {
                Certificate2 certificate = (Certificate2) certificates.get(i);
                logMessage(progressListener, 1, "Signing with certificate \"" + CertificateUtil.formatName(certificate.getIssuer()) + "\"", "SIGN");

                // Signer identifier
                X509CertificateStructure certId = buildCertificateIdentifier(certificate);
                // Prepare the Signer Info.
                SignerInfo signerInfo = buildSignerInfo(data, digestAlgorithm, contentDigestAttribute, certId, certificate, includeSigningTime, includeSmimeCaps, signerIdType, signingAttributes, content);
                signedData.signerInfos.addChild(signerInfo);

                // Add Certificates
                if (includeCertificates) {
                    addCertificateChain(chain, certificate, certId, usePss);
                }
            } // Add certificates
            if (includeCertificates) {
                // The collected chain replaces whatever certificates held before. Its presence flag
                // was set from includeCertificates above.
                signedData.certificates = chain;
            }
            SignedDataLogger.logSummary(progressListener, "SIGN", signedData);
            SignedDataLogger.logDetails(progressListener, "SIGN", signedData);
            CmsContentInfo parser = new CmsContentInfo();
            parser.contentType.value = "1.2.840.113549.1.7.2";
            parser.content.nextBlock = signedData;
            return parser.getValueBytes();
        } catch (Exception e) {
            if (e instanceof ProtocolException) {
                throw (ProtocolException) e;
            }
            throw new ProtocolException(e, 10220, "Unable to prepare signature: " + ProtocolException.describe(e));
        }
    }

    /**
     * Prepare the Signer Info.
     *
     * @param data
     *            Data to be hash and signed.
     * @param digestAlgorithm
     *            The digest algorithm to use
     * @param contentDigestAttribute
     *            If true, the message digest goes in a signed attribute.
     * @param certId
     *            Certificate identifier
     * @param certificate
     *            The certificate used to sign with
     * @param includeSigningTime
     *            Passed through to the signing routine.
     * @param usePss
     *            If true use RSASSA-PSS, otherwise use PKCS1v15
     * @param signerIdType
     *            0 use issuerAndSerial, 1 use SubjectKeyIdentifier
     * @param signingAttributes
     *            The Signing Attributes, split by ",".
     * @throws ProtocolException
     */
    public static SignerInfo buildSignerInfo(byte[] data, DigestAlgorithmIdentifier digestAlgorithm, boolean contentDigestAttribute, X509CertificateStructure certId, Certificate2 certificate,
                                      boolean includeSigningTime, boolean usePss, int signerIdType, String signingAttributes) {
        return buildSignerInfo(data, digestAlgorithm, contentDigestAttribute, certId, certificate, includeSigningTime, usePss, signerIdType, signingAttributes,
                "1.2.840.113549.1.7.1");
    }

    static SignerInfo buildSignerInfo(byte[] data, DigestAlgorithmIdentifier digestAlgorithm, boolean contentDigestAttribute, X509CertificateStructure certId, Certificate2 certificate,
                                      boolean includeSigningTime, boolean usePss, int signerIdType, String signingAttributes, String contentType) {
        // With contentDigestAttribute, data is taken as the content digest. The signature then
        // covers a hash of the signed attributes; otherwise data is signed as given.
        SignerInfo signerInfo = new SignerInfo();
        if (contentDigestAttribute) {
            // SignerInfo
            // Signed attributes
            signerInfo.signedAttributes.setPresent(true);
            // Add content type.
            CmsAttribute contentTypeAttr = new CmsAttribute();
            contentTypeAttr.attrType.value = "1.2.840.113549.1.9.3";
            Asn1Object derObjectIdentifier = new Asn1Object();
            derObjectIdentifier.value = contentType;
            contentTypeAttr.attrValues.addChild(derObjectIdentifier);
            signerInfo.signedAttributes.add(contentTypeAttr);
            // Add signingTime.
            CmsAttribute signingTimeAttr = new CmsAttribute();
            signingTimeAttr.attrType.value = "1.2.840.113549.1.9.5";
            Asn1UtcTime signingTime = new Asn1UtcTime();
            signingTime.setNow();
            signingTimeAttr.attrValues.addChild(signingTime);
            signerInfo.signedAttributes.add(signingTimeAttr);
            // Add messageDigest attribute.
            CmsAttribute digestAttr = new CmsAttribute();
            digestAttr.attrType.value = "1.2.840.113549.1.9.4";
            ByteArrayElement digestObj = new ByteArrayElement();
            digestObj.content = data;
            digestAttr.attrValues.addChild(digestObj);
            signerInfo.signedAttributes.add(digestAttr);
            // Add customize Attributes
            if (!ByteUtil.isEmpty(signingAttributes)) {
                // Entries take the form "oid" or "oid-size", separated by commas. For example,
                // "1.2.3-128,1.2.4" gives 1.2.3 with integer parameter 128 and 1.2.4 with no
                // parameters. A non-numeric size throws NumberFormatException.
                String[] attributes = ByteUtil.split(signingAttributes, ",");
                CmsAttribute smimeCapAttr = new CmsAttribute();
                smimeCapAttr.attrType.value = "1.2.840.113549.1.9.15";
                SmimeCapabilities smimeCapSequence = new SmimeCapabilities();
                AlgorithmIdentifier smimeCap = null;
                for (int i = 0; i < attributes.length; i++) {
                    String[] oidAndKeySize = ByteUtil.split(attributes[i], "-");
                    smimeCap = new AlgorithmIdentifier();
                    smimeCap.algorithm.value = oidAndKeySize[0];

                    if (oidAndKeySize.length > 1 && !ByteUtil.isEmpty(oidAndKeySize[1])) {
                        Asn1Integer cap = new Asn1Integer();
                        cap.value = Integer.parseInt(oidAndKeySize[1]);
                        smimeCap.parameters = cap;
                    } else {
                        smimeCap.parameters.setDefinite(false);
                    }
                    smimeCapSequence.addChild(smimeCap);
                }
                smimeCapAttr.attrValues.addChild(smimeCapSequence);
                signerInfo.signedAttributes.add(smimeCapAttr);
            } // Add signingAttributes
            byte[] signedAttributes = signerInfo.signedAttributes.encode();
            // Signed attributes are hashed as a SET OF.
            signedAttributes[0] = 0x31;
            data = computeDigest(signedAttributes, digestAlgorithm.algorithm.value);

        }
        // Create the blob's signature
        int saltLength = -1;
        byte[] signature = null;
        Object rsa = null;
        // Key type 1 loads an RSA key and 3 an EC key. Each retries with a second argument of true
        // if the first attempt throws. Any other type leaves the key null.
        if (certificate.getKeyType() == 1) {
            try {
                rsa = CertificateUtil.getRsaKey(certificate);
            } catch (Exception ex) {
                rsa = CertificateUtil.getRsaKey(certificate, true);
            }
        } else if (certificate.getKeyType() == 3) {
            try {
                rsa = CertificateUtil.getEcKey(certificate);
            } catch (Exception ex) {
                rsa = CertificateUtil.readEcKey(certificate, true);
            }
        }
        try {
            // Need to get the hash name
            String hashName = OidMapper.hashNameFromOid(digestAlgorithm.algorithm.value);
            if (certificate.getKeyType() == 3) {
                signature = CryptoUtils.sign(rsa, data, hashName, usePss, hashName, saltLength, true, includeSigningTime);
            } else {
                signature = CryptoUtils.sign(rsa, data, hashName, usePss, hashName, saltLength, false, includeSigningTime);
            }

        } catch (CryptoException ex) {
            throw new ProtocolException(ex, 10220, "Unable to sign data");
        }
        // Type 0 uses issuerAndSerial with version 1. Type 1 uses subjectKeyIdentifier with
        // version 3 and requires a non-empty identifier, else it throws 10198. Any other value
        // sets neither identifier.
        if (signerIdType == 0) {
            signerInfo.version.value = 1;
            signerInfo.issuerAndSerial.issuer = certId.tbsCertificate.issuer;
            signerInfo.issuerAndSerial.issuer.bytes = certId.tbsCertificate.issuer.bytes;
            signerInfo.issuerAndSerial.serialNumber = certId.tbsCertificate.serialNumber;
            signerInfo.issuerAndSerial.serialNumber.content = certId.tbsCertificate.serialNumber.content;
        } else if (signerIdType == 1) {
            byte[] certSubjectKeyId = certificate.getSubjectKeyIdentifier();
            if (certSubjectKeyId == null || certSubjectKeyId.length == 0) {
                throw new ProtocolException(10198,
                        "Certificate not contain SubjectKeyIdentifier extension");
            }
            signerInfo.version.value = 3;
            signerInfo.subjectKeyId.content = certSubjectKeyId;
        }
        signerInfo.digestAlgorithm = digestAlgorithm;
        if (certificate.getKeyType() == 3) {
            signerInfo.signatureAlgorithm.algorithm.value = "1.2.840.10045.2.1";
        } else {
            if (usePss) {
                signerInfo.signatureAlgorithm.algorithm.value = "1.2.840.113549.1.1.10";
                PssParameters signatureAlgorithmParameter = new PssParameters(digestAlgorithm.algorithm.value, digestAlgorithm.algorithm.value, saltLength);
                signerInfo.signatureAlgorithm.parameters = signatureAlgorithmParameter;
            } else {
                signerInfo.signatureAlgorithm.algorithm.value = "1.2.840.113549.1.1.1";
            }
        }
        // Set the signature
        signerInfo.signature.content = signature;
        return signerInfo;
    }

    /**
     * Return a digest algorithm to use based on Hash ID flag.
     *
     * @param hashId
     *            Hash algorithm ID.
     */
    public static DigestAlgorithmIdentifier digestAlgorithmFor(int hashId) {
        // DigestAlgorithmIdentifiers
        DigestAlgorithmIdentifier digestAlgorithm = new DigestAlgorithmIdentifier();
        // Id order is not the same as OID order: 3 maps to the last OID. Unknown ids throw 10194.
        // computeDigest must know every OID listed here.
        if (hashId == 1) {
            digestAlgorithm.algorithm.value = "1.3.14.3.2.26";
        } else if (hashId == 2) {
            digestAlgorithm.algorithm.value = "1.2.840.113549.2.5";
        } else if (hashId == 4) {
            digestAlgorithm.algorithm.value = "2.16.840.1.101.3.4.2.1";
        } else if (hashId == 5) {
            digestAlgorithm.algorithm.value = "2.16.840.1.101.3.4.2.2";
        } else if (hashId == 6) {
            digestAlgorithm.algorithm.value = "2.16.840.1.101.3.4.2.3";
        } else if (hashId == 3) {
            digestAlgorithm.algorithm.value = "2.16.840.1.101.3.4.2.4";
        } else {
            throw new ProtocolException(10194, "Unrecognized hash algorithm.");
        }
        return digestAlgorithm;
    }

    /**
     * Parses the certificate into its identifier structure.
     *
     * @param cert
     *            Signing certificate.
     */
    public static X509CertificateStructure buildCertificateIdentifier(Certificate2 cert) {
        // The certificate's encoded bytes are kept and decoded into fields. Any failure becomes
        // ProtocolException 10280, naming the issuer and serial.
        X509CertificateStructure certId = new X509CertificateStructure();
        try {
            certId.encodedBytes = cert.getEncoded();
            certId.decode(certId.encodedBytes);
        } catch (Exception e) {
            throw new ProtocolException(10280,
                    "Unable to parse certificate." + "(Issuer=" + cert.getIssuer() + ", SerialNum=" + cert.getSerialNumber() + ")");
        }

        return certId;
    }

    /**
     * Builds and adds a full certificate path to the certSet vector.
     *
     * @param certSet
     *            The certificate chain
     * @param certificate
     *            The certificate object used to generate the chain from.
     * @param certId
     *            The certificate identifier of the certificate object.
     * @param addCertificates
     *            If true, the full certificate list is added to the list.
     */
    public static void addCertificateChain(CertificateSetElement certSet, Certificate2 certificate, X509CertificateStructure certId, boolean addCertificates) {
        // The signing certificate is always added. With addCertificates, the chain is appended
        // starting at index 1, so its first entry is not added again.
        Certificate3 extendedCertificate = new Certificate3();
        extendedCertificate.certificate = certId;
        certSet.addChild(extendedCertificate);
        Certificate2[] certPath = (addCertificates) ? certificate.getChain() : null;
        if (certPath != null) {
            for (int idx = 1; idx < certPath.length; idx++) {
                extendedCertificate = new Certificate3();
                X509CertificateStructure certId2 = buildCertificateIdentifier(certPath[idx]);
                extendedCertificate.certificate = certId2;
                certSet.addChild(extendedCertificate);
            }
        }
    }

    // Calculate hashes based on hashID.
    private static byte[] computeDigest(byte[] data, String mechanism) throws ProtocolException {
        // Maps each OID from digestAlgorithmFor back to a digest name. An OID missing here throws
        // 10220.
        String digestAlgorithm = "";
        if (mechanism.equals("1.2.840.113549.2.5")) {
            digestAlgorithm = "md5";
        } else if (mechanism.equals("1.3.14.3.2.26")) {
            digestAlgorithm = "sha1";
        } else if (mechanism.equals("2.16.840.1.101.3.4.2.1")) {
            digestAlgorithm = "sha256";
        } else if (mechanism.equals("2.16.840.1.101.3.4.2.2")) {
            digestAlgorithm = "sha384";
        } else if (mechanism.equals("2.16.840.1.101.3.4.2.3")) {
            digestAlgorithm = "sha512";
        } else if (mechanism.equals("2.16.840.1.101.3.4.2.4")) {
            digestAlgorithm = "sha224";
        } else {
            throw new ProtocolException(10220, "Unable to compute message digest.");
        }
        try {
            return MessageDigester.hash(digestAlgorithm, data);
        } catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
    }

    /**
     * Logs only when the listener is non-null, available() is at least the level, and isClosed()
     * returns true.
     */
    private static void logMessage(BinaryChannel listener, int level, String message, String category) {
        if (listener != null) {
            if (listener.available() >= level) {
                if (listener.isClosed()) {
                    listener.logEntry(level, message, category);
                }
            }
        }
    }

}
