/*
 * Connects a connection's SSL handling to its output and logs, and holds static helpers for
 * certificates and keys. An instance receives callbacks while a connection runs.
 * receiveCertificate checks the server certificate against the "sslcert" setting through
 * matchCertificate and keeps its bytes, while addStatus, addError and logMessage cache or forward
 * messages. finish or sendProperty then write the certificate fields, status lines and errors into
 * the shared OperationContext. The static part loads PEM, DER, PKCS #7, PKCS #12 and JKS data into
 * a store, orders chains, moves RSA, DSA, EC and EdDSA keys between Java key objects, DER
 * structures, PEM and XML, and runs PBES2 encryption. Many failures there are reported as
 * ProtocolException with a numeric code, while the logging helpers swallow the exceptions they
 * meet.
 */
package JalraTor;

import cdata.sql.ILogger;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * One instance serves one connection operation: the callbacks fill serverCert, statusMessages and
 * errors while the connection runs, and finish or sendProperty later turns them into output pairs.
 */
public class CertificateUtil {

    private static final String sslPrefix="SSL ";
    private static final String certPrefix="Certif";

    // common schema docs
    public static final String showLogInputDoc = "<input name=showlog             desc='Whether to return the list of log messages generated during the operation.' "
            + "value='FALSE,TRUE' default='FALSE'/>";
    /**
     * Schema fragment for the sslcert and showsslstatus inputs; matchCertificate and
     * publishCertInfo read those same two names from the connection context.
     */
    public static final String sslCertInputDoc = "<input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thumbprint, or the SHA-1 thumbprint. If not specified any valid certificate will be accepted.' "
            + "def='TRUSTED'/>"
            + "<input name=showsslstatus       desc='Whether to return the list of SSL status messages.' "
            + "values='FALSE,TRUE' default='FALSE'/>";

    /**
     * Describes the log# pairs that logMessage writes.
     */
    public static final String logOutputDoc = "<output name=log#                desc='The log for all the communication between the client and the server. Only returned if &apos;showlog&apos; is TRUE.'/>";
    /**
     * Describes the error# pairs that publishErrors writes.
     */
    public static final String errorOutputDoc = "<output name=error#              desc='List of any nonfatal errors encountered during the operation.'/>";
    /**
     * Describes the ssl:* pairs that publishCertInfo writes from the parsed server certificate and
     * the cached status lines.
     */
    public static final String sslOutputDoc = "<output name=ssl:issuer          desc='The issuer of the SSL certificate.' />"
            + "<output name=ssl:effectivedate    desc='A date before which the certificate is not valid.'/>"
            + "<output name=ssl:expirationdate   desc='A date after which the certificate is not valid.'/>"
            + "<output name=ssl:issuer           desc='The issuer of the SSL certificate.' />"
            + "<output name=ssl:publickey        desc='The public key of the certificate.'/>"
            + "<output name=ssl:serialnum        desc='The serial number of the certificate encoded as a String.'/>"
            + "<output name=ssl:status#          desc='Shows the progress of the secure connection. Only returned if &apos;showsslstatus&apos; is TRUE.'/>"
            + "<output name=ssl:subject          desc='The subject of the SSL certificate.' />";

    /**
     * Status lines queued by addStatus; they reach the output only through publishCertInfo, as
     * ssl:status# pairs.
     */
    protected Vector statusMessages = new Vector();
    /**
     * Connection context that the instance methods read settings from and write outputs to. It
     * starts null, so it has to be supplied before finish, sendProperty, the publish methods,
     * receiveCertificate, addStatus or logMessage run.
     */
    protected OperationContext connectionProps = null;
    /**
     * DER bytes of the server certificate, kept by receiveCertificate only when it ran the sslcert
     * validation itself; publishCertInfo parses them for the ssl:* outputs.
     */
    protected byte[] serverCert = null;
    /**
     * Messages from addError in arrival order, written by publishErrors.
     */
    protected Vector errors = new Vector();

    /**
     * When true, the collected errors are not written to the output
     * by {@link #publishErrors()}.
     */
    protected boolean ignoreErrors = true;

    // properties to return in the output stream/content pairs
    private String effectiveDate = null;
    /**
     * These fields cache what publishCertInfo parsed from serverCert. A null subject means not yet
     * parsed, so later calls reuse the values instead of parsing the certificate again.
     */
    private String expirationDate = null;
    private String issuer = null;
    private String subject = null;
    private String serialNum = null;
    /**
     * Checked by finish and sendProperty; false skips publishCertInfo entirely, so neither the
     * ssl:* fields nor the status lines are written.
     */
    private boolean validating = true;
    /**
     * Gets every certificate in receiveCertificate; while its isEnabled is true, this class only
     * logs the certificate and does not apply the sslcert setting.
     */
    public ContentProcessor certListener = ContentProcessors.DEFAULT;
    /**
     * Passed unchanged to certListener.validateCertificate.
     */
    public Object userData = null;

    /** Whether certificates will be returned as output. Does not affect
     *  reporting of certificates via the callback mechanism. */
    public void setValidating(boolean validating) {
        this.validating = validating;
    }
    public boolean getValidating() {
        return validating;
    }

    /** Cleanup */
    public void finish() throws ConnectorException {
        // Writes in a fixed order, certificate info and then errors, and commits last so that
        // every pair written above is part of the commit.
        if (validating) publishCertInfo();
        publishErrors();
        connectionProps.commit();
    }

    /** Cleanup, and add a data property */
    public void sendProperty(String name, String value)
            throws ConnectorException {
        // Same publishing as finish, but it ends by setting one named value instead of committing.
        if (validating) publishCertInfo();
        publishErrors();
        connectionProps.setString(name, value);
    }

    /**
     * Send any certificate info back to the client
     **/
    public void publishCertInfo() throws ConnectorException {
        // An absent or empty certificate writes no ssl:* fields. The status lines below are still
        // considered: they are written as one ssl:status# pair each, and only when showsslstatus
        // is present and parses as true.
        if (this.serverCert != null && this.serverCert.length > 0) {
            // Parse once per instance; the cached fields are then written on each call.
            if (subject == null) {
                CertificateParser cp = new CertificateParser();
                cp.parse(serverCert);

                this.effectiveDate = cp.getEffectiveDate();
                this.issuer = cp.getIssuer();
                this.serialNum = cp.getSerialNum();
                this.expirationDate = cp.getExpirationDate();
                this.subject = cp.getSubject();
            }
            connectionProps.putString("ssl:effectivedate", this.effectiveDate);
            connectionProps.putString("ssl:expirationdate", this.expirationDate);
            connectionProps.putString("ssl:issuer", this.issuer);
            connectionProps.putString("ssl:subject", this.subject);
            connectionProps.putString("ssl:serialnum", this.serialNum);
        }


        // write out the status messages
        if (
                (!StringUtils3.isBlank(connectionProps.getStringValue("showsslstatus"))
                        && ValueParser.parseBoolean(connectionProps.getStringValue("showsslstatus")))
                        && statusMessages != null)
            for (int i = 0; i < statusMessages.size(); i++)
                connectionProps.putString("ssl:status#", (String) statusMessages.get(i));
    } // end publishCertInfo

    /**
     * Write out any cached errors
     */
    public void publishErrors() throws ConnectorException {
        // ignoreErrors starts true, so cached errors stay unwritten unless it is set false first;
        // each message then becomes one error# pair.
        if (this.errors != null && !ignoreErrors)
            for (int i = 0; i < this.errors.size(); i++)
                connectionProps.putString("error#", (String) this.errors.get(i));
    }

    /**
     * Log a certificate validation event.
     */
    public static void logCertValidation(OperationContext connection, String sslCert,
                                         byte[] certBytes, boolean valid) {
        // The logger comes from the context value "logger". A failed read or cast is swallowed
        // along with any logging error, so logging does not interrupt certificate validation.
        try {
            logServerCert((ILogger)connection.readValue("logger"), sslCert, certBytes, valid);
        } catch(Exception ex) {} // ignore logging exceptions
    }

    /**
     * Level-2 entry with a certificate description (formatCertificate output in matchCertificate)
     * and whether it was accepted; matchCertificate writes it when the system validation rejected
     * the chain.
     */
    public static void logServerCertResult(String connectionId, ILogger logger,
                                           String subject, boolean certAccepted) {
        try {
            if (logger != null) {
                logger.log(2, LogCategory.SSL.withConnId(connectionId),
                        "Certificate validation complete. Server Certificate: [{0}] Accepted: {1}",
                        subject, StringUtils3.boolToString(certAccepted));
            }
        } catch(Exception ex) {} // ignore logging exceptions
    }

    public static void logServerCert(ILogger logger, String sslCert,
                                     byte[] certBytes, boolean valid) {
        // Same level-4 entry as logUserAuthorizedCert, only without a connection id.
        logUserAuthorizedCert(null, logger, sslCert, certBytes, valid);
    }

    public static void logUserAuthorizedCert(String connectionId, ILogger logger, String sslCert,
                                             byte[] certBytes, boolean valid) {
        try {
            // The level is checked before the message is built, so the hex dump of the whole
            // certificate data is produced only when level 4 is enabled.
            if (logger != null && logger.isEnabled(4, LogCategory.SSL)) {
                logger.log(4, LogCategory.SSL.withConnId(connectionId),
                        "Certificate validation complete. User Authorized SSL Cert: [{0}] Server Cert: [{1}] Accepted: {2}",
                        sslCert, StringUtils3.toHex(certBytes), StringUtils3.boolToString(valid));
            }
        } catch(Exception ex) {} // ignore logging exceptions
    }

