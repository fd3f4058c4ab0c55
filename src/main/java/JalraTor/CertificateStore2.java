/*
 * Keeps a list of store entries, each holding any of a PKCS#12 reader, a certificate-key pair, a
 * chain, a proxy configuration, a log writer, a bare certificate or a key. Loading passes the
 * bytes and this store to CertificateUtil.loadStore, and addEntry and addKey append entries.
 * setSubject chooses the current entry by subject, and every certificate and key accessor reads
 * from that entry, falling back to the first entry when nothing is selected. moveKeysFirst pairs
 * private keys with matching certificates and moves the paired entries to the front.
 */
package JalraTor;

import java.util.Vector;

/**
 * Multi-certificate store.  Contains Certificate objects.
 */
class CertificateStore2 {

    // Instance data >>
    private Vector entries = new Vector();
    /**
     * Keeps the last value passed to setSubject, even when that value selects nothing.
     */
    private String subject = "";
    /**
     * Bytes from the last load; they are decoded from text when loadStore reports base64 input.
     */
    private byte[] certificateBytes = SettingsBase.EMPTY_BYTES;
    /**
     * Set by load to the raw input text when that input was base64, and reset by clear.
     */
    private String password = "";
    /**
     * Passed to loadStore, which may fill it; getBufferText returns its text.
     */
    private TextBuffer buffer = new TextBuffer();
    /**
     * Set by setSubject; -1 means no selection, so currentEntry falls back to entry 0.
     */
    private int currentIndex = -1;
    /**
     * Filled from the one-element array that load hands to loadStore.
     */
    private int privateKeyIndex = -1;

    // << Instance data

    private CertificateStoreEntry currentEntry () {
        // An index outside the list, such as 3 after the list shrank to two entries, is ignored
        // instead of causing an exception.
        if ( currentIndex >= 0 && currentIndex < entries.size() ) {
            return getEntry(currentIndex);
        }
        // With no valid selection the first entry counts as current; an empty store gives null,
        // which every has… accessor checks.
        return entries.size() > 0 ? getEntry(0) : null;
    }

    private CertificateStoreEntry getEntry (int i) {
        return (CertificateStoreEntry)entries.get(i);
    }

    /**
     * Gets the certificate of the current entry.
     * @return
     *      Certificate object
     */
    public CertificateWrapper getCertificate () {
        // The first non-null holder in this order wins; an entry with none of them returns its
        // certificate, which may itself be null.
        CertificateStoreEntry entry = currentEntry();
        if (entry == null) {
            return null;
        }
        else if (entry.pkcs12 != null) {
            return entry.pkcs12.firstCertificate;
        }
        else if (entry.keyStore != null) {
            return entry.keyStore.certificate;
        }
        else if (entry.chain != null) {
            return entry.chain.certificate;
        }
        else if (entry.proxyConfig != null) {
            return entry.proxyConfig.certificate;
        }
        else if (entry.logWriter != null) {
            return entry.logWriter.certificate;
        }
        else {
            return entry.certificate;
        }
    }

