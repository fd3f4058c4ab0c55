/*
 * Parses an XML document and handles its XML Encryption elements while the rest of the document
 * passes on unchanged. decrypt stores the key lists and certificates and then parses. handleEvent
 * tracks EncryptedKey, EncryptedData and CipherValue with flags and suppresses every node inside
 * the first two. At each EncryptedData start tag it sets up key material, it feeds CipherValue
 * text to the logger stream and finishes that stream at the end tag. Events passed to the parent
 * reach the decryptor object through writeEvent; decryptor is begun per EncryptedData and ended
 * once in finishWrite.
 */
package JalraTor;

import java.util.Vector;

class XmlEncryptionDecryptor extends XmlStreamWriter {
    private NoOpListener2 decryptor;
    private Vector encryptedKeys;
    private Vector encryptedDataElements;
    private BinaryBuffer keyCertificate;
    private Certificate2 keyInfo;
    /**
     * Indexes of the last entries taken from encryptedKeys and encryptedDataElements; -1 makes the
     * next sequential lookup take index 0.
     */
    private int keyIndex;
    private int dataIndex;
    private boolean inEncryptedKey;
    private boolean inEncryptedData;
    private boolean inCipherValue;
    /**
     * Despite its name, this stream is started with key material and an algorithm for each
     * EncryptedData, fed CipherValue text, then finished.
     */
    private DecryptingStream logger = new DecryptingStream();
    /**
     * Collects text reaching writeEvent for the verbose log written after parsing.
     */
    private TextBuffer output = new TextBuffer();

    public XmlEncryptionDecryptor() {
        super(null, new Object());
    }

    public void decrypt(NoOpListener2 decryptor, Vector encryptedKeys, Vector encryptedDataElements, BinaryBuffer keyCertificate, Certificate2 keyInfo) {
        this.decryptor = decryptor;
        this.encryptedKeys = encryptedKeys;
        this.encryptedDataElements = encryptedDataElements;
        this.keyCertificate = keyCertificate;
        this.keyInfo = keyInfo;
        // Reset on each call so sequential lookups restart at index 0 and no flag carries over
        // from an earlier parse.
        this.keyIndex = -1;
        this.dataIndex = -1;
        this.inEncryptedKey = false;
        this.inEncryptedData = false;
        this.inCipherValue = false;
        this.output.flush();
        this.logDebug("Starting to decrypt EncryptedData content.");
        // Each EncryptedData is set up from its start tag in handleEvent.
        this.parse();
        this.logDebug("EncryptedData content decrypted.");
        this.logDecryptedXml();
    }

    private void logDecryptedXml() {
        this.output.flush();
        this.logVerbose("Decrypted XML:");
        this.logVerbose(this.output.getText());
    }

