/*
 * Decides whether a certificate is accepted by checking its chain and then its issuers.
 * runVerification gives the certificate to a CertificateManager, and its showCertificateChain call
 * sends each chain certificate back through onChainCertificate. That callback records a status bit
 * mask and sets trusted when a certificate or its signer is in the caller's list. If nothing was
 * trusted and the status is still 0, buildChain climbs from the last reported certificate through
 * candidate issuers. When the caller gave no list, it uses a JVM-wide default list that
 * getTrustedCertificates fills from the Java trust store or from the default TrustManager.
 */
package JalraTor;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Receives callbacks from CertificateManager: onChainCertificate for each certificate in a chain and
 * onStoreCertificate for each entry in a store. The resulting status is a bit mask in which 0 means
 * accepted.
 */
public class CertificateChainVerifier implements CertificateListener
{
    /**
     * Result of the latest run, where 0 means accepted. Each chain callback replaces it with that
     * certificate's status, and buildChain may then set it to 32 or back to 0.
     */
    private int status;
    /**
     * Maps each store subject string to its DER-encoded name. It is created on the first
     * getTrustedCertificates call and never rebuilt, so later calls only read it.
     */
    private Hashtable subjectNames;
    /**
     * Alias-to-OID table filled by initAliases. encodeDistinguishedName reads it, so it is only
     * filled once getTrustedCertificates has run.
     */
    private Hashtable nameAliases;
    /**
     * Bit flags set by verifyWithOptions, of which only 0x1 and 0x10 are read. They stay set for
     * later runs on the same instance.
     */
    private int options;
    /**
     * Caller-supplied X509Certificate candidates; when null, buildChain falls back to a copy of
     * the shared default list.
     */
    private Vector certificates;
    /**
     * Set once a chain certificate or its signer matches a candidate. Later callbacks then return
     * at once, and buildChain is skipped.
     */
    private boolean trusted;
    private boolean verifyEnabled = true;
    /**
     * Guards the loading and copying of defaultTrustedCerts in buildChain.
     */
    private static Object trustStoreLock;
    /**
     * Shared by all instances and null until the first getTrustedCertificates call; in the
     * keystore branch it is filled only by the call that creates it.
     */
    private static Vector defaultTrustedCerts;
    /**
     * True only while the call that created defaultTrustedCerts is listing the store, so
     * onStoreCertificate adds parsed certificates during that single load.
     */
    private boolean loadingDefaults;
    /**
     * Encoding of the last chain certificate processed before trust was found; buildChain starts
     * its climb from it.
     */
    private byte[] certBytes;
    
    public void setVerifyEnabled(final boolean verifyEnabled) {
        this.verifyEnabled = verifyEnabled;
    }
    
    public int verify(final Certificate3 certificate) throws DriverException2 {
        return this.runVerification(certificate, "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem", "");
    }
    
    public int verifyWithDepth(final Certificate3 certificate, final String s, final int options) throws DriverException2 {
        return this.verifyWithOptions(certificate, s, options, "");
    }
    
    public int verifyWithOptions(final Certificate3 certificate, final String s, final int options, final String s2) throws DriverException2 {
        this.options = options;
        return this.runVerification(certificate, s, s2);
    }
    
    /**
     * Resets the per-run state first, because the callbacks only overwrite status and certBytes as
     * they go. The returned status is the one left by the last processed chain certificate, after
     * masking, unless buildChain replaces it.
     */
    public int runVerification(final Certificate3 certificate, final String s, final String s2) throws DriverException2 {
        final CertificateManager manager = new CertificateManager(this, this);
        this.certBytes = null;
        this.trusted = false;
        this.status = 0;
        manager.setCertificate(certificate);
        manager.showCertificateChain();
        // A nonzero status from the chain already rejects the certificate, and a trusted one needs
        // no further search, so only the remaining case builds a chain.
        if (this.status == 0 && !this.trusted) {
            this.buildChain(this.certBytes, this.certificates);
        }
        return this.status;
    }
    
    public void setTrustedCertificates(final Vector certificates) {
        this.certificates = certificates;
    }
    