    /**
     * Level-5 hex dump of a chain. For two server certificates the text is "Server Certs:", then
     * "Server Cert0: [hex]" and "Server Cert1: [hex]", each line ending in CRLF. A null list
     * writes nothing.
     */
    public static void logCertChain(ILogger logger, ArrayList<byte[]> certs, boolean server) {
        try {
            if (logger != null && logger.isEnabled(5, LogCategory.SSL)
                    && certs != null) {
                StringBuilder sb = new StringBuilder();
                if (server) {
                    sb.append("Server Certs:\r\n");
                } else {
                    sb.append("Client Certs:\r\n");
                }
                for (int i=0; i < certs.size(); i++) {
                    if (server) {
                        sb.append("Server Cert");
                    } else {
                        sb.append("Client Cert");
                    }
                    sb.append(StringUtils3.format("{0}: [{1}]\r\n", new String[] {"" + i, StringUtils3.toHex(certs.get(i))}));
                }
	            logger.log(5, LogCategory.SSL, sb.toString());
            }
        } catch(Exception ex) {} // ignore logging exceptions
    }

    /**
     * Simpler check without thumbprint matching. An sslcert of "*" accepts. A null, empty or
     * "trusted" value (any letter case) keeps the system result and logs it. Any other value also
     * returns the system result, but without a log entry.
     */
    public static boolean validateCert(String sslcert, ILogger logger, byte[] certBytes, boolean valid) {
        if (sslcert != null && sslcert.length() > 0 && !sslcert.toLowerCase().equals("trusted")) {
            if (sslcert.equals("*")) {
                // special case. the special "*" cert matches everything
                logServerCert(logger, sslcert, certBytes, true);
                return true;
            } else {
                return valid;
            }
        } else {
            // the trusted keyword keeps the result of the system validation
            logServerCert(logger, sslcert, certBytes, valid);
            return valid;
        }
    }

    public static boolean validateConnectionCert(OperationContext connection, byte[] certBytes, boolean valid) throws ConnectorException {
        boolean result = valid;
        // A missing context leaves the system result untouched.
        if (connection == null) return result;
        // Both the sslcert setting and the logger are read from the connection context.
        return matchCertificate(null,connection.getStringValue("sslcert"),(ILogger)connection.readValue("logger"),certBytes,valid);
    }

    public static boolean validateCertificate(String sslcert, ILogger logger, byte[] certBytes, boolean valid)
            throws ConnectorException {
        // Same as matchCertificate, with no connection id in the log entries.
        return matchCertificate(null,sslcert,logger,certBytes,valid);
    }

    /**
     * Decides whether to accept a server chain given the sslcert setting, trying rules in order.
     * "*" accepts anything. A thumbprint list accepts when any item equals the SHA-1 or MD5
     * thumbprint of any chain certificate. RSA PUBLIC KEY PEM text accepts when one of its decoded
     * items is byte-identical to a chain certificate. An empty or "trusted" setting returns the
     * system result valid. Any other case, or any thrown error, returns false.
     */
    public static boolean matchCertificate(String connectionId,
    		String sslcert, ILogger logger, byte[] certBytes, boolean valid)
            throws ConnectorException {

        // Stays false unless a rule returns early; any Throwable below also ends here as false.
        boolean result = false;
        String certificate = sslcert;
        // Chain certificates as DER arrays; declared outside the try so the chain can still be
        // logged after a failure.
        ArrayList certs = null;

        try {
	        // Null, empty and "trusted" in any letter case all keep the system validation result.
	        if (certificate != null && certificate.length() > 0 && !certificate.toLowerCase().equals("trusted")) {
                // Checked before the chain is parsed, so "*" accepts even a chain that cannot be
                // decoded.
                if (certificate.equals("*")) {
                    // special case. the special "*" cert matches everything
	                logUserAuthorizedCert(connectionId, logger, certificate, certBytes, true);
                    return true;
                }
                // compile certificate list
                CertCollector collector = new CertCollector();
	            // The parser passes each certificate found in certBytes to the collector through
	            // handleCertificateWithFlag; finish has to run after decode before the collected
	            // list is read.
	            CertificateParser parser = new CertificateParser(collector);
	            parser.setExpectedTag(9);
	            parser.decode(certBytes);
	            parser.finish();
                certs = collector.getCerts();
                // now check the thumbprints
                CertificateParser cp = null;
                String thumbprnt = "";
                // Spaces and colons are dropped, so thumbprints may be given in grouped form:
                // "AB:CD EF; 12 34" becomes "ABCDEF;1234", which splits into two items.
                String thumbprints = certificate.replaceAll(" ", "");
                thumbprints = thumbprints.replaceAll(":", "");

                // One parser is reset and reused for every chain certificate and later for the
                // public key text.
                cp = new CertificateParser();
                String []thumbarray = null;

                // split if there is a list
                if (thumbprints.indexOf(";") > -1)
                    thumbarray = thumbprints.split(";");
                else {
                    // A single thumbprint without ';' is wrapped so the loop below treats both
                    // forms alike.
                    thumbarray = new String[1];
                    thumbarray[0] = thumbprints;
                }
                int i = 0;
                // accept any certificate in our list that matches
                while(true) {
                    for (String item: thumbarray) {
                        // The certificate index restarts for each thumbprint, so every item is
                        // compared against the whole chain, and the first item that matches any
                        // certificate decides.
                        i = 0;
                        thumbprnt = item;
                        while (i < certs.size()) {
                            cp.reset();
                            cp.parse((byte[])certs.get(i));
                            // Description used only for the level-2 log entry below.
                            String subject = formatCertificate(cp);
	                        // When the system validation failed, each certificate's description is
	                        // logged before the comparison; with several thumbprints the same
	                        // certificate is logged once per item.
	                        if (!valid) {
	        	                logServerCertResult(connectionId, logger, subject, valid);
	                        }
                            // Letter case is ignored, so lower- and upper-case hex thumbprints
                            // both match.
                            if (thumbprnt.equalsIgnoreCase(cp.getSha1Thumbprint())) {
		                        logUserAuthorizedCert(connectionId, logger, sslcert, certBytes, true);
                                return true;
                            }

                            if (thumbprnt.equalsIgnoreCase(cp.getMd5Thumbprint())) {
		                        logUserAuthorizedCert(connectionId, logger, sslcert, certBytes, true);
                                return true;
                            }
                            i++;
                        }
                    }
                    // The enclosing loop always breaks here, so its body runs exactly once.
                    break;
                } // end while
                // Now check the public key if we were passed one
                if (certificate.startsWith("-----BEGIN RSA PUBLIC KEY-----")) {
                    CertCollector collector2 = new CertCollector();
                    cp.reset();
                    // The reset parser gets a fresh collector so these items stay apart from the
                    // chain held in certs.
                    cp.setSink(collector2);
                    cp.setExpectedTag(9);
                    cp.setPem(certificate);
                    // finish has to follow setPem before collector2 holds the decoded items.
                    cp.finish();
                    ArrayList certs1 = collector2.getCerts();
                    //Now check each of our certs against those in the list
                    i = 0;
                    while (i < certs.size()) {
                        int x = 0;
                        while (x < certs1.size()) {
                            // Now check for byte equality
                            if (StringUtils3.bytesEqual((byte[])certs.get(i), (byte[])certs1.get(x))) {
             		            // This success path logs through logServerCert, so its entry
             		            // carries no connection id, unlike the other accept paths.
             		            logServerCert(logger, sslcert, certBytes, true);
                                 return true;
                            }
                            x++;
                        }
                        i++;
                    }
                }
            } else {
                // the trusted keyword keeps the result of the system validation
                if (!valid) {
                    // The chain is parsed here only when the system rejected it, so the level-2
                    // entries describe the rejected certificates.
                    CertCollector collector = new CertCollector();
                    CertificateParser parser = new CertificateParser(collector);
                    parser.setExpectedTag(9);
                    parser.decode(certBytes);
                    parser.finish();
                    certs = collector.getCerts();
                    for (int i = 0; i < certs.size(); i++) {
                        // The parser that filled the collector now parses each collected
                        // certificate in turn, only for its description.
                        parser.parse((byte[])certs.get(i));
                        logServerCertResult(connectionId, logger, formatCertificate(parser), valid);
                    }
                }
                // The setting adds nothing in this branch: the level-4 entry is written and the
                // system result is returned as it is.
                logUserAuthorizedCert(connectionId, logger, certificate, certBytes, valid);
                return valid;
            }
        } catch(Throwable tex) { result = false; }
        // Reached only when a non-trusted setting matched nothing or an error occurred; the chain
        // collected so far is then dumped at level 5.
        if(certs != null) {
            logCertChain(logger, certs, true);
        }
        return result;
    }