    @Override
    protected void handleEvent(int nodeType, String content, String ns, String nsIndex, String nsSelect) {
        // Start tags (type 1) set flags before the suppression test and end tags (type 2) clear
        // them after it, so the EncryptedKey and EncryptedData tags themselves are suppressed too.
        boolean handled = false;
        if(nodeType == 1) {
            if(this.isElement(nsIndex, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#")) {
                this.inEncryptedKey = true;
            }

            if(this.isElement(nsIndex, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#")) {
                this.inEncryptedData = true;
                this.logDebug("Found EncryptedData element start tag, starting to decrypt.");
                this.decryptEncryptedData();
            }

            // CipherValue counts only inside EncryptedData and outside EncryptedKey, so a key's
            // own cipher text is not passed to the logger stream.
            if(this.isElement(nsIndex, "CipherValue", "http://www.w3.org/2001/04/xmlenc#") && this.inEncryptedData && !this.inEncryptedKey) {
                this.inCipherValue = true;
            }
        }

        if(nodeType == 0 && this.inCipherValue) {
            this.logCipherText(content);
        }

        // nodes inside EncryptedKey or EncryptedData are not passed on
        if(this.inEncryptedKey || this.inEncryptedData) {
            handled = true;
        }

        if(nodeType == 2) {
            if(this.isElement(nsIndex, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#")) {
                this.inEncryptedKey = false;
            }

            if(this.isElement(nsIndex, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#")) {
                this.inEncryptedData = false;
                this.finishEncryptedData();
                this.logDebug("Found EncryptedData element end tag, decrypt succeeded.");
            }

            if(this.isElement(nsIndex, "CipherValue", "http://www.w3.org/2001/04/xmlenc#") && this.inEncryptedData && !this.inEncryptedKey) {
                this.inCipherValue = false;
            }
        }

        if(!handled) {
            super.handleEvent(nodeType, content, ns, nsIndex, nsSelect);
        }

    }

    /**
     * Picks the EncryptedKey entry by this element's Id attribute, or the next one in order. It
     * then picks the encryptedDataElements entry whose referenceList holds that key's id, or the
     * next one in order when the id is empty.
     */
    private void decryptEncryptedData() {
        TextBuffer idRef = new TextBuffer();
        idRef.setText(this.getAttribute("Id"));
        EncryptionInfo keyRef = this.findEncryptedKey(idRef.getText());
        EncryptionInfo data = this.findEncryptedKeyByRef(keyRef.id.getText());
        String alg = this.resolveAlgorithm(keyRef.encryptionMethod.getText());
        TextBuffer digestMethod = new TextBuffer();
        if(data != null) {
            this.resolveDigestMethod(data.digestMethod.getText(), digestMethod);
        }

        this.logDebug(this.format("Algorithm: {0}", alg));
        this.logDebug(this.format("DigestMethod Algorithm: {0}", digestMethod.getText()));
        this.decryptor.setAlgorithm(alg);
        if(data != null) {
            // The entry's key name takes priority; the key's own name is used only without an
            // entry and only when non-empty.
            this.decryptor.setKeyName(data.keyInfo.keyName.getText());
        } else if(keyRef.keyInfo.keyName.length() > 0) {
            this.decryptor.setKeyName(keyRef.keyInfo.keyName.getText());
        }

        this.decryptor.begin(keyRef.id.getText(), this.resolveType(keyRef.type.getText()), keyRef.mimeType.getText());
        // Without an entry, keyCertificate is the key material as given; otherwise the entry's
        // cipher value is RSA-decrypted with keyInfo and the output becomes the key material.
        if(data == null) {
            this.logger.start(this, this.keyCertificate, alg);
        } else {
            TextBuffer inputCertificate = new TextBuffer();
            TextBuffer cipherText = new TextBuffer();
            boolean useOaep = false;
            cipherText.set(data.cipherValue.getText());
            cipherText.decode();
            // Either OAEP algorithm identifier turns on OAEP; any other method leaves it off.
            if(this.compareCase("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", data.encryptionMethod.getText()) == 0
                    || this.compareCase("http://www.w3.org/2009/xmlenc11#rsa-oaep", data.encryptionMethod.getText()) == 0) {
                this.logDebug("Using OAEP.");
                useOaep = true;
            }

            RsaDecryptor cryptoHelper = new RsaDecryptor(null, new Object());
            this.logDebug("Starting to decrypt SymmetricKey using input Cert. Algorithm: RSA.");
            cryptoHelper.setUseOaep(useOaep);
            if(useOaep) {
                TextBuffer mgfAlg = new TextBuffer();
                this.resolveMgfAlgorithm(data.mgfAlgorithm.getText(), mgfAlg);
                // An MGF identifier that resolves to nothing falls back to MGF1 with SHA-1.
                if(mgfAlg.length() == 0) {
                    this.resolveMgfAlgorithm("http://www.w3.org/2009/xmlenc11#mgf1sha1", mgfAlg);
                }

                cryptoHelper.setMgfAlgorithm(mgfAlg.getText());
                if(data.oaepParams.length() > 0) {
                    TextBuffer rawOaepParams = new TextBuffer();
                    rawOaepParams.append(data.oaepParams.getText());
                    rawOaepParams.trim();
                    rawOaepParams.decode();
                    cryptoHelper.setOaepParams(rawOaepParams.getText());
                }
            }

            cryptoHelper.setInput(cipherText.getData());
            // A missing or unresolved DigestMethod falls back to SHA1.
            if(digestMethod.length() > 0) {
                cryptoHelper.setHashAlgorithm(this.resolveHashAlgorithm(digestMethod.getText()));
            } else {
                cryptoHelper.setHashAlgorithm(this.resolveHashAlgorithm("SHA1"));
            }

            cryptoHelper.setCertificate(this.keyInfo);
            cryptoHelper.decrypt();
            inputCertificate.set(cryptoHelper.getOutput());
            this.logDebug("SymmetricKey decrypted.");
            this.logger.start(this, inputCertificate, alg);
        }
    }

    private void finishEncryptedData() {
        this.logger.finish();
    }

    private void logCipherText(String content) {
        this.logger.write(content);
    }

    /**
     * Example: keys k1, k2 and EncryptedData without Id: the first call takes k1 (keyIndex -1 to
     * 0), the next k2, then null. A matching Id moves keyIndex to that key, so later fallbacks
     * continue after it.
     */
    private EncryptionInfo findEncryptedKey(String ref) {
        for(int ek = 0; ek < this.encryptedKeys.size(); ++ek) {
            EncryptionInfo encryptedKey = (EncryptionInfo)this.encryptedKeys.get(ek);
            if(this.getLength(ref) > 0 && this.compareCase(ref, encryptedKey.id.getText()) == 0) {
                this.keyIndex = ek;
                return encryptedKey;
            }
        }

        if(this.keyIndex + 1 < this.encryptedKeys.size()) {
            ++this.keyIndex;
            return (EncryptionInfo)this.encryptedKeys.get(this.keyIndex);
        } else {
            return null;
        }
    }

    /**
     * An empty reference takes the next entry in order; a non-empty one returns the first entry
     * whose referenceList contains it and leaves dataIndex unchanged.
     */
    private EncryptionInfo findEncryptedKeyByRef(String ref) {
        if(this.getLength(ref) == 0) {
            if(this.dataIndex + 1 < this.encryptedDataElements.size()) {
                ++this.dataIndex;
                return (EncryptionInfo)this.encryptedDataElements.get(this.dataIndex);
            } else {
                return null;
            }
        } else {
            for(int ek = 0; ek < this.encryptedDataElements.size(); ++ek) {
                EncryptionInfo encryptedKey = (EncryptionInfo)this.encryptedDataElements.get(ek);
                if(encryptedKey.referenceList.indexOf(ref) != -1) {
                    return encryptedKey;
                }
            }

            return null;
        }
    }

    @Override
    protected void finishWrite() {
        // end is called only after the parent has finished writing.
        super.finishWrite();
        this.decryptor.end();
    }

    @Override
    protected void writeEvent(int dataType, String data) {
        // the decrypted XML is collected only at log level 3
        if(this.getLogger() != null && this.getLogger().getLevel() == 3) {
            this.output.append(data);
        }

        // Every event goes to decryptor, whatever the log level.
        this.decryptor.write(dataType, data);
    }
}