    /**
     * Returns the DER-encoded subject names gathered from the store, one per distinct subject, and
     * the first call on an instance does the loading. subjectNames is assigned before loading
     * starts, so a later call after a failure returns whatever was gathered and does not load
     * again.
     */
    public Vector getTrustedCertificates() {
        if (this.subjectNames == null) {
            this.initAliases();
            final CertificateManager manager = new CertificateManager(this, this);
            this.subjectNames = new Hashtable();
            // The keystore branch lists entries through the manager and fills subjectNames; the
            // TrustManager branch only appends to the shared list, so its returned vector is
            // empty.
            if (!SettingsBase.useDefaultTrustManager()) {
                if (CertificateChainVerifier.defaultTrustedCerts == null) {
                    // Only the call that creates the shared list fills it through onStoreCertificate, so
                    // the defaults are loaded once per JVM.
                    this.loadingDefaults = true;
                    CertificateChainVerifier.defaultTrustedCerts = new Vector();
                }
                try {
                    // The standard javax.net.ssl trust store properties take precedence; otherwise
                    // the cacerts file under java.home is used.
                    final String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
                    final String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
                    String storePath;
                    if (!StringUtils3.isNullOrEmpty(trustStorePath)) {
                        storePath = trustStorePath;
                    }
                    else {
                        storePath = FileNameUtil.combine(System.getProperty("java.home"), "lib\\security\\cacerts");
                    }
                    manager.setStore(StringUtils3.toBytes(storePath));
                    if (!StringUtils3.isNullOrEmpty(trustStorePassword)) {
                        manager.setStorePassword(trustStorePassword);
                    }
                    try {
                        // Tries store type 4 and, if listing throws, retries with type 2; a second
                        // failure reaches the outer catch and yields an empty vector.
                        manager.setStoreType(4);
                        manager.listStoreCertificates();
                    }
                    catch (Exception ex2) {
                        manager.setStoreType(2);
                        manager.listStoreCertificates();
                    }
                }
                catch (Exception ex) {
                    return new Vector();
                }
                finally {
                    this.loadingDefaults = false;
                }
            }
            else {
                if (CertificateChainVerifier.defaultTrustedCerts == null) {
                    CertificateChainVerifier.defaultTrustedCerts = new Vector();
                }
                try {
                    final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the JVM's default trust material, and
                    // only the first TrustManager's accepted issuers are copied.
                    factory.init((KeyStore)null);
                    final TrustManager[] trustManagers = factory.getTrustManagers();
                    if (trustManagers.length > 0) {
                        final X509Certificate[] acceptedIssuers = ((X509TrustManager)trustManagers[0]).getAcceptedIssuers();
                        for (int i = 0; i < acceptedIssuers.length; ++i) {
                            CertificateChainVerifier.defaultTrustedCerts.add(acceptedIssuers[i]);
                        }
                    }
                }
                catch (Exception ex3) {
                    return new Vector();
                }
            }
        }
        // Builds a fresh vector of the map's values, so callers cannot change subjectNames through
        // it.
        final Vector vector = new Vector();
        final EnumerationIterator keys = MapUtil.keys(this.subjectNames);
        while (keys.hasNext()) {
            vector.add(MapUtil.get(this.subjectNames, keys.next()));
        }
        return vector;
    }
    
    @Override
    public void onChainCertificate(final byte[] certBytes, final String subject, final String issuer, final String serialNumber, final int certificateStatus, final int size) {
        if (this.trusted) {
            return;
        }
        this.status = certificateStatus;
        this.certBytes = certBytes;
        // With option 0x10, a certificate whose subject and issuer strings are equal has bit 0x20
        // cleared, the same value buildChain sets as 32.
        if ((this.options & 0x10) == 0x10 && subject.equals(issuer)) {
            this.status &= 0xFFFFFFDF;
        }
        // With option 0x1, bit 0x1 is cleared whatever the certificate.
        if ((this.options & 0x1) == 0x1) {
            this.status &= 0xFFFFFFFE;
        }
        if (this.certificates != null && !this.trusted) {
            // This is a first-match search, and exceptions from one candidate are swallowed, so
            // that candidate is just skipped.
            for (int i = 0; i < this.certificates.size(); ++i) {
                final X509Certificate certificate = (X509Certificate)this.certificates.get(i);
                try {
                    // An exact match on subject, issuer, serial and bytes trusts the certificate
                    // at once.
                    if (!this.matchesCertificate(certBytes, subject, issuer, serialNumber, certificate)) {
                        // Otherwise the candidate must carry the reported issuer as its exact
                        // subject string and must verify this certificate's signature.
                        if (certificate.getSubjectDN().getName().equals(issuer) && CertificateUtil2.isSignedBy(certBytes, certificate.getEncoded())) {
                            boolean signed = true;
                            // A self-named issuer must also verify its own signature before trust
                            // is granted.
                            if (certificate.getSubjectDN().getName().equals(certificate.getIssuerDN().getName())) {
                                signed = CertificateUtil2.isSignedBy(certificate.getEncoded(), certificate.getEncoded());
                            }
                            if (signed) {
                                this.trusted = true;
                                this.status &= 0xFFFFFFDF;
                            }
                            // The first issuer-named candidate whose signature checks out ends the
                            // search, even if its self-signature fails.
                            break;
                        }
                        continue;
                    }
                    else {
                        this.trusted = true;
                        this.status &= 0xFFFFFFDF;
                        break;
                    }
                }
                catch (Exception ex) {}
            }
        }
    }
    