    /**
     * Set the specified certificate
     * @param certificate the certificate, or a path to a file containing it
     * @param scg the SSL configuration to update
     * @param logger the logger, may be null
     * @param conId the connection id used in log entries
     */
    public static void setServerCertificate(String certificate, EngineBase scg, ILogger logger, String conId) {
        // Configures scg with a server certificate given as a file path or as text. A value with
        // text is first tried as a certificate file, and that failure is logged and rethrown. The
        // text from loadCertificateText must then have an END marker after any BEGIN. It is added
        // with addCertificate only when no file was loaded, and when non-empty it is always passed
        // as the SSLServerCACerts setting, where a failure is only logged.
        String certificateText = null;
        boolean loaded = false;

        if (StringUtils3.hasText(certificate)) {
            try {
                scg.loadCertFile(certificate);
                // Set only after loadCertFile returned, which decides whether addCertificate runs
                // below.
                loaded = true;
            } catch (Exception ex) {
                if (logger != null)
                    logger.log(4,
                            LogCategory.SSL_CERT.withConnId(conId).withCode("SSLServerCert File"),
                            StringUtils3.stackTraceOf(ex));
                // The exception text goes into the message; the stack trace only goes to the log.
                throw new RuntimeException("Set SSL server certificate failed: " + ex);
            }
        }

        try {
            // Runs even after a successful file load, and its result feeds both later steps; any
            // failure here propagates wrapped in a RuntimeException.
            certificateText = StringUtils3.loadCertificateText(certificate, false);
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }

        if (!StringUtils3.isBlank(certificateText)) {
            int i = certificateText.indexOf("-----BEGIN");
            if (i != -1) {
                // END is searched for from a few characters after BEGIN, so a text holding BEGIN
                // with no END after it is rejected; a text with neither marker passes through as
                // it is.
                int j = certificateText.indexOf("-----END", i + 5);
                // If we have begin but not end, the cert is probably out of whack.
                if (j == -1) {
                    throw new RuntimeException("Invalid certificate, could not find trailer after -----BEGIN");
                }
            }
        }

        if (!loaded && certificateText != null && certificateText.length() > 0) {
            try {
                // Runs only when the file step was skipped, since a failed file load has already
                // thrown above; a failure here is logged and rethrown.
                scg.addCertificate(9, certificateText, "", "*");
            } catch (Exception ex) {
                if (logger != null)
                    logger.log(4,
                            LogCategory.SSL_CERT.withConnId(conId).withCode("SSLServerCert Encoded"),
                            StringUtils3.stackTraceOf(ex));
                throw new RuntimeException("Set SSL server certificate failed: " + ex);
            }
        }

        try {
            // The text is also handed to scg as its CA list; unlike the steps above, a failure
            // here is logged and otherwise ignored.
            if (certificateText != null && certificateText.length() > 0)
                scg.config("SSLServerCACerts=" + certificateText);
        } catch (Exception ex) {
            if (logger != null)
                logger.log(4,
                        LogCategory.SSL_CERT.withConnId(conId).withCode("SSLServerCACert"),
                        StringUtils3.stackTraceOf(ex));
        }
    }

    /**
     * The digest of the data in upper-case hex, with the algorithm named as "MD5", "SHA1" or
     * "SHA256" (a hyphen after "SHA" is optional).
     */
    public static String thumbprint(String algorithm, byte[] data) {
        try {
            // Hyphenless SHA names get the hyphen that the JCA names use: "sha256" becomes
            // "SHA-256" and "SHA1" becomes "SHA-1". "MD5" and names that already have a hyphen
            // pass through unchanged, and JCA lookups ignore letter case.
            String name = algorithm.toUpperCase().matches("SHA\\d+") ? "SHA-" + algorithm.substring(3) : algorithm;
            // Upper-case hex of the digest: 40 characters for SHA-1, 32 for MD5.
            return StringUtils3.toHex(java.security.MessageDigest.getInstance(name).digest(data)).toUpperCase();
        } catch (java.security.NoSuchAlgorithmException e) {
            // An unknown name becomes an unchecked IllegalArgumentException that keeps the
            // original cause.
            throw new IllegalArgumentException("Unknown thumbprint algorithm: " + algorithm, e);
        }
    }

    /**
     * NoSuchAlgorithmException passes through to the caller; readRsaKey turns it into error 101.
     */
    public static java.security.KeyFactory getKeyFactory(String algorithm) throws java.security.NoSuchAlgorithmException {
        return java.security.KeyFactory.getInstance(algorithm);
    }

    /**
     * Same four-field layout as describeX509Certificate, but built from a parsed certificate;
     * matchCertificate uses it for the level-2 rejection entries.
     */
    public static String formatCertificate(CertificateParser cp) {
        return StringUtils3.format("Subject: {0} SubjectAltNames: {1} Issuer: {2} Expires: {3}",
                new String[]{cp.getSubject(), cp.getSubjectAltNames(),
                        cp.getIssuer(), cp.getExpirationDate()});
    }