    /**
     * Selects the certificate whose subject matches the given value.
     */
    public void setSubject (String value) {
        // Reset first, so an empty, wildcard or failed subject leaves the store on its default
        // first entry.
        currentIndex = -1;
        this.subject = value;
        // For null, empty or "*" nothing further is selected, though the value is still kept in
        // subject.
        if (value == null || value.length() == 0 || value.equals("*") 
            || entries.size() == 0) {
            return;
        }
        else if (entries.size() == 1) {
            // With a single entry, selection happens inside that entry's holders by replacing
            // their current certificate in place; currentIndex stays -1.
            if (((CertificateStoreEntry)entries.get(0)).pkcs12 != null) {
                Pkcs12Reader rec = ((CertificateStoreEntry)entries.get(0)).pkcs12;
                int first = CertificateUtil.findBySubject(rec.certificates, value);
                if (first < 0) {
                    throw new ProtocolException(271
                        , "No certificate in the store matches the given subject.");
                }
                else {
                    rec.firstCertificate = new CertificateWrapper(
                            (Certificate3)rec.certificates.get(first));
                    // When the matched certificate has a key id, the matching private key is
                    // decoded into the record, so key and certificate stay paired.
                    if (!ByteUtil.isNullOrEmpty((String)rec.certificateKeyIds.get(first))) {
                        CertificateUtil.decodeKey(rec.privateKey
                                , rec.getPrivateKeyById((String)rec.certificateKeyIds.get(first)));
                    }
                }
            }
            if (((CertificateStoreEntry)entries.get(0)).chain != null) {
                CertificateChain chain = ((CertificateStoreEntry)entries.get(0)).chain;
                int first = CertificateUtil.findBySubject(chain.certificates, value);
                if (first < 0) {
                    throw new ProtocolException(271
                        , "No certificate in the store matches the given subject.");
                }
                else {
                    chain.certificate = new CertificateWrapper(
                        (Certificate3)chain.certificates.get(first));
                }
            }
            // Unlike the record and chain cases, a subject that the log writer does not hold
            // leaves it as it is and throws nothing.
            if (((CertificateStoreEntry)entries.get(0)).logWriter != null) {
                LogWriter writer = ((CertificateStoreEntry)entries.get(0)).logWriter;
                int first = CertificateUtil.findBySubject(writer.certificates, value);
                if (first >= 0) {
                    writer.certificate = new CertificateWrapper(
                        (Certificate3)writer.certificates.get(first));
                    CertificateUtil.loadKey(writer.key, (String)writer.keyIds.get(first));
                }
            }
            // Returns even when the entry has none of these three holders, and entry 0 stays
            // current.
            return;
        }
        // certificates is a flat list of slots, and owners is a parallel list giving the entry
        // index of each slot.
        Vector certificates = new Vector();
        Vector owners = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            CertificateStoreEntry entry = (CertificateStoreEntry)entries.get(i);
            if (entry.pkcs12 != null) {
                certificates.add(entry.pkcs12.firstCertificate.certificate);
            }
            if (entry.keyStore != null) {
                certificates.add(entry.keyStore.certificate.certificate);
            }
            if (entry.chain != null) {
                certificates.add(entry.chain.certificate.certificate);
            }
            if (entry.certificate != null) {
                certificates.add(entry.certificate.certificate);
            }
            // A key has no certificate, so a null slot keeps the slot positions aligned with
            // owners.
            if (entry.key != null) {
                certificates.add(null);
            }
            if (entry.proxyConfig != null) {
                certificates.add(entry.proxyConfig.certificate);
            }
            if (entry.logWriter != null) {
                certificates.add(entry.logWriter.certificate);
            }
            // Pads owners up to the slot count, so every slot added for entry i maps to i.
            // Example: entry 0 with a record and a key fills slots 0 and 1 with owner 0; entry 1
            // with a certificate fills slot 2 with owner 1, so a match at slot 2 selects entry 1.
            while (owners.size() < certificates.size()) {
                owners.add(new Integer(i));
            }
        }
        // The returned slot index is mapped back to the entry that owns the slot.
        int slot = CertificateUtil.findBySubject(certificates, value);
        currentIndex = slot < 0 ? -1 : ((Integer)owners.get(slot)).intValue();
        // Uses the same error code 271 as the single-entry case.
        if (currentIndex < 0) {
            throw new ProtocolException(271
                , "No certificate in the store matches the given subject.");
        }
    }

    /**
     * @return Certificate's encoded value
     */
    public byte[] getCertificateEncoded () {
        // Gives empty bytes, not null, when there is no current certificate.
        return getCertificate() == null ? SettingsBase.EMPTY_BYTES 
                : getCertificate().getEncoded();
    }

    /**
     * @return certificate byte array
     */
    public byte[] getCertificateBytes() {
        return certificateBytes;
    }

    /**
     * @return private key index
     */
    public int getPrivateKeyIndex () {
        return privateKeyIndex;
    }

    /**
     * @return True if entries vector is empty
     */
    public boolean isEmpty () {
        return entries.size() == 0;
    }

    /**
     * @return true if the current entry contains a certificate record
     */
    public boolean hasCertificateRecord () {
        // Each of these has… checks looks only at the current entry, not at the whole store.
        return currentEntry() != null && currentEntry().pkcs12 != null;
    }

    /**
     * @return
     *          True if the current entry contains a key store
     */
    public boolean hasKeyStore () {
        return currentEntry() != null && currentEntry().keyStore != null;
    }

    /**
     * @return
     *          True for certificate chain
     */
    public boolean hasCertificateChain () {
        return currentEntry() != null && currentEntry().chain != null;
    }

    /**
     * @return
     *          True for certificate wrapper
     */
    public boolean hasCertificateWrapper () {
        return currentEntry() != null && currentEntry().certificate != null;
    }

    /**
     * @return
     *         True if current entry's key is not null
     */
    public boolean hasKeyEncoding () {
        return currentEntry() != null && currentEntry().key != null;
    }

    /**
     * @return True for proxy configurations
     */
    public boolean hasProxyConfig () {
        return currentEntry() != null && currentEntry().proxyConfig != null;
    }

    /**
     * @return True for logger
     */
    public boolean hasLogWriter () {
        return currentEntry() != null && currentEntry().logWriter != null;
    }

    /**
     * @return True if it is an rsa key
     */
    public boolean isRsaKey() {
        return currentKeyEncoding() != null && currentKeyEncoding().isRsa();
    }

    /**
     * @return True if it is an dsa key
     */
    public boolean isDsaKey() {
        return currentKeyEncoding() != null && currentKeyEncoding().isDsa();
    }

    /**
     * @return True if the current key has a private part
     */
    public boolean isKeyAvailable() {
        return currentKeyEncoding() != null && currentKeyEncoding().hasPrivateKey();
    }

    public CryptoKey exportRsaKey() {
        // Error code 288 is thrown when the current key is missing or is not RSA, so callers
        // should check isRsaKey first.
        if (!isRsaKey()) {
            throw new ProtocolException(
                    288, "Cannot export RSA key.");
        }
        return currentKeyEncoding().exportRsaKey();
    }

    public CryptoKey exportRsaKeyParams() {
        if (!isRsaKey()) {
            throw new ProtocolException(
                    288, "Cannot export RSA key.");
        }
        return currentKeyEncoding().exportRsaKeyParams();
    }

    public DsaKey exportDsaKey() {
        // Same rule as the RSA exports, but checked with isDsaKey.
        if (!isDsaKey()) {
            throw new ProtocolException(288
               , "Cannot export DSA key.");
        }
        return currentKeyEncoding().exportDsaKey();
    }

    public DsaKey exportDsaKeyParams() {
        if (!isDsaKey()) {
            throw new ProtocolException(288, "Cannot export DSA key.");
        }
        return currentKeyEncoding().exportDsaKeyParams();
    }

    /**
     * @return the key of the current entry, or null
     */
    public KeyEncoding currentKeyEncoding() {
        // The first holder present on the current entry decides the result, in this order: bare
        // key, record private key, key store, chain, certificate, proxy, log writer. The result is
        // null if that holder has no key.
        if (hasKeyEncoding()) {
            return currentEntry().key;
        }
        else if (hasCertificateRecord()) {
            return currentEntry().pkcs12.getPrivateKey();
        }
        else if (hasKeyStore()) {
            return currentEntry().keyStore.key;
        }
        else if (hasCertificateChain()) {
            return currentEntry().chain.certificate.key;
        }
        else if (hasCertificateWrapper()) {
            return currentEntry().certificate.key;
        }
        else if (hasProxyConfig()) {
            return currentEntry().proxyConfig.key;
        }
        else if (hasLogWriter()) {
            return currentEntry().logWriter.key;
        }
        return null;
    }

    /**
     * Clears Vector of entries and clears or reinitializes String, TextBuffer
     * variables. 
     */
    public void clear () {
    // clear the store
        entries.clear();
        subject = "";
        certificateBytes = SettingsBase.EMPTY_BYTES;
        password = "";
        buffer.clear();
        // With the selection reset, currentEntry acts as it does on a newly built store.
        currentIndex = -1;
    }

    /**
     * The text is turned into bytes and loaded with encode set to true and an empty password.
     */
    public void loadText (String certificate) {
    // load certificates from a string
        load(ByteUtil.toBytes(certificate), true, "");
    }

    public void load (byte[] bytes, boolean encode, String password) {
    // load certificates from a byte array
        int[] idx = new int[]{0};
        // These one-element arrays are out-parameters that loadStore fills: the private key index
        // and whether the input was base64.
        boolean[] isBase64 = new boolean[]{false};
        CertificateUtil.loadStore(this, bytes, encode, password, buffer
                , isBase64, idx);
        this.privateKeyIndex = idx[0];
        // Base64 input keeps the raw text in password and the decoded bytes in certificateBytes;
        // any other input keeps the bytes as given.
        if (isBase64[0]) {
            this.password = ByteUtil.toText(bytes);
            this.certificateBytes = CertificateUtil.decodeText(this.password);
        }
        else {
            this.certificateBytes = bytes;
        }
    }

    /**
     * Appends at the end; order matters because an unselected store uses the first entry and
     * moveKeysFirst reorders the list.
     */
    public void addEntry(CertificateStoreEntry entry) {
        entries.add(entry);
    }

    /**
     * Each key becomes an entry of its own with only key set.
     */
    public void addKey(KeyEncoding key) {
        CertificateStoreEntry entry = new CertificateStoreEntry();
        entry.key = key;
        entries.add(entry);
    }

    public void removeKey(String id) {
        // Removes only the first entry whose key id equals id; if none matches, nothing changes.
        for (int i = 0; i < entries.size(); i++) {
            CertificateStoreEntry entry = (CertificateStoreEntry)entries.get(i);
            if (entry.key != null && entry.key.getId().equals(id)) {
                entries.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Returns the first key whose id matches, or null.
     */
    public KeyEncoding findKey(String keyId) {
        for (int i = 0; i < entries.size(); i++) {
            CertificateStoreEntry entry = (CertificateStoreEntry)entries.get(i);
            if (entry.key != null && entry.key.getId().equals(keyId)) {
                return entry.key;
            }
        }
        return null;
    }

    /**
     * @return
     *          all certificates of the store
     */
    public Vector getCertificates () {
        // Each entry contributes only its first present holder, in an order that differs from
        // getCertificate's; record, chain and log writer entries add every certificate they hold,
        // each in a new wrapper.
        Vector result = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            CertificateStoreEntry entry = (CertificateStoreEntry)entries.get(i);
            if (entry.pkcs12 != null) {
                for (int k = 0; k < entry.pkcs12.certificates.size(); k++) {
                    result.add(new CertificateWrapper((Certificate3)
                            entry.pkcs12.certificates.get(k)));
                }
            }
            else if (entry.chain != null) {
                for (int k = 0; k < entry.chain.certificates.size(); k++) {
                    result.add(new CertificateWrapper((Certificate3)
                            entry.chain.certificates.get(k)));
                }
            }
            else if (entry.certificate != null) {
                result.add(entry.certificate);
            }
            else if (entry.keyStore != null) {
                result.add(entry.keyStore.certificate);
            }
            else if (entry.proxyConfig != null && entry.proxyConfig.certificate != null) {
                result.add(entry.proxyConfig.certificate);
            }
            else if (entry.logWriter != null) {
                for (int k = 0; k < entry.logWriter.certificates.size(); k++) {
                    result.add(new CertificateWrapper((Certificate3)
                            entry.logWriter.certificates.get(k)));
                }
            }
        }
        return result;
    }

    public String getBufferText() {
        return this.buffer.getText();
    }

    /**
     * prepare private key for use
     */
    public void prepareCertificateRecord() {
        // Does nothing unless the current entry has a record.
        if (hasCertificateRecord()) {
            currentEntry().pkcs12.ensurePrivateKey();
        }
    }

    /**
     * Pairs private keys with the certificates that match them and moves
     * those entries to the front.
     * @return
     *         True if any certificate was paired with a key
     */
    public boolean moveKeysFirst() {
        // Collects the indices of entries whose certificate got paired with a key.
        StringList list = new StringList();
        for (int i = 0; i < entries.size(); i++) {
            // Only keys with a private part are matched, and they are compared through their
            // public half.
            if (getEntry(i).key != null && getEntry(i).key.hasPrivateKey()) {
                KeyEncoding ke = getEntry(i).key.getPublicKey();
                for (int k = 0; k < entries.size(); k++) {
                    // A paired certificate is cleared, so no later key can match the same entry,
                    // and each index enters list at most once.
                    if (getEntry(k).certificate != null 
                        && getEntry(k).certificate.key.matches(ke)) {
                        // The certificate's entry becomes a key store entry holding both key and
                        // certificate; the key's own entry stays in the list.
                        CertificateKeyPair ks = new CertificateKeyPair();
                        ks.key = getEntry(i).key;
                        ks.certificate = getEntry(k).certificate;
                        getEntry(k).keyStore = ks;
                        getEntry(k).certificate = null;
                        list.addInt(k);
                    }
                }
            }
        }
        // Paired entries are placed at the front in their original order; the rest follow in
        // their original order.
        Vector front = new Vector();
        Vector back = new Vector();
        // Example: entries [key, certA, certB], where the key matches certB, give list {2} and the
        // new order [certB, key, certA].
        for (int i = 0; i < entries.size(); i++) {
            boolean paired = false;
            for (int j = 0; j < list.size(); j++) {
                if (list.getInt(j) == i) {
                    paired = true;
                }
            }
            (paired ? front : back).add(getEntry(i));
        }
        entries.removeAllElements();
        entries.addAll(front);
        entries.addAll(back);
        // True when at least one pair was made.
        return list.size() > 0;
    }
}