    @Override
    public void onStoreCertificate(final byte[] encoded, final String subject, final String issuer, final String serialNumber, final boolean keyEntry) {
        // onStoreCertificate assumes getTrustedCertificates has already created subjectNames; duplicate
        // subjects keep their first entry.
        if (!this.subjectNames.containsKey(subject)) {
            // The stored value is the subject re-encoded from its string form, not taken from the
            // certificate bytes.
            MapUtil.put(this.subjectNames, subject, this.encodeDistinguishedName(subject));
            if (this.loadingDefaults) {
                CertificateChainVerifier.defaultTrustedCerts.add(CertificateUtil2.parseCertificate(encoded));
            }
        }
    }
    
    @Override
    public void reportError(final int n, final String s, final String s2) {
    }
    
    // Builds the DER encoding of a distinguished name such as "CN=x, O=y".
    private byte[] encodeDistinguishedName(final String name) {
        // A small state machine reads the name: inType collects the type up to '=', dropping
        // spaces, and the value then runs to an unquoted comma or the end, with double quotes only
        // deciding whether commas count. For "CN=x, O=y" it emits (CN,x) at the comma and (O,y) at
        // the last character. Each pair becomes a SET holding one SEQUENCE, and all of them go
        // inside an outer SEQUENCE.
        final DerWriter dataWriter = new DerWriter();
        final StringBuffer type = new StringBuffer();
        final StringBuffer value = new StringBuffer();
        boolean inType = true;
        boolean inQuotes = false;
        boolean attributeEnd = false;
        for (int i = 0; i < name.length(); ++i) {
            final char c = name.charAt(i);
            if (inType) {
                if (c == '=') {
                    inType = false;
                }
                else if (c != ' ') {
                    type.append(c);
                }
            }
            else {
                if (inQuotes) {
                    if (c == '\"') {
                        inQuotes = false;
                    }
                    else {
                        value.append(c);
                    }
                }
                else if (c == '\"') {
                    inQuotes = true;
                }
                else if (c == ',') {
                    inType = true;
                    attributeEnd = true;
                }
                else {
                    // Spaces inside values are kept, so "O= y" gives the value " y".
                    value.append(c);
                }
                // The last character closes the final attribute. This check runs only in value
                // mode, so a name that ends in the type or right after '=', such as "CN=", emits
                // nothing for that attribute.
                if (i == name.length() - 1) {
                    attributeEnd = true;
                }
                if (attributeEnd) {
                    dataWriter.append(this.wrapSequence(this.buildAttribute(type.toString(), value.toString())));
                    value.setLength(0);
                    type.setLength(0);
                    attributeEnd = false;
                }
            }
        }
        // 48 is the DER SEQUENCE tag (0x30); an empty name produces an empty SEQUENCE.
        dataWriter.wrap(48);
        return dataWriter.toByteArray();
    }
    
    private DerWriter wrapSequence(final DerWriter attribute) {
        final DerWriter rdn = new DerWriter();
        rdn.append(attribute);
        // 49 (0x31) is the DER SET tag, so each attribute forms its own single-member RDN.
        rdn.wrap(49);
        return rdn;
    }
    
    /**
     * Encodes the OID followed by the value bytes under the string tag chosen for that OID, all
     * wrapped as a SEQUENCE.
     */
    private DerWriter buildAttribute(final String type, final String value) {
        final DerWriter dataWriter = new DerWriter();
        final String oid = this.resolveOid(type);
        dataWriter.writeOid(oid);
        dataWriter.write(StringUtils3.getBytes(value), this.oidToTag(oid));
        dataWriter.wrap(0x30);
        return dataWriter;
    }
    
    private String resolveOid(final String type) {
        String oid = (String)MapUtil.get(this.nameAliases, type);
        if (oid == null) {
            oid = type;
        }
        return oid;
    }
    
    // ASN.1 string tag for the attribute: PrintableString, IA5String or UTF8String.
    private int oidToTag(final String oid) {
        // Through initAliases, C and SERIALNUMBER reach 19; E, DC, UNSTRUCTUREDNAME and
        // UNSTRUCTUREDADDRESS reach 22; CN, O and the other aliases fall to 12.
        if (oid.equals("2.5.4.6") || oid.equals("2.5.4.5") || oid.equals("1.2.840.113549.1.9.8")) {
            return 19;
        }
        if (oid.equals("1.2.840.113549.1.9.1") || oid.equals("0.9.2342.19200300.100.1.2.25") || oid.equals("0.9.2342.19200300.100.1.3") || oid.equals("1.2.840.113549.1.9.2")) {
            return 22;
        }
        return 12;
    }
    