    public static String describeX509Certificate(X509Certificate x509cert) {
        String certsubject = "";
        String subjectaltnames = "";
        String issuer = "";
        String notafter = "";

        try {
            StringBuilder sb = new StringBuilder();
            // Null when the certificate has no subject alternative name extension, which leaves
            // that field empty.
            Collection altnames = x509cert.getSubjectAlternativeNames();
            if (altnames != null) {
                for (Object ao: altnames) {
                    List l = (List)ao;
                    // Each entry is a two-item list of the name type and its value. Only values
                    // given as strings, such as DNS names or e-mail addresses, are kept, and
                    // values given as byte arrays are left out. Two DNS names give "host1, host2".
                    if (l.size() == 2 && l.get(1) instanceof String) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(l.get(1));
                    }
                }
            }
            subjectaltnames = sb.toString();
        } catch(CertificateParsingException cpe) {
            // A malformed extension does not stop the description; the other three fields are
            // still filled.
            subjectaltnames = "<could not parse>";
        }
        certsubject = x509cert.getSubjectDN().toString();
        issuer = x509cert.getIssuerDN().toString();
        // Date.toString shows the expiry in the JVM's default time zone.
        notafter = x509cert.getNotAfter().toString();
        return StringUtils3.format("Subject: {0} SubjectAltNames: {1} Issuer: {2} Expires: {3}",
                new String[]{certsubject, subjectaltnames, issuer, notafter});
    }

    //////////// Callback implementation //////////

    public void onEvent(String eventCode, int handlerCode, String item) {

    }

    public void onPair(String name, String value) {

    }

    /**
     * The level is ignored. The message is written as a log# pair only when showlog is present and
     * parses as true, and every error, including a missing context, is swallowed.
     */
    public void logMessage(int level, String message) {
        try {
            if ( (!StringUtils3.isBlank(connectionProps.getStringValue("showlog"))
                    && ValueParser.parseBoolean(connectionProps.getStringValue("showlog"))))
                connectionProps.putString("log#", message);
        } catch (Throwable t) {
            // Ignore errors here
        }
    }

    public void onStatus(int status) {

    }

    public void onProgress(int handlerCode, long transID, int tag) {

    }

    public void onProgressDetail(int handlerCode, long transID, int tag, String operation) {

    }

    public void onCode(int handlerCode) {

    }

    public void addError(int level, String message) {
        // The level is ignored; messages stay in arrival order until publishErrors writes them.
        errors.add(message);
    }

    public void onText(String txt) {

    }

    /**
     * Callback invoked when receiving an SSL cert from a server
     **/
    public void receiveCertificate(byte[] certificateBytes,
                                    String type, String fmt, String chain, boolean []certAccepted) {

        // When a listener is active or the system already accepted the certificate, the sslcert
        // setting is not applied: the event is only logged and certAccepted stays as it is.
        // Otherwise matchCertificate may overturn the system result, and the bytes are kept for
        // publishCertInfo.
        if(certListener.isEnabled() || certAccepted[0]) {
            try {
                logCertValidation(connectionProps,connectionProps.getStringValue("sslcert"),
                        certificateBytes,certAccepted[0]);
            } catch (Exception ex) { }
        } else {
            try {
                // certAccepted is a one-element array so the decision can reach the caller; here
                // it is overwritten with the result of the sslcert rules.
                certAccepted[0] =
                        validateConnectionCert(connectionProps, certificateBytes, certAccepted[0]);

                // Assigned after validation and skipped if reading the settings throws, in which
                // case no certificate is left to publish.
                this.serverCert = certificateBytes;
            } catch (Exception ex) { }
        }

        try {
            // The listener is called on every path and gets the array that holds the current
            // decision; its exceptions are swallowed.
            certListener.validateCertificate((ILogger)connectionProps.readValue("logger"),
                    certificateBytes, userData, certAccepted);
        } catch(Exception ex) {} // swallow exceptions
    } // end receiveCertificate

    /**
     * Callback invoked when receiving a status message.
     * @param message the message.
     **/
    public void addStatus(String message) {
        // Add to a cached list, to be reported back on "finish"
        statusMessages.add(message);
        // The message is also logged at level 5 with the connection id; a missing logger skips
        // that, and a ConnectorException from the context reads is ignored.
        try {
            ILogger logger = (ILogger)connectionProps.readValue("logger");
            if (logger != null) {
                logger.log(5, LogCategory.SSL.withConnId(connectionProps.getStringValue("connectionid")), message);
            }
        } catch(ConnectorException ex) {}
    }

    /**
     * This method should be overriden by derived class to perform any
     * initialization.
     */
    protected void onInitialize(OperationContext connection) throws ConnectorException {

    }

    /**
     * Initialize the handler by calling onInitialize, which derived classes
     * can override.
     */
    public void initialize(OperationContext connection) throws ConnectorException {
        // Delegates entirely to onInitialize, which does nothing in this class.
        onInitialize(connection);
    }

    /**
     * The name in RFC 2253 form ("CN=a,O=b").
     */
    public static String getDistinguishedName(RdnSequence rdnSequence) {
        // The RDN sequence is DER-encoded first because X500Principal is built here from the
        // encoded name; getName() without a format gives the RFC 2253 form.
        DerWriter writer = new DerWriter();
        rdnSequence.encodeTo(writer);
        try {
            return new javax.security.auth.x500.X500Principal(writer.toByteArray()).getName();
        } catch (IllegalArgumentException e) {
            // A name the JDK rejects becomes protocol error 222 carrying the JDK's reason.
            throw new ProtocolException(222, "Invalid distinguished name: " + e.getMessage());
        }
    }

    /**
     * A distinguished name as it is shown: its parts separated by ", ". Text that does not parse
     * as a distinguished name is returned as it is.
     */
    public static String formatName(String name) {
        try {
            // RFC 1779 output separates the parts with ", ", so "CN=a,O=b" is shown as "CN=a,
            // O=b".
            return new javax.security.auth.x500.X500Principal(name).getName(javax.security.auth.x500.X500Principal.RFC1779);
        } catch (IllegalArgumentException e) {
            // Text that X500Principal cannot parse, such as free text, is returned unchanged
            // instead of failing.
            return name;
        }
    }

    /**
     * A name in the form that subjects are compared in: lower case, without the spaces around the
     * separators ',', '+' and '='.
     */
    public static String normalize(String name) {
        // Null becomes the empty string. " CN = Web , O=Org " becomes "cn=web,o=org": the ends are
        // trimmed, spaces on either side of each ',', '+' or '=' are removed, and everything is
        // lower-cased. Spaces inside a value, as in "O=My Org", are kept.
        return name == null ? "" : name.trim().replaceAll("\\s*([,+=])\\s*", "$1").toLowerCase();
    }

    private static X509Certificate toX509(Certificate3 certificate) {
        try {
            // Parsed through the JDK factory from the wrapper's DER bytes so that subjects and
            // issuers can be compared as X500Principal objects.
            return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(certificate.certificate.encodedBytes));
        } catch (Exception e) {
            // Any parse failure is reported as protocol error 270.
            throw new ProtocolException(270, "Cannot read the certificate: " + e.getMessage());
        }
    }

    /**
     * The index of the first certificate whose subject contains the given name ("*" takes the
     * first one), comparing normalized names; -1 when none does. Null slots are skipped.
     */
    public static int findBySubject(Vector certificates, String subject) {
        // The wanted name is normalized once. Each candidate's RFC 2253 subject is normalized the
        // same way and searched for it as a substring, so "cn=web" matches "cn=web,o=org" and also
        // "cn=webserver".
        String wanted = normalize(subject);
        for (int i = 0; i < certificates.size(); i++) {
            Certificate3 certificate = (Certificate3) certificates.get(i);
            // Null slots are skipped before the "*" test, so "*" yields the first non-null entry.
            if (certificate == null)
                continue;
            if (subject.equals("*")
                    || normalize(toX509(certificate).getSubjectX500Principal().getName()).indexOf(wanted) > -1)
                return i;
        }
        return -1;
    }

    /**
     * Orders the certificates as a chain: the end certificate (one that issued none of the others)
     * first, then its issuer, and so on. Certificates outside that chain keep their order at the
     * end.
     */
    public static void sortCertificates(Vector certificates) {
        // Copies are taken before certificates is cleared and refilled. For [root, leaf,
        // intermediate], where root issued intermediate and intermediate issued leaf, the first
        // certificate that issued no other is leaf (index 1), so the new order is leaf,
        // intermediate, root.
        int count = certificates.size();
        List<Object> remaining = new ArrayList<Object>(certificates);
        List<X509Certificate> parsed = new ArrayList<X509Certificate>();
        for (Object c : remaining)
            parsed.add(toX509((Certificate3) c));
        int current = -1;
        // Self-issuance is ignored by the j != i test, so a lone self-signed certificate can still
        // be chosen. If every certificate issued another one, current stays -1 and the list is
        // rebuilt in its old order.
        for (int i = 0; i < count && current < 0; i++) {
            boolean issuedOther = false;
            for (int j = 0; j < count; j++) {
                if (j != i && parsed.get(j).getIssuerX500Principal().equals(parsed.get(i).getSubjectX500Principal()))
                    issuedOther = true;
            }
            if (!issuedOther)
                current = i;
        }
        certificates.clear();
        boolean[] used = new boolean[count];
        // Follows issuer links from the end certificate; used[] keeps a self-signed root from
        // being chosen as its own issuer, so the walk stops there.
        while (current >= 0) {
            used[current] = true;
            certificates.add(remaining.get(current));
            int next = -1;
            // When several unused certificates share the wanted subject, the first in the old
            // order is taken.
            for (int j = 0; j < count && next < 0; j++) {
                if (!used[j] && parsed.get(j).getSubjectX500Principal().equals(parsed.get(current).getIssuerX500Principal()))
                    next = j;
            }
            current = next;
        }
        // Certificates outside the walked chain are appended in their original order.
        for (int i = 0; i < count; i++) {
            if (!used[i])
                certificates.add(remaining.get(i));
        }
    }

    /**
     * The bytes of PEM or base64 text; the armor lines and white space are skipped.
     */
    public static byte[] decodeText(String text) {
        StringBuilder body = new StringBuilder();
        // Lines that start with "-----", the BEGIN and END armor, are dropped, and all white space
        // is removed from the rest, so the lines "AAAA" and "BB BB" join to "AAAABBBB" before
        // decoding.
        for (String line : text.split("\\r?\\n")) {
            if (!line.startsWith("-----"))
                body.append(line.replaceAll("\\s", ""));
        }
        try {
            // The basic decoder rejects anything outside the Base64 alphabet, which is why all
            // white space had to go first; its errors become protocol error 270.
            return java.util.Base64.getDecoder().decode(body.toString());
        } catch (IllegalArgumentException e) {
            throw new ProtocolException(270, "Invalid base64 data: " + e.getMessage());
        }
    }

    /**
     * Loads certificates and keys into the store. Printable text (when encode is set) is PEM, whose
     * CERTIFICATE, PKCS7 and private key blocks become entries, each key paired with its
     * certificate, and which is kept in buffer; or Base64 text of binary data (isBase64 is then
     * set). Binary data is a DER certificate, a PKCS #7 chain, a PKCS #12 store or a Java key store,
     * the last two opened with the password. privateKeyIndex gets the index, among the store's
     * certificates, of the first one with a private key, or -1. Data that is none of these fails
     * with 271.
     */
    public static void loadStore(CertificateStore2 store, byte[] bytes, boolean encode, String password, TextBuffer buffer,
            boolean[] isBase64, int[] privateKeyIndex) {
        // Both out-parameters are reset first so they hold no value from a caller's earlier use
        // when the method throws.
        isBase64[0] = false;
        privateKeyIndex[0] = -1;
        if (bytes == null || bytes.length == 0)
            throw new ProtocolException(271, "No certificate data was given.");
        // Data counts as text only when encode is set and every byte is printable ASCII, CR, LF or
        // tab; Java bytes are signed, so any byte of 0x80 or above is negative and marks the data
        // as binary.
        boolean printable = encode;
        for (int i = 0; i < bytes.length && printable; i++)
            printable = (bytes[i] >= 0x20 && bytes[i] < 0x7f) || bytes[i] == '\r' || bytes[i] == '\n' || bytes[i] == '\t';
        // ISO-8859-1 maps each byte to exactly one char, so the text matches the bytes position
        // for position.
        String text = printable ? new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1) : null;
        if (text != null && text.contains("-----BEGIN ")) {
            buffer.setText(text);
            int found = 0;
            // The back-reference makes each block end with the label it began with, and DOTALL
            // lets the body span lines; blocks are handled in order of appearance.
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", java.util.regex.Pattern.DOTALL).matcher(text);
            while (m.find()) {
                String label = m.group(1);
                CertificateStoreEntry entry = new CertificateStoreEntry();
                // Any label ending in PRIVATE KEY is handed whole, armor included, to decodeKey,
                // which dispatches on the label; the key goes to the store's key list, not into an
                // entry.
                if (label.endsWith("PRIVATE KEY")) {
                    KeyEncoding key = new KeyEncoding();
                    decodeKey(key, m.group());
                    store.addKey(key);
                    found++;
                    continue;
                }
                byte[] der = decodeText(m.group(2));
                // PKCS7 blocks become a chain entry and any label ending in CERTIFICATE a single
                // certificate; other labels, such as a public key, are skipped and do not count
                // toward found.
                if (label.equals("PKCS7")) {
                    entry.chain = new CertificateChain();
                    entry.chain.parseCertificates(der);
                } else if (label.endsWith("CERTIFICATE")) {
                    entry.certificate = new CertificateWrapper(der);
                } else {
                    continue;
                }
                store.addEntry(entry);
                found++;
            }
            // Armored text without a usable block fails here instead of being tried as base64.
            if (found == 0)
                throw new ProtocolException(271, "The PEM text holds no certificate or key.");
            // privateKeyIndex becomes 0 only when moveKeysFirst returns true; otherwise it stays
            // -1.
            if (store.moveKeysFirst())
                privateKeyIndex[0] = 0;
            return;
        }
        // Printable data without armor is taken as base64 of binary data; invalid base64 fails
        // here with 270, before any binary format is tried.
        if (text != null) {
            isBase64[0] = true;
            bytes = decodeText(text);
        }
        // The binary formats are tried in a fixed order, and a RuntimeException from an attempt
        // means "not this format": single DER certificate, PKCS #7 chain, PKCS #12 opened with the
        // password, then JKS. The first one that parses is added as one entry and the method
        // returns.
        CertificateStoreEntry entry = new CertificateStoreEntry();
        try {
            entry.certificate = new CertificateWrapper(bytes);
            store.addEntry(entry);
            return;
        } catch (RuntimeException notCertificate) {
            entry.certificate = null;
        }
        try {
            CertificateChain chain = new CertificateChain();
            chain.parseCertificates(bytes);
            entry.chain = chain;
            store.addEntry(entry);
            return;
        } catch (RuntimeException notChain) {
        }
        try {
            Pkcs12Reader pfx = new Pkcs12Reader();
            pfx.load(bytes, password);
            entry.pkcs12 = pfx;
            store.addEntry(entry);
            // The index is the position of the first certificate key id whose private key is
            // non-empty; it stays -1 when none has one.
            for (int i = 0; i < pfx.certificateKeyIds.size(); i++) {
                if (!ByteUtil.isEmpty(pfx.getPrivateKeyById((String) pfx.certificateKeyIds.get(i)))) {
                    privateKeyIndex[0] = i;
                    break;
                }
            }
            return;
        } catch (RuntimeException notPkcs12) {
        }
        try {
            // Last attempt: a Java key store, which a null password opens with an empty one.
            java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
            char[] secret = password == null ? new char[0] : password.toCharArray();
            ks.load(new java.io.ByteArrayInputStream(bytes), secret);
            LogWriter writer = new LogWriter();
            writer.key = new KeyEncoding();
            // Aliases without a certificate are skipped. For each certificate the private key,
            // when the alias holds one, is kept as PEM text in keyIds at the same position, and an
            // empty string otherwise, so keyIds and certificates stay parallel.
            for (String alias : java.util.Collections.list(ks.aliases())) {
                java.security.cert.Certificate c = ks.getCertificate(alias);
                if (c == null)
                    continue;
                Certificate3 certificate = new Certificate3();
                certificate.parse(c.getEncoded());
                java.security.Key key = ks.isKeyEntry(alias) ? ks.getKey(alias, secret) : null;
                // Records the position, among the collected certificates, of the first one that
                // has a private key.
                if (key instanceof java.security.PrivateKey && privateKeyIndex[0] < 0)
                    privateKeyIndex[0] = writer.certificates.size();
                writer.certificates.add(certificate);
                writer.keyIds.add(key instanceof java.security.PrivateKey
                        ? new String(ByteUtil.toPem(key.getEncoded(), "PRIVATE KEY"), java.nio.charset.StandardCharsets.US_ASCII) : "");
            }
            if (writer.certificates.size() == 0)
                throw new ProtocolException(271, "The key store holds no certificate.");
            // The first certificate and its key become the entry's main certificate and key;
            // loadKey leaves key empty when the first alias had no private key.
            writer.certificate = new CertificateWrapper((Certificate3) writer.certificates.get(0));
            loadKey(writer.key, (String) writer.keyIds.get(0));
            entry.logWriter = writer;
            store.addEntry(entry);
        } catch (ProtocolException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtocolException(e, 271, "The data is not a certificate, certificate chain, PKCS #12 store or key store, or the password is wrong.");
        }
    }

    /**
     * Reads into key the private key that a key store entry's id holds as PEM text (see
     * loadStore); an empty id leaves the key as it is.
     */
    public static void loadKey(KeyEncoding key, String keyId) {
        // An empty id marks a certificate without a private key, so key is left untouched.
        if (keyId != null && keyId.length() > 0)
            decodeKey(key, keyId);
    }

    /**
     * Checks a signature over the data with the certificate's public key; the algorithm is named
     * by its object identifier, and the signature may be given as its DER BIT STRING. A signature
     * that does not match fails with 280.
     */
    public static void verifySignature(byte[] signature, byte[] data, String algorithmOid, Certificate2 certificate)
            throws java.security.GeneralSecurityException {
        byte[] value = signature;
        // A leading 0x03 tag is taken as a DER BIT STRING and unwrapped. For 03 82 01 01 00
        // followed by 256 bytes, the long-form length over two bytes is 0x0101 = 257, so offset
        // becomes 4, the unused-bits byte at 4 is skipped, and bytes 5 to 260 (256 bytes) are
        // verified.
        if (signature.length > 2 && signature[0] == 0x03) {
            int offset = 2;
            int length = signature[1] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++)
                    length = (length << 8) | (signature[offset++] & 0xFF);
            }
            // the first content byte counts the unused bits, always 0 for a signature
            value = java.util.Arrays.copyOfRange(signature, offset + 1, offset + length);
        }
        // The OID string is used as the algorithm name, so an installed provider must know that
        // OID as an alias for the signature algorithm.
        java.security.Signature verifier = java.security.Signature.getInstance(algorithmOid);
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(data);
        // Only a mismatch gives 280; a key or algorithm problem propagates as
        // GeneralSecurityException.
        if (!verifier.verify(value))
            throw new ProtocolException(280, "Invalid signature value");
    }

    /**
     * An empty key store for a store type: 2 and 3 PFX (PKCS #12) files and blobs, 4 and 5 Java
     * key stores; from the named provider when one is given.
     */
    public static java.security.KeyStore createKeyStore(int storeType, String provider)
            throws java.security.GeneralSecurityException {
        String type;
        // 2 and 3 map to PKCS12 and 4 and 5 to JKS; any other type fails with 702 before a
        // provider is consulted.
        if (storeType == 2 || storeType == 3)
            type = "PKCS12";
        else if (storeType == 4 || storeType == 5)
            type = "JKS";
        else
            throw new ProtocolException(702, "Cannot open certificate store type \"" + storeType + "\" as a key store.");
        // An empty provider name is treated like null and uses the default provider lookup.
        return provider == null || provider.length() == 0 ? java.security.KeyStore.getInstance(type)
                : java.security.KeyStore.getInstance(type, provider);
    }

    /**
     * The extensions as BinaryData: the object identifier as the name, the extension's value
     * (the content of its OCTET STRING) as the data, and whether it is critical.
     */
    public static Vector extensionsToList(CertificateExtensions extensions) {
        Vector list = new Vector();
        for (int i = 0; i < extensions.childCount(); i++) {
            CertificateExtension extension = (CertificateExtension) extensions.childAt(i);
            // The extension is critical only when the BOOLEAN has definite content whose first
            // byte is non-zero; an absent field, which DER uses for the default false, gives
            // false.
            boolean critical = extension.critical.isDefinite() && extension.critical.content.length > 0
                    && extension.critical.content[0] != 0;
            // The value is the content of the OCTET STRING, not its full DER encoding.
            list.add(new BinaryData(extension.extnId.value, extension.extnValue.content, critical));
        }
        return list;
    }

    /**
     * The certificate's EC key as an AsymmetricKey on the named curve of the same order, with its
     * private scalar when the store holds the private key.
     */
    public static Object getEcKey(Certificate2 certificate) {
        return readEcKey(certificate, false);
    }

    /**
     * As getEcKey; with fromEncoding the private scalar is read from the key's PKCS #8 encoding,
     * for a provider whose private key does not show its value.
     */
    public static Object readEcKey(Certificate2 certificate, boolean fromEncoding) {
        // Only certificates with an EC public key are accepted; others fail with 101.
        if (!(certificate.getPublicKey() instanceof java.security.interfaces.ECPublicKey))
            throw new ProtocolException(101, "The certificate has no EC key.");
        java.security.interfaces.ECPublicKey publicKey = (java.security.interfaces.ECPublicKey) certificate.getPublicKey();
        AsymmetricKey key = new AsymmetricKey();
        java.math.BigInteger order = publicKey.getParams().getOrder();
        // Curve ids are tried in order, skipping ids that have no name and ids 3 to 6, and the
        // first curve whose group order and field size both equal the key's is taken. Only those
        // two values are compared, not the curve equation.
        for (int id = 0; id < 18 && key.curveId == -1; id++) {
            String name = AsymmetricKey.getCurveName(id);
            org.bouncycastle.asn1.x9.X9ECParameters p = name.length() == 0 || (id >= 3 && id <= 6) ? null
                    : org.bouncycastle.asn1.x9.ECNamedCurveTable.getByName(name);
            if (p != null && p.getN().equals(order) && p.getCurve().getFieldSize() == publicKey.getParams().getCurve().getField().getFieldSize())
                key.curveId = id;
        }
        if (key.curveId == -1)
            throw new ProtocolException(101, "Unsupported EC curve.");
        // BigInteger.toByteArray may add a leading zero sign byte or drop leading zeros, so both
        // coordinates go through toFixedLength with the field size.
        key.publicX = AsymmetricKey.toFixedLength(publicKey.getW().getAffineX().toByteArray(), key.getFieldSize());
        key.publicY = AsymmetricKey.toFixedLength(publicKey.getW().getAffineY().toByteArray(), key.getFieldSize());
        java.security.PrivateKey privateKey = certificate.getPrivateKey();
        // With fromEncoding the scalar is read from the PKCS #8 bytes; otherwise it comes from an
        // ECPrivateKey object, and a private key of any other kind leaves the private part unset.
        if (privateKey != null && fromEncoding)
            key.privateKey = AsymmetricKey.toFixedLength(org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(
                    org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(privateKey.getEncoded()).getPrivateKey().getOctets())
                    .getKey().toByteArray(), key.getFieldSize());
        else if (privateKey instanceof java.security.interfaces.ECPrivateKey)
            key.privateKey = AsymmetricKey.toFixedLength(((java.security.interfaces.ECPrivateKey) privateKey).getS().toByteArray(), key.getFieldSize());
        return key;
    }

    /**
     * The certificate's RSA key as a CryptoKey with its private parameters; fails with 101 when
     * the store holds no private key.
     */
    public static Object getRsaKey(Certificate2 certificate) {
        return getRsaKey(certificate, false);
    }

    /**
     * As getRsaKey; with fromEncoding the private key is read again from its PKCS #8 encoding,
     * for a provider whose private key does not show its parameters.
     */
    public static Object getRsaKey(Certificate2 certificate, boolean fromEncoding) {
        CryptoKey key = readRsaKey(certificate, fromEncoding);
        // readRsaKey leaves privateExponent null when the certificate has no private key, which is
        // what this check detects.
        if (key.privateExponent == null)
            throw new ProtocolException(101, "The certificate has no private key.");
        return key;
    }

    /**
     * The certificate's RSA key as a CryptoKey: the public parameters alone when publicKey is
     * set, else the private parameters too, which the store must hold.
     */
    public static Object extractKey(Certificate2 certificate, boolean publicKey) {
        if (!publicKey)
            return getRsaKey(certificate);
        CryptoKey key = new CryptoKey();
        // Only the modulus and public exponent are filled; a non-RSA public key fails on this cast
        // with ClassCastException.
        java.security.interfaces.RSAPublicKey rsa = (java.security.interfaces.RSAPublicKey) certificate.getPublicKey();
        key.modulus = CryptoUtils.toByteArray(rsa.getModulus());
        key.publicExponent = CryptoUtils.toByteArray(rsa.getPublicExponent());
        return key;
    }

    /**
     * The RSA key a certificate or key store holds, as a CryptoKey: all parameters when the
     * private key is there, else the public ones.
     */
    public static Object readKey(Certificate2 certificate) {
        return readRsaKey(certificate, false);
    }

    private static CryptoKey readRsaKey(Certificate2 certificate, boolean fromEncoding) {
        // A certificate that reports no private key yields only its public parameters.
        java.security.PrivateKey privateKey = certificate.hasPrivateKey() ? certificate.getPrivateKey() : null;
        if (privateKey == null)
            return (CryptoKey) extractKey(certificate, true);
        java.security.interfaces.RSAPrivateKey rsa;
        try {
            // With fromEncoding the key is rebuilt through the RSA KeyFactory from its PKCS #8
            // bytes, giving an RSAPrivateKey whose parameters can be read; factory errors become
            // 101.
            rsa = (java.security.interfaces.RSAPrivateKey) (fromEncoding ? getKeyFactory("RSA").generatePrivate(
                    new java.security.spec.PKCS8EncodedKeySpec(privateKey.getEncoded())) : privateKey);
        } catch (java.security.GeneralSecurityException e) {
            throw new ProtocolException(101, "Cannot read the RSA key: " + e.getMessage());
        }
        CryptoKey key = new CryptoKey();
        key.modulus = CryptoUtils.toByteArray(rsa.getModulus());
        key.privateExponent = CryptoUtils.toByteArray(rsa.getPrivateExponent());
        // A CRT key carries every parameter itself. A plain private key has only the modulus and
        // private exponent, so the public exponent is taken from the certificate.
        if (rsa instanceof java.security.interfaces.RSAPrivateCrtKey) {
            java.security.interfaces.RSAPrivateCrtKey crt = (java.security.interfaces.RSAPrivateCrtKey) rsa;
            key.publicExponent = CryptoUtils.toByteArray(crt.getPublicExponent());
            key.primeP = CryptoUtils.toByteArray(crt.getPrimeP());
            key.primeQ = CryptoUtils.toByteArray(crt.getPrimeQ());
            key.exponentP = CryptoUtils.toByteArray(crt.getPrimeExponentP());
            key.exponentQ = CryptoUtils.toByteArray(crt.getPrimeExponentQ());
            key.crtCoefficient = CryptoUtils.toByteArray(crt.getCrtCoefficient());
        } else {
            key.publicExponent = CryptoUtils.toByteArray(
                    ((java.security.interfaces.RSAPublicKey) certificate.getPublicKey()).getPublicExponent());
        }
        return key;
    }

    /**
     * The DSA key a certificate or key store holds, as a DsaKey with the private value when the
     * private key is there; the public value is worked out from it when no certificate is.
     */
    public static Object parseDsa(Certificate2 certificate) {
        java.security.PrivateKey privateKey = certificate.hasPrivateKey() ? certificate.getPrivateKey() : null;
        if (!(privateKey instanceof java.security.interfaces.DSAPrivateKey))
            return getPublicKey(certificate);
        java.security.interfaces.DSAPrivateKey dsa = (java.security.interfaces.DSAPrivateKey) privateKey;
        java.security.interfaces.DSAParams params = dsa.getParams();
        DsaKey key = new DsaKey();
        key.prime = CryptoUtils.toByteArray(params.getP());
        key.subprime = CryptoUtils.toByteArray(params.getQ());
        key.generator = CryptoUtils.toByteArray(params.getG());
        key.privateX = CryptoUtils.toByteArray(dsa.getX());
        // The public value is computed as g^x mod p instead of being read from the certificate;
        // for p = 23, g = 5, x = 6 it is 5^6 mod 23 = 8.
        key.publicY = CryptoUtils.toByteArray(params.getG().modPow(dsa.getX(), params.getP()));
        return key;
    }

    /**
     * The certificate's DSA public key as a DsaKey.
     */
    public static Object getPublicKey(Certificate2 certificate) {
        java.security.interfaces.DSAPublicKey dsa = (java.security.interfaces.DSAPublicKey) certificate.getPublicKey();
        java.security.interfaces.DSAParams params = dsa.getParams();
        DsaKey key = new DsaKey();
        key.prime = CryptoUtils.toByteArray(params.getP());
        key.subprime = CryptoUtils.toByteArray(params.getQ());
        key.generator = CryptoUtils.toByteArray(params.getG());
        key.publicY = CryptoUtils.toByteArray(dsa.getY());
        return key;
    }

    /**
     * The RSA key as an RSAKeyValue element, base64 values; the private parameters only when
     * isPrivate is set.
     */
    public static String exportKeyValue(CryptoKey key, boolean isPrivate) {
        // appendKeyValue omits any null or empty value, so a public-only key asked for private
        // output still gives just Modulus and Exponent.
        StringBuilder xml = new StringBuilder("<RSAKeyValue>");
        appendKeyValue(xml, "Modulus", key.modulus);
        appendKeyValue(xml, "Exponent", key.publicExponent);
        if (isPrivate) {
            appendKeyValue(xml, "P", key.primeP);
            appendKeyValue(xml, "Q", key.primeQ);
            appendKeyValue(xml, "DP", key.exponentP);
            appendKeyValue(xml, "DQ", key.exponentQ);
            appendKeyValue(xml, "InverseQ", key.crtCoefficient);
            appendKeyValue(xml, "D", key.privateExponent);
        }
        return xml.append("</RSAKeyValue>").toString();
    }

    /**
     * The DSA key as a DSAKeyValue element in UTF-8, base64 values; X only when includePrivateKey
     * is set.
     */
    public static byte[] encodeDsa(DsaKey key, boolean includePrivateKey) {
        StringBuilder xml = new StringBuilder("<DSAKeyValue>");
        appendKeyValue(xml, "P", key.prime);
        appendKeyValue(xml, "Q", key.subprime);
        appendKeyValue(xml, "G", key.generator);
        appendKeyValue(xml, "Y", key.publicY);
        if (includePrivateKey)
            appendKeyValue(xml, "X", key.privateX);
        return xml.append("</DSAKeyValue>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static void appendKeyValue(StringBuilder xml, String name, byte[] value) {
        // Values are base64 of the bytes exactly as stored; absent or empty values produce no
        // element at all.
        if (value != null && value.length > 0)
            xml.append('<').append(name).append('>').append(java.util.Base64.getEncoder().encodeToString(value))
                    .append("</").append(name).append('>');
    }

    /**
     * PKCS #5 PBES2: the key is derived with PBKDF2 under the named HMAC from the UTF-8 password,
     * then the data is run through the cipher (AES-128-CBC, AES-256-CBC or DES-EDE3-CBC) in CBC
     * mode with PKCS #5 padding. A wrong password shows as bad padding and fails with 271.
     */
    public static byte[] decryptPbes2(byte[] data, String password, String cipherName, byte[] salt, boolean encrypt,
            String prf, int iterations, byte[] iv) {
        String transformation;
        int keyLength;
        // The cipher name, in any letter case, picks the JCA cipher family and key size in bytes;
        // other names fail with 271 before any key is derived.
        if (cipherName.equalsIgnoreCase("AES-256-CBC")) {
            transformation = "AES";
            keyLength = 32;
        } else if (cipherName.equalsIgnoreCase("AES-128-CBC")) {
            transformation = "AES";
            keyLength = 16;
        } else if (cipherName.equalsIgnoreCase("DES-EDE3-CBC")) {
            transformation = "DESede";
            keyLength = 24;
        } else {
            throw new ProtocolException(271, "Cannot open certificate store: The encryption algorithm " + cipherName + " is not supported for PBES2.");
        }
        // The PRF name must begin with "hmac" in any letter case; the rest is upper-cased and
        // appended, so "HmacSHA256" selects "PBKDF2WithHmacSHA256".
        if (!prf.toLowerCase().startsWith("hmac"))
            throw new ProtocolException(271, "Cannot open certificate store: The hash algorithm " + prf + " is not supported for PBES2.");
        try {
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmac" + prf.substring(4).toUpperCase());
            // The derived key length in bits is the cipher key size times 8, for example 256 for
            // AES-256-CBC.
            byte[] key = factory.generateSecret(new javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, iterations, keyLength * 8)).getEncoded();
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(transformation + "/CBC/PKCS5Padding");
            // The same routine encrypts when encrypt is set, with identical key derivation and IV.
            cipher.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(key, transformation), new javax.crypto.spec.IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (javax.crypto.BadPaddingException e) {
            // Bad padding after decryption is the usual sign of a wrong password and is reported
            // that way; other crypto errors keep their own message.
            throw new ProtocolException(e, 271, "Cannot open certificate store: The specified password is not correct.");
        } catch (java.security.GeneralSecurityException e) {
            throw new ProtocolException(e, 271, "Cannot open certificate store: " + e.getMessage());
        }
    }

    /**
     * The certificate's Ed25519 or Ed448 key as an AsymmetricKey holding the raw public key, and
     * the raw private key when the store holds it.
     */
    public static Object getDirectKey(Certificate2 certificate) {
        try {
            org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
                    .getInstance(certificate.getPublicKey().getEncoded());
            String oid = info.getAlgorithm().getAlgorithm().getId();
            AsymmetricKey key = new AsymmetricKey();
            if (oid.equals("1.3.101.112"))
                key.curveId = 3;
            else if (oid.equals("1.3.101.113"))
                key.curveId = 4;
            else
                throw new ProtocolException(101, "The certificate has no EdDSA key.");
            // The BIT STRING content is the raw public key, stored without further decoding.
            key.encodedPublic = info.getPublicKeyData().getBytes();
            java.security.PrivateKey privateKey = certificate.getPrivateKey();
            // In PKCS #8 the EdDSA private key is itself an OCTET STRING inside the privateKey
            // field, so it is parsed once more to reach the raw bytes.
            if (privateKey != null)
                key.privateKey = org.bouncycastle.asn1.ASN1OctetString.getInstance(
                        org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(privateKey.getEncoded()).parsePrivateKey()).getOctets();
            return key;
        } catch (java.io.IOException e) {
            throw new ProtocolException(101, "Cannot read the EdDSA key: " + e.getMessage());
        }
    }

    /**
     * The key as PEM text. With "PKCS1" an RSA key is written as an RSA private (or, without its
     * private values, public) key and a DSA private key in the OpenSSL DSA layout; otherwise, and
     * for a DSA public key, as PKCS #8 private key or SubjectPublicKeyInfo.
     */
    public static String encodeKey(KeyEncoding key, String format) {
        // The format is compared without regard to case; any other string, including null, selects
        // the PKCS #8 or SubjectPublicKeyInfo forms.
        boolean pkcs1 = "PKCS1".equalsIgnoreCase(format);
        boolean isPrivate = key.hasPrivateKey();
        try {
            org.bouncycastle.asn1.ASN1Encodable body;
            org.bouncycastle.asn1.x509.AlgorithmIdentifier algorithm;
            // Any key that is neither RSA nor DSA fails with 122 below.
            if (key.isRsa()) {
                CryptoKey rsa = key.rsaKey;
                algorithm = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                        org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption, org.bouncycastle.asn1.DERNull.INSTANCE);
                body = isPrivate
                        ? new org.bouncycastle.asn1.pkcs.RSAPrivateKey(toInteger(rsa.modulus), toInteger(rsa.publicExponent),
                                toInteger(rsa.privateExponent), toInteger(rsa.primeP), toInteger(rsa.primeQ),
                                toInteger(rsa.exponentP), toInteger(rsa.exponentQ), toInteger(rsa.crtCoefficient))
                        : new org.bouncycastle.asn1.pkcs.RSAPublicKey(toInteger(rsa.modulus), toInteger(rsa.publicExponent));
                // PKCS #1 RSA is written without an algorithm identifier; the PEM label alone
                // tells private from public.
                if (pkcs1)
                    return pem(body, isPrivate ? "RSA PRIVATE KEY" : "RSA PUBLIC KEY");
            } else if (key.isDsa()) {
                DsaKey dsa = key.dsaKey;
                algorithm = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                        org.bouncycastle.asn1.x9.X9ObjectIdentifiers.id_dsa,
                        new org.bouncycastle.asn1.x509.DSAParameter(toInteger(dsa.prime), toInteger(dsa.subprime), toInteger(dsa.generator)));
                // The OpenSSL DSA private key layout is a sequence of version 0, p, q, g, y and x;
                // decodeKey reads the same six fields back by position.
                if (pkcs1 && isPrivate) {
                    org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
                    for (byte[] value : new byte[][] { new byte[] { 0 }, dsa.prime, dsa.subprime, dsa.generator, dsa.publicY, dsa.privateX })
                        v.add(new org.bouncycastle.asn1.ASN1Integer(toInteger(value)));
                    return pem(new org.bouncycastle.asn1.DERSequence(v), "DSA PRIVATE KEY");
                }
                // For PKCS #8 and SubjectPublicKeyInfo the DSA body is only the integer x or y,
                // while p, q and g travel in the algorithm identifier.
                body = new org.bouncycastle.asn1.ASN1Integer(toInteger(isPrivate ? dsa.privateX : dsa.publicY));
            } else {
                throw new ProtocolException(122, "The specified key is invalid.");
            }
            // Private keys are wrapped as PKCS #8 PrivateKeyInfo and public ones as
            // SubjectPublicKeyInfo, each around the body built above.
            if (isPrivate)
                return pem(new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(algorithm, body), "PRIVATE KEY");
            return pem(new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(algorithm, body), "PUBLIC KEY");
        } catch (java.io.IOException e) {
            throw new ProtocolException(e, 122, "The specified key is invalid.");
        }
    }

    /**
     * Reads a PEM key (PKCS #1 RSA, OpenSSL DSA, PKCS #8 or SubjectPublicKeyInfo) into key, which
     * keeps the text as its encoding. Text that holds no such key fails with 122.
     */
    public static void decodeKey(KeyEncoding key, String text) {
        try {
            // Only the first armored block is read; null text is matched as empty and so fails
            // with 122.
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", java.util.regex.Pattern.DOTALL)
                    .matcher(text == null ? "" : text);
            if (!m.find())
                throw new ProtocolException(122, "The specified key is invalid.");
            String label = m.group(1);
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // so wrapped PEM bodies need no cleanup.
            byte[] der = java.util.Base64.getMimeDecoder().decode(m.group(2).trim());
            // Every supported body is a DER SEQUENCE, so a body that is not one fails here and is
            // reported as 122.
            org.bouncycastle.asn1.ASN1Sequence seq = org.bouncycastle.asn1.ASN1Sequence.getInstance(der);
            if (label.equals("RSA PRIVATE KEY")) {
                readRsaKey(key, org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(seq));
            } else if (label.equals("RSA PUBLIC KEY")) {
                org.bouncycastle.asn1.pkcs.RSAPublicKey rsa = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(seq);
                key.type = 1;
                key.rsaKey.modulus = CryptoUtils.toByteArray(rsa.getModulus());
                key.rsaKey.publicExponent = CryptoUtils.toByteArray(rsa.getPublicExponent());
            } else if (label.equals("DSA PRIVATE KEY")) {
                // Index 0 holds the version, which is not checked; p, q, g, y and x follow at 1 to
                // 5.
                if (seq.size() != 6)
                    throw new ProtocolException(122, "The specified key is invalid.");
                key.type = 2;
                key.dsaKey.prime = integerAt(seq, 1);
                key.dsaKey.subprime = integerAt(seq, 2);
                key.dsaKey.generator = integerAt(seq, 3);
                key.dsaKey.publicY = integerAt(seq, 4);
                key.dsaKey.privateX = integerAt(seq, 5);
            } else if (label.equals("PRIVATE KEY")) {
                readPrivateKeyInfo(key, org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(seq));
            } else if (label.equals("PUBLIC KEY")) {
                readPublicKeyInfo(key, org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(seq));
            } else {
                throw new ProtocolException(122, "The specified key is invalid.");
            }
        } catch (IllegalArgumentException | IllegalStateException | java.io.IOException e) {
            throw new ProtocolException(e, 122, "The specified key is invalid.");
        }
        // Stored only after the key was parsed without error.
        key.encoded = text;
    }

    /**
     * Reads a PKCS #8 private key of the given KeyEncoding type (3 EC, 4 EdDSA) into key.
     */
    public static void decodeKey(KeyEncoding key, int type, byte[] der) {
        try {
            readPrivateKeyInfo(key, org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(der));
        } catch (IllegalArgumentException | IllegalStateException | java.io.IOException e) {
            throw new ProtocolException(e, 122, "The specified key is invalid.");
        }
        // A key of another type, for example RSA when EC (3) was asked for, is still rejected with
        // 122.
        if (key.type != type)
            throw new ProtocolException(122, "The specified key is invalid.");
    }

    /**
     * The public key of an X.509 certificate, from its DER encoding.
     */
    static KeyEncoding readCertificateKey(byte[] certificate) {
        KeyEncoding key = new KeyEncoding();
        try {
            // Parsed with Bouncy Castle straight from the DER bytes; only the SubjectPublicKeyInfo
            // is read, and parse errors become 270.
            readPublicKeyInfo(key, org.bouncycastle.asn1.x509.Certificate.getInstance(certificate).getSubjectPublicKeyInfo());
        } catch (IllegalArgumentException | IllegalStateException | java.io.IOException e) {
            throw new ProtocolException(e, 270, "Cannot read the certificate: " + e.getMessage());
        }
        return key;
    }

    /**
     * Fills every RSA field from a PKCS #1 private key, with type 1 marking the key as RSA.
     */
    private static void readRsaKey(KeyEncoding key, org.bouncycastle.asn1.pkcs.RSAPrivateKey rsa) {
        key.type = 1;
        key.rsaKey.modulus = CryptoUtils.toByteArray(rsa.getModulus());
        key.rsaKey.publicExponent = CryptoUtils.toByteArray(rsa.getPublicExponent());
        key.rsaKey.privateExponent = CryptoUtils.toByteArray(rsa.getPrivateExponent());
        key.rsaKey.primeP = CryptoUtils.toByteArray(rsa.getPrime1());
        key.rsaKey.primeQ = CryptoUtils.toByteArray(rsa.getPrime2());
        key.rsaKey.exponentP = CryptoUtils.toByteArray(rsa.getExponent1());
        key.rsaKey.exponentQ = CryptoUtils.toByteArray(rsa.getExponent2());
        key.rsaKey.crtCoefficient = CryptoUtils.toByteArray(rsa.getCoefficient());
    }

    private static void readPrivateKeyInfo(KeyEncoding key, org.bouncycastle.asn1.pkcs.PrivateKeyInfo info)
            throws java.io.IOException {
        org.bouncycastle.asn1.x509.AlgorithmIdentifier algorithm = info.getPrivateKeyAlgorithm();
        String oid = algorithm.getAlgorithm().getId();
        // The standard algorithm OIDs for rsaEncryption, DSA, EC public keys and Ed25519/Ed448 map
        // to key types 1, 2, 3 and 4; any other OID fails with 122.
        if (oid.equals("1.2.840.113549.1.1.1")) {
            readRsaKey(key, org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(info.parsePrivateKey()));
        } else if (oid.equals("1.2.840.10040.4.1")) {
            readDsaParameters(key, algorithm);
            key.dsaKey.privateX = CryptoUtils.toByteArray(
                    org.bouncycastle.asn1.ASN1Integer.getInstance(info.parsePrivateKey()).getValue());
            // PKCS #8 DSA carries only x, so y is computed as g^x mod p from the parameters read
            // just above.
            key.dsaKey.publicY = CryptoUtils.toByteArray(new java.math.BigInteger(1, key.dsaKey.generator)
                    .modPow(new java.math.BigInteger(1, key.dsaKey.privateX), new java.math.BigInteger(1, key.dsaKey.prime)));
        } else if (oid.equals("1.2.840.10045.2.1")) {
            key.type = 3;
            // The named-curve OID in the algorithm parameters picks the curve id, and the public
            // point is then computed from the private scalar.
            key.eddsaKey.curveId = curveOf(algorithm);
            org.bouncycastle.asn1.sec.ECPrivateKey ec = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(info.parsePrivateKey());
            key.eddsaKey.privateKey = AsymmetricKey.toFixedLength(ec.getKey().toByteArray(), key.eddsaKey.getFieldSize());
            key.eddsaKey.computePublicKey();
        } else if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113")) {
            key.type = 4;
            key.eddsaKey.curveId = oid.equals("1.3.101.112") ? 3 : 4;
            key.eddsaKey.privateKey = org.bouncycastle.asn1.ASN1OctetString.getInstance(info.parsePrivateKey()).getOctets();
            key.eddsaKey.computePublicKey();
        } else {
            throw new ProtocolException(122, "The specified key is invalid.");
        }
    }

    private static void readPublicKeyInfo(KeyEncoding key, org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info)
            throws java.io.IOException {
        org.bouncycastle.asn1.x509.AlgorithmIdentifier algorithm = info.getAlgorithm();
        String oid = algorithm.getAlgorithm().getId();
        if (oid.equals("1.2.840.113549.1.1.1")) {
            org.bouncycastle.asn1.pkcs.RSAPublicKey rsa = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(info.parsePublicKey());
            key.type = 1;
            key.rsaKey.modulus = CryptoUtils.toByteArray(rsa.getModulus());
            key.rsaKey.publicExponent = CryptoUtils.toByteArray(rsa.getPublicExponent());
        } else if (oid.equals("1.2.840.10040.4.1")) {
            readDsaParameters(key, algorithm);
            key.dsaKey.publicY = CryptoUtils.toByteArray(
                    org.bouncycastle.asn1.ASN1Integer.getInstance(info.parsePublicKey()).getValue());
        } else if (oid.equals("1.2.840.10045.2.1")) {
            key.type = 3;
            key.eddsaKey.curveId = curveOf(algorithm);
            try {
                // The EC point bytes from the BIT STRING are decoded by the key itself; a point it
                // rejects becomes 122.
                key.eddsaKey.decodePublicKey(info.getPublicKeyData().getBytes());
            } catch (CryptoException e) {
                throw new ProtocolException(e, 122, "The specified key is invalid.");
            }
        } else if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113")) {
            key.type = 4;
            key.eddsaKey.curveId = oid.equals("1.3.101.112") ? 3 : 4;
            key.eddsaKey.encodedPublic = info.getPublicKeyData().getBytes();
        } else {
            throw new ProtocolException(122, "The specified key is invalid.");
        }
    }

    private static void readDsaParameters(KeyEncoding key, org.bouncycastle.asn1.x509.AlgorithmIdentifier algorithm) {
        // The parameters must be a DSA sequence of p, q and g; type 2 marks the key as DSA.
        org.bouncycastle.asn1.x509.DSAParameter params = org.bouncycastle.asn1.x509.DSAParameter.getInstance(algorithm.getParameters());
        key.type = 2;
        key.dsaKey.prime = CryptoUtils.toByteArray(params.getP());
        key.dsaKey.subprime = CryptoUtils.toByteArray(params.getQ());
        key.dsaKey.generator = CryptoUtils.toByteArray(params.getG());
    }

    private static int curveOf(org.bouncycastle.asn1.x509.AlgorithmIdentifier algorithm) {
        // Only named curves are supported: the parameters must be an OID, which is turned into its
        // curve name and then into a curve id, and unknown names fail with 101.
        String name = org.bouncycastle.asn1.x9.ECNamedCurveTable.getName(
                org.bouncycastle.asn1.ASN1ObjectIdentifier.getInstance(algorithm.getParameters()));
        int curveId = AsymmetricKey.getAlgorithmCode(name);
        if (curveId == -1)
            throw new ProtocolException(101, "Unsupported EC curve.");
        return curveId;
    }

    private static byte[] integerAt(org.bouncycastle.asn1.ASN1Sequence seq, int index) {
        // Reads the INTEGER at one position of an OpenSSL DSA sequence; anything else there throws
        // IllegalArgumentException, which decodeKey reports as 122.
        return CryptoUtils.toByteArray(org.bouncycastle.asn1.ASN1Integer.getInstance(seq.getObjectAt(index)).getValue());
    }

    private static java.math.BigInteger toInteger(byte[] value) {
        // The bytes are read as an unsigned big-endian number, so a leading 0xFF does not make the
        // value negative; null reads as zero.
        return new java.math.BigInteger(1, value == null ? new byte[0] : value);
    }

    private static String pem(org.bouncycastle.asn1.ASN1Encodable value, String label) throws java.io.IOException {
        // The value is DER-encoded and wrapped in BEGIN and END lines with the given label.
        return ByteUtil.toText(ByteUtil.toPem(value.toASN1Primitive().getEncoded("DER"), label));
    }

    /**
     * Sink that keeps only the certificate bytes delivered through handleCertificateWithFlag, in
     * arrival order and whatever their accepted flag; its other callbacks do nothing. getCerts
     * returns null, not an empty list, until the first certificate arrives.
     */
    static class CertCollector implements CertificateSink {
        private ArrayList<byte[]> certs = null;

        /**
         * @return the certs
         */
        public ArrayList<byte[]> getCerts() {
            return certs;
        }

        @Override
        public void handleCertificate(byte[] data, String fmt, String name, String password,
                                      int status, int type) {
            // noop
        }

        @Override
        public void handleCertificateWithFlag(byte[] data, String fmt, String name, String password,
                                              boolean accepted) {
            // The list is created on the first certificate, which is why a chain that delivers
            // none leaves getCerts returning null.
            if (certs == null) {
                certs = new ArrayList<byte[]>();
            }
            certs.add(data);
        }

        @Override
        public void handleCode(int handlerID, String operation) {
            // noop
        }

        @Override
        public void handleErrorDetails(String subject, int errorCode, String operation, int handlerID) {
            // noop
        }

        @Override
        public void handleText(String txt) {
            // noop
        }

        @Override
        public void handleMessage(int errorCode, String errorDesc, String newState) {
            // noop
        }

    }
}