    /**
     * Keys are matched exactly as written, so only these spellings resolve.
     */
    private void initAliases() {
        this.nameAliases = new Hashtable();
        MapUtil.put(this.nameAliases, "E", "1.2.840.113549.1.9.1");
        MapUtil.put(this.nameAliases, "DC", "0.9.2342.19200300.100.1.2.25");
        MapUtil.put(this.nameAliases, "CN", "2.5.4.3");
        MapUtil.put(this.nameAliases, "C", "2.5.4.6");
        MapUtil.put(this.nameAliases, "L", "2.5.4.7");
        MapUtil.put(this.nameAliases, "S", "2.5.4.8");
        MapUtil.put(this.nameAliases, "STREET", "2.5.4.9");
        MapUtil.put(this.nameAliases, "O", "2.5.4.10");
        MapUtil.put(this.nameAliases, "OU", "2.5.4.11");
        MapUtil.put(this.nameAliases, "T", "2.5.4.12");
        MapUtil.put(this.nameAliases, "PostalCode", "2.5.4.17");
        MapUtil.put(this.nameAliases, "SERIALNUMBER", "2.5.4.5");
        MapUtil.put(this.nameAliases, "UNSTRUCTUREDNAME", "1.2.840.113549.1.9.2");
        MapUtil.put(this.nameAliases, "UNSTRUCTUREDADDRESS", "1.2.840.113549.1.9.2");
    }
    
    /**
     * Requires an exact match on subject, issuer, BigInteger's decimal serial string and the full
     * encoding; any difference, including letter case in a name, fails.
     */
    private boolean matchesCertificate(final byte[] encoded, final String subject, final String issuer, final String serialNumber, final X509Certificate candidate) throws Exception {
        final String candidateSubject = candidate.getSubjectDN().getName();
        final String candidateIssuer = candidate.getIssuerDN().getName();
        final String candidateSerialNumber = candidate.getSerialNumber().toString();
        return subject.equals(candidateSubject) && issuer.equals(candidateIssuer) && serialNumber.equals(candidateSerialNumber) && StringUtils3.bytesEqual(encoded, candidate.getEncoded());
    }
    
    private void buildChain(final byte[] certificateBytes, Vector candidates) throws DriverException2 {
        // Checks the field, not the argument; the field keeps the first certificate, so recursive
        // calls pass whenever the first call did.
        if (this.certBytes == null || this.certBytes.length == 0) {
            throw new DriverException2(32, "Cannot find certificate chain.");
        }
        if (candidates == null) {
            // The shared list is loaded if needed and copied under the lock, so removals during
            // the climb never change the shared list.
            synchronized (CertificateChainVerifier.trustStoreLock) {
                if (CertificateChainVerifier.defaultTrustedCerts == null) {
                    try {
                        this.getTrustedCertificates();
                    }
                    catch (Exception ex) {}
                }
                candidates = new Vector();
                candidates.addAll(CertificateChainVerifier.defaultTrustedCerts);
            }
        }
        final X509Certificate certificate = CertificateUtil2.parseCertificate(certificateBytes);
        for (int i = 0; i < candidates.size(); ++i) {
            try {
                final X509Certificate x509Certificate = (X509Certificate)candidates.get(i);
                final String subject = x509Certificate.getSubjectDN().getName();
                final String issuer = x509Certificate.getIssuerDN().getName();
                final byte[] encoded = x509Certificate.getEncoded();
                if (subject.equalsIgnoreCase(certificate.getIssuerDN().getName()) && CertificateUtil2.isSignedBy(certificateBytes, encoded)) {
                    if (issuer.equalsIgnoreCase(subject)) {
                        return;
                    }
                    // Removing the used issuer keeps the recursion from visiting it again.
                    candidates.remove(i);
                    this.buildChain(encoded, candidates);
                    return;
                }
            }
            catch (Exception ex2) {
                // Unlike in onChainCertificate, a failure here is not skipped: it ends the run as
                // a DriverException2.
                throw new DriverException2(ex2);
            }
        }
        // When no issuer is found, option 0x10 still accepts a certificate whose subject equals
        // its issuer; otherwise status becomes 32.
        if ((this.options & 0x10) == 0x10 && certificate.getSubjectDN().getName().equals(certificate.getIssuerDN().getName())) {
            this.status = 0;
        }
        else {
            this.status = 32;
        }
    }
    
    static {
        // The lock exists from class load, so buildChain can always synchronize on it.
        CertificateChainVerifier.trustStoreLock = new Object();
        CertificateChainVerifier.defaultTrustedCerts = null;
    }
}
