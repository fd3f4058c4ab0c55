/*
 * Holds one public and one secret PgpKey as a key pair. The loaders build a Keyring from a ring
 * location, from raw bytes or from separate public and secret bytes, then adopt the key that
 * matches the selector through copyStateFrom. Read accessors choose a key through selectKey:
 * identity attributes prefer the secret key, while validity, trust, revocation and signature
 * listings prefer the public key, and getPublicKey derives a missing public key from the secret
 * one. Operations that change the key require a secret key (the issuer's, for certifications)
 * unlocked through obtainPassphrase, and those that add signatures then derive a public half if
 * none exists. The secret key can also be loaded lazily from a key-file directory, tracked by
 * keyState, and written back by saveGpg2Keys; log text and listings go to the optional monitor.
 */
package JalraTor;

import java.io.IOException;
import java.util.Vector;

public class PgpKeyPair extends ElementBase {
    /**
     * Public half; may be null, in which case getPublicKey derives it from the secret key on
     * demand.
     */
    private PgpKey publicKey;
    /**
     * Secret half; in keyState 1 it is still null and is loaded from the key-file directory by
     * loadGpg2SecretKey on the first getSecretKey call.
     */
    private PgpKey secretKey;
    /**
     * Keyring built by createKeyring during a load or import; findKey needs it, and setKeyId uses
     * it to switch to another key in the same ring.
     */
    private Keyring keyRing;

    /**
     * Text returned by getPassphrase and set by setPassphrase; obtainPassphrase and
     * applyPassphrase hand it to the secret key, and generate fills it with the description.
     */
    private TextBuffer userIdBuffer = new TextBuffer();
    /**
     * Optional listener that receives log lines, subkey and signature rows, load errors and
     * setKeyId values; listSubkeys and listSignatures throw when it is null.
     */
    private BaseSchemaProvider monitor;
    /**
     * Optional provider consulted by obtainPassphrase; when null the stored text is used directly.
     */
    private AttachmentHandler passphraseProvider;
    /**
     * Selector given to the last load; getKeyId returns it and keyIdFor passes it on when
     * keyNumber is 99.
     */
    private TextBuffer keyIdBuffer = new TextBuffer();

    /**
     * Reused by dump, which clears it first, so each result reflects only the current call.
     */
    private TextBuffer outputBuffer = new TextBuffer();


    /**
     * Directory set by setGpg2KeyDirectory; loadGpg2SecretKey reads the secret key file from it,
     * and saveGpg2Keys copies key files out of it and compares the target path against it.
     */
    private TextBuffer passphraseBuffer = new TextBuffer();
    /**
     * Set to 0 when no directory is set and to 1 when one is set but nothing is loaded;
     * loadGpg2SecretKey moves 1 to 2 (loaded), 4 (no file) or 8 (ProtocolException), and
     * changePassphrase turns 2 into 3.
     */
    private int keyState;

    /**
     * Creates a pair with no keys and no keyring; isEmpty is true, and the guarded accessors
     * return "" or 0 until keys are imported, loaded or generated.
     */
    public PgpKeyPair() {
        this.publicKey = null;
        this.secretKey = null;
        this.keyRing = null;
        this.monitor = null;
        this.passphraseProvider = null;
        this.keyState = 0;
    }

    /**
     * Delegates to the (ringId, keyId) constructor, so the argument becomes the keyring location
     * and "*" becomes the key selector.
     */
    public PgpKeyPair(String keyId) {
        this(keyId, "*");
    }

    /**
     * Loads a keyring from the bytes and adopts the key matching "*"; throws ProtocolException 114
     * when none matches.
     */
    public PgpKeyPair(byte[] keyData) {
        this(keyData, "*");
    }

    /**
     * Loads the keyring named by ringId with no sub-location or recipient, then adopts the key
     * matching keyId.
     */
    public PgpKeyPair(String ringId, String keyId) {
        loadFromKeyring(ringId, null, null, keyId);
    }

    public PgpKeyPair(String mainId, String subId, String recipientId, String keyId) {
        loadFromKeyring(mainId, subId, recipientId, keyId);
    }

    /**
     * Passes the whole array length; a null array throws NullPointerException before any loading.
     */
    public PgpKeyPair(byte[] bundleData, String keyId) {
        loadFromData(bundleData, bundleData.length, keyId);
    }

    /**
     * Null arrays are passed on with length 0 instead of being dereferenced.
     */
    public PgpKeyPair(byte[] publicData, byte[] secretData, String keyId) {
        loadFromKeyPair(publicData, publicData == null ? 0 : publicData.length, secretData, secretData == null ? 0 : secretData.length, keyId);
    }

    /**
     * Runs the sequence that loadFromData and loadFromKeyPair share: remember the selector,
     * replace the keyring, load it, look the selector up, and take over the match's keys and
     * key-file state. The keyring stays attached afterwards, so setKeyId can pick another key from
     * it.
     */
    public void loadFromKeyring(String ringId, String subId, String recipientId, String keyId) {
        this.keyIdBuffer.set(keyId);
        this.createKeyring();
        this.loadKeyring(ringId, subId, recipientId);
        PgpKeyPair found = this.findKey(keyId);
        if (found == null) {
            throw new ProtocolException(114, PgpUtil.errorMessage(114));
        } else {
            this.copyStateFrom(found);
        }
    }

    /**
     * Same sequence as loadFromKeyring, but the keyring is parsed from bundleData with the given
     * length.
     */
    public void loadFromData(byte[] bundleData, int length, String keyId) {
        this.keyIdBuffer.set(keyId);
        this.createKeyring();
        this.loadKeyringData(bundleData, length);
        PgpKeyPair found = this.findKey(keyId);
        if (found == null) {
            throw new ProtocolException(114, PgpUtil.errorMessage(114));
        } else {
            this.copyStateFrom(found);
        }
    }

    public void loadFromKeyPair(byte[] publicData, int publicLength, byte[] secretData, int secretLength, String keyId) {
        this.keyIdBuffer.set(keyId);
        this.createKeyring();
        this.loadKeyringPair(publicData, publicLength, secretData, secretLength);
        PgpKeyPair found = this.findKey(keyId);
        if (found == null) {
            throw new ProtocolException(114, PgpUtil.errorMessage(114));
        } else {
            this.copyStateFrom(found);
        }
    }

    public String getKeyId() {
        return this.keyIdBuffer.getText();
    }

    /**
     * Returns an empty string when the pair has no key; otherwise reads the secret key if present,
     * else the public key.
     */
    public String getPrimaryUserId() {
        if (this.isEmpty()) {
            return "";
        } else {
            PgpKey key = this.selectKey(true);
            return key.getPrimaryUserId();
        }
    }

    /**
     * Each string getter builds a fresh buffer through its append twin, so an empty pair yields an
     * empty string rather than an exception.
     */
    public String getFingerprint() {
        TextBuffer buffer = new TextBuffer();
        this.appendFingerprint(buffer);
        return buffer.getText();
    }

    public void appendFingerprint(TextBuffer out) {
        if (!this.isEmpty()) {
            PgpKey key = this.selectKey(true);
            key.appendFingerprint(out);
        }
    }

    public String getShortKeyId() {
        TextBuffer buffer = new TextBuffer();
        this.appendShortKeyId(buffer);
        return buffer.getText();
    }

    /**
     * If the secret-preferred key appends no characters, the key chosen by selectKey(false) is
     * tried. With both halves present that is the public key; with only a secret key it is the
     * same key again.
     */
    public void appendShortKeyId(TextBuffer out) {
        if (!this.isEmpty()) {
            PgpKey key = this.selectKey(true);
            int before = out.length();
            key.appendShortKeyId(out);
            // fall back to the other key when the preferred one appended nothing
            if (out.length() == before) {
                key = this.selectKey(false);
                key.appendShortKeyId(out);
            }
        }
    }

    public String getKeyIdString() {
        TextBuffer buffer = new TextBuffer();
        appendKeyIdString(buffer);
        return buffer.getText();
    }

    public void appendKeyIdString(TextBuffer out) {
        if (!this.isEmpty()) {
            PgpKey key = this.selectKey(true);
            key.appendKeyIdString(out);
        }
    }

    public String getFormattedKeyId() {
        TextBuffer buffer = new TextBuffer();
        appendFormattedKeyId(buffer);
        return buffer.getText();
    }

    /**
     * Builds the raw id (requested with flag true) in a scratch buffer and lets
     * PgpUtil.formatKeyId reformat it in place, so out receives only the formatted text.
     */
    public void appendFormattedKeyId(TextBuffer out) {
        if (!this.isEmpty()) {
            TextBuffer rawId = new TextBuffer();
            PgpKey key = this.selectKey(true);
            key.appendRawKeyId(rawId, true);
            PgpUtil.formatKeyId(rawId);
            out.appendChars(rawId.getText(), rawId.length());
        }
    }

    /**
     * Returns the text stored by setPassphrase; without a provider, obtainPassphrase unlocks the
     * secret key with exactly this value.
     */
    public String getPassphrase() {
        return this.userIdBuffer.getText();
    }

    public void setPassphrase(String userIdName) {
        this.userIdBuffer.set(userIdName);
    }

    public String getAlgorithm() {
        TextBuffer buffer = new TextBuffer();
        appendAlgorithm(buffer);
        return buffer.getText();
    }

    public void appendAlgorithm(TextBuffer out) {
        if (!this.isEmpty()) {
            PgpKey key = this.selectKey(true);
            key.appendAlgorithm(out);
        }
    }

    public String getCurve() {
        if (this.isEmpty()) {
            return "";
        } else {
            PgpKey key = this.selectKey(true);
            return key.getCurve();
        }
    }

    public int getBitStrength() {
        if (this.isEmpty()) {
            return 0;
        } else {
            PgpKey key = this.selectKey(true);
            return key.getBitStrength();
        }
    }

    public int getVersion() {
        if (this.isEmpty()) {
            return 0;
        } else {
            PgpKey key = this.selectKey(true);
            return key.getVersion();
        }
    }

    /**
     * Goes through getSecretKey, so in keyState 1 this call itself triggers the lazy load from the
     * key-file directory.
     */
    public boolean hasSecretKey() {
        return this.getSecretKey() != null;
    }

    /**
     * Checks the field only; a public key that could still be derived from the secret key does not
     * count.
     */
    public boolean hasPublicKey() {
        return this.publicKey != null;
    }

    public boolean isRevocationCert() {
        return this.publicKey != null && this.publicKey.isRevocationCert();
    }

    public String getHexKeyId() {
        TextBuffer buffer = new TextBuffer();
        appendHexKeyId(buffer);
        return buffer.getText();
    }

    /**
     * Formats the integer from getKeyIdValue, which comes from the secret key when one is present.
     */
    public void appendHexKeyId(TextBuffer out) {
        if (!this.isEmpty()) {
            PgpUtil.formatHex(this.getKeyIdValue(), out);
        }
    }

    public int getUsageFlags() {
        if (this.isEmpty()) {
            return 0;
        } else {
            PgpKey key = this.selectKey(true);
            return key.getUsageFlags(false);
        }
    }

    public int getKeyIdValue() {
        if (this.isEmpty()) {
            return 0;
        } else {
            PgpKey key = this.selectKey(true);
            return key.getKeyIdValue();
        }
    }

    /**
     * Unlike the identity accessors, validity prefers the public key.
     */
    public int getValidity() {
        if (this.isEmpty()) {
            return 0;
        } else {
            PgpKey key = this.selectKey(false);
            return key.getValidity();
        }
    }

    public String getUserId() {
        TextBuffer buffer = new TextBuffer();
        appendUserId(buffer);
        return buffer.getText();
    }

    public void appendUserId(TextBuffer out) {
        if (!this.isEmpty()) {
            PgpKey key = this.selectKey(true);
            key.appendUserId(out);
        }
    }

    /**
     * With a monitor attached, the value goes to the monitor and the keyring is left alone.
     * Otherwise, if a keyring is loaded, the pair switches to the matching key and throws
     * ProtocolException 114 when none matches. With neither, the call does nothing.
     */
    public void setKeyId(String passphrase) {
        if (this.monitor != null) {
            this.monitor.setDatabase(passphrase);
        } else if (this.keyRing != null) {
            this.keyIdBuffer.set(passphrase);
            PgpKeyPair found = this.findKey(passphrase);
            if (found == null) {
                throw new ProtocolException(114, PgpUtil.errorMessage(114));
            }

            this.copyStateFrom(found);
        }

    }

    public String getArmoredPublicKey() {
        TextBuffer buffer = new TextBuffer();
        appendArmoredPublicKey(buffer);
        return buffer.getText();
    }

    /**
     * Also runs for a secret-only pair, because getPublicKey derives and caches a public key
     * before it is serialized and armored.
     */
    public void appendArmoredPublicKey(TextBuffer out) {
        if (this.hasPublicKey() || this.hasSecretKey()) {
            TextBuffer packet = new TextBuffer();
            PgpKey.writePacket(this.getPublicKey(), packet);
            ArmorWriter.armor(out, packet.getBytes(), packet.length(), 1);
        }
    }

    public String getArmoredSecretKey() {
        TextBuffer buffer = new TextBuffer();
        appendArmoredSecretKey(buffer);
        return buffer.getText();
    }

    public void appendArmoredSecretKey(TextBuffer out) {
        if (this.hasSecretKey()) {
            TextBuffer packet = new TextBuffer();
            PgpKey.writePacket(this.getSecretKey(), packet);
            ArmorWriter.armor(out, packet.getBytes(), packet.length(), 2);
        }
    }

    public byte[] getKeyBytes() {
        TextBuffer buffer = new TextBuffer();
        appendKeyBytes(buffer);
        return buffer.getBytes();
    }

    /**
     * Writes the public key first and the secret key second as one packet sequence. Unlike the
     * armored export, no public key is derived here, so a secret-only pair writes just the secret
     * packet.
     */
    public void appendKeyBytes(TextBuffer out) {
        Vector keys = new Vector();
        if (this.hasPublicKey()) {
            keys.add(this.getPublicKey());
        }

        if (this.hasSecretKey()) {
            keys.add(this.getSecretKey());
        }

        if (keys.size() > 0) {
            PgpKey.writePackets(keys, out);
        }

    }

    public void importKey(byte[] publicData) {
        this.importKeyRange(publicData, 0, publicData.length);
    }

    /**
     * Null data or a non-positive length leaves the pair unchanged; otherwise the range is copied
     * out, loaded as a fresh keyring, and the key matching "*" replaces the current keys.
     */
    public void importKeyRange(byte[] publicData, int offset, int length) {
        if (publicData != null && length > 0) {
            this.keyIdBuffer.set("*");
            this.createKeyring();
            this.loadKeyringData(StringUtils3.copyOfRange(publicData, offset, length), length);
            PgpKeyPair found = this.findKey("*");
            if (found == null) {
                throw new ProtocolException(114, PgpUtil.errorMessage(114));
            } else {
                this.copyStateFrom(found);
            }
        }
    }

    /**
     * appendCreationDate, appendExpirationDate, appendUsage and isRevoked have no isEmpty guard,
     * so on an empty pair selectKey throws ProtocolException 508.
     */
    public void appendCreationDate(TextBuffer out) {
        PgpKey key = this.selectKey(true);
        key.appendCreationDate(out);
    }

    public void appendExpirationDate(TextBuffer out) {
        PgpKey key = this.selectKey(true);
        key.appendExpirationDate(out);
    }

    public void appendUsage(TextBuffer out) {
        PgpKey key = this.selectKey(true);
        key.appendUsage(out);
    }

    public boolean isRevoked() {
        PgpKey key = this.selectKey(false);
        return key.isRevoked();
    }

    public String getOwnerTrust() {
        TextBuffer buffer = new TextBuffer();
        appendOwnerTrust(buffer);
        return buffer.getText();
    }

    public void appendOwnerTrust(TextBuffer out) {
        if (!this.isEmpty()) {
            PgpKey key = this.selectKey(false);
            key.appendOwnerTrust(out);
        }
    }

    public int getValidityLevel() {
        if (this.isEmpty()) {
            return 0;
        } else {
            PgpKey key = this.selectKey(false);
            return key.getValidityLevel();
        }
    }

    public String getValidityText() {
        TextBuffer buffer = new TextBuffer();
        appendValidityText(buffer);
        return buffer.getText();
    }

    public void appendValidityText(TextBuffer out) {
        if (!this.isEmpty()) {
            PgpKey key = this.selectKey(false);
            key.appendValidityText(out);
        }
    }

    /**
     * The pair is empty only when neither half exists. Because getSecretKey is called first, any
     * pending key-file load runs before the answer is given.
     */
    public boolean isEmpty() {
        return this.getSecretKey() == null && this.publicKey == null;
    }

    /**
     * checkKeys validates both halves before the secret-key test. The key id passed on is this
     * pair's selector only when keyNumber is 99, otherwise "*".
     */
    public void createSignature(byte algoNumber, SignatureOptions options, int keyNumber) {
        this.checkKeys();
        if (!this.hasSecretKey()) {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        } else {
            this.getSecretKey().createSignature(algoNumber, options, this.keyIdFor(keyNumber), keyNumber);
        }
    }

    /**
     * With a null signer the call does nothing beyond validation. Otherwise obtainPassphrase
     * unlocks the secret key, and the same passphrase text is handed to the signing call.
     */
    public void sign(CryptoFacade signer, byte signatureType, Attribute2 attribute, int keyNumber, boolean includeData) {
        this.checkKeys();
        if (signer != null) {
            if (!this.hasSecretKey()) {
                throw new ProtocolException(114, "The secret key is not available in the current key.");
            } else {
                TextBuffer passphrase = new TextBuffer();
                this.obtainPassphrase(passphrase);
                this.getSecretKey().sign(signer, signatureType, passphrase.getText(), attribute, this.keyIdFor(keyNumber), keyNumber, includeData);
            }
        }
    }

    /**
     * Returns false without touching the keys when attribute or signer is null; a secret-only pair
     * verifies with a public key derived from the secret one.
     */
    public boolean verify(Attribute2 attribute, String keyId, CryptoFacade signer) {
        this.checkKeys();
        if (attribute != null && signer != null) {
            if (!this.hasPublicKey() && !this.hasSecretKey()) {
                throw new ProtocolException(114, "The public key is not available in the current key.");
            } else {
                return this.getPublicKey().verify(attribute, keyId, signer);
            }
        } else {
            return false;
        }
    }

    /**
     * Unlike findKey, returns null instead of throwing when no keyring has been loaded.
     */
    PgpKeyPair findInKeyring(String keyId) {
        return this.keyRing == null ? null : this.findKey(keyId);
    }

    /**
     * The passphrase is obtained and the secret key unlocked before the key is applied to the
     * request; a null request does nothing after validation.
     */
    void applySecretKey(SignatureRequest request) {
        this.checkKeys();
        if (request != null) {
            if (!this.hasSecretKey()) {
                throw new ProtocolException(114, "The secret key is not available in the current key.");
            } else {
                TextBuffer passphrase = new TextBuffer();
                this.obtainPassphrase(passphrase);
                this.getSecretKey().applySecretKey(request, passphrase.getText());
            }
        }
    }

    void applyPublicKey(SignatureRequest request, int keyNumber) {
        this.checkKeys();
        if (request != null) {
            if (!this.hasPublicKey() && !this.hasSecretKey()) {
                throw new ProtocolException(114, "The public key is not available in the current key.");
            } else {
                this.getPublicKey().applyPublicKey(request, this.keyIdFor(keyNumber), keyNumber);
            }
        }
    }

    /**
     * The issuer's secret key signs, unlocked with the issuer's own passphrase, and the
     * certification is added to each half of this pair that exists. When only the secret half
     * exists, the public half is derived after signing so it carries the new certification. A null
     * issuer throws NullPointerException.
     */
    void certifyUserId(String userId, PgpKeyPair issuer, byte signatureType, int keyNumber) {
        this.checkKeys();
        if (!issuer.hasSecretKey()) {
            throw new ProtocolException(114, "The secret key is not available in the issuer key.");
        } else {
            TextBuffer passphrase = new TextBuffer();
            issuer.obtainPassphrase(passphrase);
            String targetKeyId = this.keyIdFor(keyNumber);
            if (this.hasPublicKey()) {
                this.getPublicKey().certifyUserId(issuer.getSecretKey(), passphrase.getText(), signatureType, userId, targetKeyId, keyNumber);
            }

            if (this.hasSecretKey()) {
                this.getSecretKey().certifyUserId(issuer.getSecretKey(), passphrase.getText(), signatureType, userId, targetKeyId, keyNumber);
                if (!this.hasPublicKey()) {
                    this.setPublicKey(new PgpKey());
                    this.getSecretKey().extractPublicKey(this.getPublicKey());
                }
            }

        }
    }

    /**
     * Sends the monitor one row per subkey of the secret-preferred key. The three scratch buffers
     * are cleared at the top of each iteration, so no text carries over between rows.
     */
    void listSubkeys() {
        this.checkKeys();
        if (this.monitor == null) {
            throw new ProtocolException(508, "No UserIdSetMonitor.");
        } else {
            TextBuffer date = new TextBuffer();
            TextBuffer expiration = new TextBuffer();
            TextBuffer hexId = new TextBuffer();
            PgpKey key = this.selectKey(true);
            Vector subkeys = key.getSubkeys();

            for(int index = 0; index < subkeys.size(); ++index) {
                UserIdEntry entry = (UserIdEntry)subkeys.get(index);
                long created = entry.getCreationTime();
                date.clear();
                expiration.clear();
                hexId.clear();
                PgpUtil.formatHex(entry.getKeyId(), hexId);
                PgpUtil.formatDate(created, "dd-MMM-yyyy HH:mm:ss", date);
                // The expiration text is derived from the subkey's validity period together with
                // its creation time.
                PgpUtil.formatExpiration(entry.getValiditySeconds(), created, expiration);
                this.monitor.createTable(entry.getFingerprint(), entry.getKeyIdString(), PgpUtil.publicKeyAlgorithmName(entry.getAlgorithmId()), entry.getBitStrength(), entry.getUsageFlags(), entry.getKeyId(), hexId.getText(), date.getText(), expiration.getText(), entry.isRevoked());
            }

        }
    }

    /**
     * Reports to the monitor in two passes: first the key-level signatures, then each user ID's
     * self-signature and certifications. A signer is looked up in the monitor first and in the
     * keyring second. Verification results are stored back on the packets, so later listings can
     * skip re-checking them.
     */
    void listSignatures() {
        this.checkKeys();
        if (this.monitor == null) {
            throw new ProtocolException(508, "No UserIdSetMonitor.");
        } else {
            TextBuffer date = new TextBuffer();
            TextBuffer signerUserId = new TextBuffer();
            TextBuffer signerKeyId = new TextBuffer();
            TextBuffer signerPrimaryUserId = new TextBuffer();
            PgpKey key = this.selectKey(false);
            Vector signatures = key.getSignatures();

            int index;
            KeyPacketState signature;
            PgpKeyPair signer;
            for(index = 0; index < signatures.size(); ++index) {
                signerUserId.clear();
                signerKeyId.clear();
                signature = (KeyPacketState)signatures.get(index);
                signer = this.monitor.getTable(signature.getRevocationHex());
                if (signer == null && this.keyRing != null) {
                    signer = this.findKey(signature.getRevocationHex());
                }

                // A signer that cannot be resolved is shown by its raw id and marked with state 3.
                if (signer == null) {
                    signerKeyId.set(signature.getRevocationHex());
                    signature.setKeyState(3);
                } else {
                    signer.appendUserId(signerUserId);
                    signer.appendKeyIdString(signerKeyId);
                    signerPrimaryUserId.set(signer.getPrimaryUserId());
                    // States 2 and 4 are kept as they are; any other state is re-verified against
                    // the signer's public key and set to 2 on success or 1 on failure.
                    if (signature.getKeyState() != 2 && signature.getKeyState() != 4) {
                        Attribute2 attribute = signature.getSecretKeyPacket();
                        PublicKeyPacket packet = signature.getPublicKeyPacket();
                        if (this.getPublicKey().verifyKeySignature(signer.getPublicKey(), attribute, packet)) {
                            signature.setKeyState(2);
                        } else {
                            signature.setKeyState(1);
                        }
                    }
                }

                date.clear();
                PgpUtil.formatDate(signature.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", date);
                this.appendUserId(signerUserId);
                this.monitor.addColumn(signerUserId.getText(), signerKeyId.getText(), signerUserId.getText(), PgpUtil.publicKeyAlgorithmName(signature.getKeyLength()), signerPrimaryUserId.getText(), PgpUtil.hashAlgorithmName(signature.getKeyAlgorithm()), date.getText(), signature.getKeyFlags(), signature.getKeyState());
            }

            // The same variable is reused for the user ID packets of the same key.
            signatures = key.getUserIds();

            for(index = 0; index < signatures.size(); ++index) {
                UserIdPacket userIdPacket = (UserIdPacket)signatures.get(index);
                String userId = userIdPacket.getUserIdName();
                // A self-signed user ID gets its own row, built from this pair's formatted key id
                // and user id, with the fixed values 19 and 2.
                if (userIdPacket.isSelfSigned()) {
                    signerKeyId.clear();
                    this.appendFormattedKeyId(signerKeyId);
                    signerUserId.clear();
                    this.appendUserId(signerUserId);
                    date.clear();
                    PgpUtil.formatDate(userIdPacket.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", date);
                    this.monitor.addColumn(userId, signerKeyId.getText(), signerUserId.getText(), PgpUtil.publicKeyAlgorithmName(userIdPacket.getPublicKeyAlgorithm()), key.getPrimaryUserId(), PgpUtil.hashAlgorithmName(userIdPacket.getHashAlgorithm()), date.getText(), 19, 2);
                }

                for(int sigIndex = 0; sigIndex < userIdPacket.getSubpacketCount(); ++sigIndex) {
                    // Only entries whose trust level is still 0 are resolved and verified. The
                    // signer's user id is saved with setNote, so rows for entries checked earlier
                    // can still show it.
                    if (userIdPacket.getTrustLevel(sigIndex) == 0) {
                        signer = this.monitor.getTable(userIdPacket.getFingerprint(sigIndex));
                        if (signer == null && this.keyRing != null) {
                            signer = this.findKey(userIdPacket.getFingerprint(sigIndex));
                        }

                        if (signer == null) {
                            userIdPacket.setTrustLevel(sigIndex, 3);
                        } else {
                            Attribute2 attribute = userIdPacket.getSignature(sigIndex);
                            UserIdData userIdRef = userIdPacket.getUserId();
                            if (this.getPublicKey().verifyUserIdSignature(signer.getPublicKey(), attribute, userIdRef)) {
                                userIdPacket.setTrustLevel(sigIndex, 2);
                            } else {
                                userIdPacket.setTrustLevel(sigIndex, 1);
                            }

                            signerPrimaryUserId.set(signer.getPrimaryUserId());
                            signerUserId.clear();
                            signer.appendUserId(signerUserId);
                            userIdPacket.setNote(sigIndex, signerUserId.getText());
                        }
                    }

                    date.clear();
                    PgpUtil.formatDate(userIdPacket.getSignatureTime(sigIndex), "dd-MMM-yyyy HH:mm:ss", date);
                    this.monitor.addColumn(userId, userIdPacket.getFingerprint(sigIndex), userIdPacket.getNote(sigIndex), PgpUtil.publicKeyAlgorithmName(userIdPacket.getSignatureKeyType(sigIndex)), signerPrimaryUserId.getText(), PgpUtil.hashAlgorithmName(userIdPacket.getSignatureHashAlgorithm(sigIndex)), date.getText(), userIdPacket.getSignatureType(sigIndex), userIdPacket.getTrustLevel(sigIndex));
                }
            }

        }
    }

    /**
     * The public key field, possibly null, is passed to the secret key's addSubkey; if the pair
     * has no public half afterwards, one is derived from the updated secret key.
     */
    void addSubkey(String userId, String curve, int algorithm, int bitStrength, int expiration, byte usageFlags) {
        this.checkKeys();
        if (!this.hasSecretKey()) {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        } else {
            TextBuffer passphrase = new TextBuffer();
            this.obtainPassphrase(passphrase);
            this.getSecretKey().addSubkey(passphrase.getText(), userId, curve, algorithm, bitStrength, expiration, usageFlags, this.publicKey);
            if (!this.hasPublicKey()) {
                this.setPublicKey(new PgpKey());
                this.getSecretKey().extractPublicKey(this.getPublicKey());
            }

        }
    }

    void changeExpiration(int seconds) {
        TextBuffer message = new TextBuffer();
        this.checkKeys();
        message.set("Changing expiration time to \"");
        // Masking with 0xffffffffL logs the seconds as an unsigned value, so -1 is shown as
        // 4294967295. The message is logged before the secret-key check, so it appears even when
        // the call then throws.
        message.appendLong(seconds & 0xffffffffL);
        message.append(" sec\"");
        this.logMessage(message.getText());
        if (!this.hasSecretKey()) {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        } else {
            TextBuffer passphrase = new TextBuffer();
            this.obtainPassphrase(passphrase);
            // The secret key is updated first and then serves as the signer for the public key's
            // update.
            this.getSecretKey().setExpiration(this.getSecretKey(), passphrase.getText(), seconds);
            if (this.hasPublicKey()) {
                this.getPublicKey().setExpiration(this.getSecretKey(), passphrase.getText(), seconds);
            } else {
                this.setPublicKey(new PgpKey());
                this.getSecretKey().extractPublicKey(this.getPublicKey());
            }

            this.logMessage("The expiration time is changed");
        }
    }

    void addUserId(String userId, byte signatureType) {
        this.checkKeys();
        if (!this.hasSecretKey()) {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        } else if (!PgpUtil.isValidUserId(userId)) {
            throw new ProtocolException(121, PgpUtil.errorMessage(121));
        } else {
            TextBuffer passphrase = new TextBuffer();
            this.obtainPassphrase(passphrase);
            this.getSecretKey().addUserId(this.getSecretKey(), passphrase.getText(), signatureType, userId);
            if (this.hasPublicKey()) {
                this.getPublicKey().addUserId(this.getSecretKey(), passphrase.getText(), signatureType, userId);
            } else {
                this.setPublicKey(new PgpKey());
                this.getSecretKey().extractPublicKey(this.getPublicKey());
            }

        }
    }

    /**
     * Reads the revoker's fingerprint before any check. It is used both to reject a revoker the
     * secret key already lists and as the designation written to each half.
     */
    void addRevoker(PgpKeyPair revoker, boolean sensitive, byte signatureType, int keyNumber) {
        TextBuffer revokerKeyId = new TextBuffer();
        this.checkKeys();
        revoker.checkKeys();
        revoker.appendFingerprint(revokerKeyId);
        if (!this.hasSecretKey()) {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        } else if (this.getSecretKey().hasRevoker(revokerKeyId.getText())) {
            throw new ProtocolException(114, "This key has already been designated as a revoker");
        } else {
            TextBuffer passphrase = new TextBuffer();
            String targetKeyId = this.keyIdFor(keyNumber);
            this.obtainPassphrase(passphrase);
            this.getSecretKey().addRevoker(this.getSecretKey(), passphrase.getText(), signatureType, revokerKeyId.getText(), sensitive, targetKeyId, keyNumber);
            if (this.hasPublicKey()) {
                this.getPublicKey().addRevoker(this.getSecretKey(), passphrase.getText(), signatureType, revokerKeyId.getText(), sensitive, targetKeyId, keyNumber);
            } else {
                this.setPublicKey(new PgpKey());
                this.getSecretKey().extractPublicKey(this.getPublicKey());
            }

        }
    }

    /**
     * Requires a revocation-cert pair with a public key. Its public key is imported into whichever
     * halves of this pair exist, and no half is derived.
     */
    void importRevocationCert(PgpKeyPair revocation) {
        if (revocation.isRevocationCert() && revocation.hasPublicKey()) {
            if (this.hasPublicKey()) {
                this.publicKey.importRevocation(revocation.getPublicKey());
            }

            if (this.hasSecretKey()) {
                this.secretKey.importRevocation(revocation.getPublicKey());
            }

        } else {
            throw new ProtocolException(508, "Not revocation cert key.");
        }
    }

    /**
     * Mirrors certifyUserId with a level and an expression added; unlike certifyUserId, both pairs
     * are validated before use.
     */
    void addCertification(PgpKeyPair issuer, String userId, byte signatureType, int level, String expression, int keyNumber) {
        this.checkKeys();
        issuer.checkKeys();
        if (!issuer.hasSecretKey()) {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        } else {
            TextBuffer passphrase = new TextBuffer();
            issuer.obtainPassphrase(passphrase);
            String targetKeyId = this.keyIdFor(keyNumber);
            if (this.hasPublicKey()) {
                this.getPublicKey().addCertification(issuer.getSecretKey(), passphrase.getText(), userId, signatureType, level, expression, targetKeyId, keyNumber);
            }

            if (this.hasSecretKey()) {
                this.getSecretKey().addCertification(issuer.getSecretKey(), passphrase.getText(), userId, signatureType, level, expression, targetKeyId, keyNumber);
                if (!this.hasPublicKey()) {
                    this.setPublicKey(new PgpKey());
                    this.getSecretKey().extractPublicKey(this.getPublicKey());
                }
            }

        }
    }

    /**
     * Refuses with ProtocolException 508 unless keyId matches either half; the certificate comes
     * from the public key, which is derived from the secret one if needed.
     */
    void generateRevocationCert(String keyId, TextBuffer out) {
        if (!this.matchesKeyId(keyId)) {
            throw new ProtocolException(508, "Cannot generate revocation cert.");
        } else {
            this.getPublicKey().generateRevocationCert(keyId, out);
        }
    }

    /**
     * After a successful change, state 2 becomes 3, so saveGpg2Keys writes the in-memory key
     * instead of copying the file from the directory.
     */
    void changePassphrase(String newPassphrase, boolean protect) throws ProtocolException {
        this.checkKeys();
        this.logMessage("Changing passphrase");
        if (!this.hasSecretKey()) {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        } else {
            TextBuffer passphrase = new TextBuffer();
            this.obtainPassphrase(passphrase);
            this.getSecretKey().changePassphrase(passphrase.getText(), newPassphrase, protect);
            this.logMessage("The passphrase is changed");
            if (this.keyState == 2) {
                this.keyState = 3;
            }
        }
    }

    /**
     * Both branches unlock the secret key, so callers check hasSecretKey first. With a provider,
     * the stored text is offered in a one-element array together with this pair's user id and
     * formatted key id. Whatever the array holds after verifyReference is used to unlock and is
     * then written to out, so on a failed unlock out keeps the stored text.
     */
    void obtainPassphrase(TextBuffer out) throws ProtocolException {
        this.checkKeys();
        if (this.passphraseProvider != null) {
            out.set(this.getPassphrase());
            String[] passphrase = new String[]{out.getText()};
            TextBuffer userId = new TextBuffer();
            TextBuffer keyId = new TextBuffer();
            this.appendUserId(userId);
            this.appendFormattedKeyId(keyId);
            this.passphraseProvider.verifyReference(userId.getText(), keyId.getText(), passphrase);
            this.getSecretKey().unlock(passphrase[0]);
            out.set(passphrase[0]);
        } else {
            this.getSecretKey().unlock(this.getPassphrase());
            out.set(this.getPassphrase());
        }

    }

    /**
     * Any exception from unlock is reported as false, not only ProtocolException; a pair with no
     * secret key also gives false.
     */
    boolean checkPassphrase(String passphrase) throws ProtocolException {
        this.checkKeys();
        if (this.getSecretKey() == null) {
            return false;
        } else {
            try {
                this.getSecretKey().unlock(passphrase);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Derives and caches a public key from the secret key on first use, so later calls and
     * hasPublicKey see it.
     */
    PgpKey getPublicKey() {
        if (this.publicKey == null && this.hasSecretKey()) {
            this.publicKey = new PgpKey();
            this.getSecretKey().extractPublicKey(this.publicKey);
        }

        return this.publicKey;
    }

    void setPublicKey(PgpKey pgpKey) {
        this.publicKey = pgpKey;
    }

    /**
     * Any non-empty directory sets state 1, so the next getSecretKey loads the key file; an empty
     * one sets state 0. No file is read here.
     */
    void setGpg2KeyDirectory(String directory) {
        this.passphraseBuffer.set(directory);
        if (this.passphraseBuffer.length() > 0) {
            this.keyState = 1;
        } else {
            this.keyState = 0;
        }

    }

    /**
     * Key files are named by keygrip plus ".key", for the primary key and for each subkey. In
     * states 1, 2 and 8 they are copied from the configured directory, and nothing is copied when
     * path matches that directory. In states 3 and 0 the secret key and its subkeys are written
     * from memory, and a pair without a secret key writes nothing. State 4 writes nothing.
     */
    void saveGpg2Keys(String path) throws IOException {
        TextBuffer target = new TextBuffer();
        TextBuffer source = new TextBuffer();
        TextBuffer fileName;
        if (this.keyState == 1 || this.keyState == 2 || this.keyState == 8) {
            if (this.passphraseBuffer.matches(path)) {
                return;
            }

            fileName = new TextBuffer();
            // The primary file name comes from the public-preferred key, and the subkey files come
            // from that same key's subkey list.
            PgpKey key = this.selectKey(false);
            key.appendKeyGrip(fileName);
            fileName.append(".key");
            PgpUtil.combinePath(path, fileName.getText(), target);
            PgpUtil.combinePath(this.passphraseBuffer.getText(), fileName.getText(), source);
            PgpUtil.copyFile(source.getText(), target.getText());
            Vector subkeys = key.getSubkeys();

            for(int index = 0; index < subkeys.size(); ++index) {
                fileName.clear();
                UserIdEntry subkey = (UserIdEntry)subkeys.get(index);
                subkey.appendKeyGrip(fileName);
                fileName.append(".key");
                PgpUtil.combinePath(path, fileName.getText(), target);
                PgpUtil.combinePath(this.passphraseBuffer.getText(), fileName.getText(), source);
                PgpUtil.copyFile(source.getText(), target.getText());
            }
        } else if (this.keyState == 3 || this.keyState == 0) {
            if (this.secretKey == null) {
                return;
            }

            fileName = new TextBuffer();
            // In this branch the subkey grips come from the secret key's own list.
            this.selectKey(false).appendKeyGrip(fileName);
            fileName.append(".key");
            PgpUtil.combinePath(path, fileName.getText(), target);
            this.secretKey.saveGpg2Key(target.getText());
            Vector subkeys = this.secretKey.getSubkeys();

            for(int index = 0; index < subkeys.size(); ++index) {
                fileName.clear();
                UserIdEntry subkey = (UserIdEntry)subkeys.get(index);
                subkey.appendKeyGrip(fileName);
                fileName.append(".key");
                PgpUtil.combinePath(path, fileName.getText(), target);
                subkey.saveGpg2Key(target.getText());
            }
        }

    }

    /**
     * Runs the pending load first. States 2 and 3 both have bit 2 set, so either one gets the
     * stored text as its passphrase.
     */
    void applyPassphrase() {
        this.loadGpg2SecretKey();
        if ((this.keyState & 2) == 2) {
            this.secretKey.setPassphrase(this.userIdBuffer.getText());
        }

    }

    /**
     * Every call runs the lazy loader, which does work only in state 1; once the state has moved
     * to 2, 4 or 8, later calls just return the field.
     */
    PgpKey getSecretKey() {
        this.loadGpg2SecretKey();
        return this.secretKey;
    }

    void setSecretKey(PgpKey pgpKey) {
        this.secretKey = pgpKey;
    }

    void setMonitor(BaseSchemaProvider monitorIn) {
        this.monitor = monitorIn;
    }

    void setPassphraseProvider(AttachmentHandler passphraseProviderIn) {
        this.passphraseProvider = passphraseProviderIn;
    }



    /**
     * Reads the fields directly, so a match test never loads a pending key file.
     */
    boolean matchesUserId(String value) {
        if (this.secretKey != null && this.secretKey.matchesUserId(value)) {
            return true;
        } else if (this.publicKey != null && this.publicKey.matchesUserId(value)) {
            return true;
        } else {
            return false;
        }
    }

    boolean matchesKeyId(String keyId) {
        if (this.secretKey != null && this.secretKey.matchesKeyId(keyId)) {
            return true;
        } else if (this.publicKey != null && this.publicKey.matchesKeyId(keyId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only when both halves exist: direction 1 merges the secret key into the public key, 2
     * does the reverse, and any other value does nothing.
     */
    void syncKeys(int direction) {
        if (this.hasPublicKey() && this.hasSecretKey()) {
            if (direction == 1) {
                this.publicKey.mergeFrom(this.secretKey);
            } else if (direction == 2) {
                this.secretKey.mergeFrom(this.publicKey);
            }
        }

    }

    /**
     * With isSecret true the order is secret, public, secret; with false it is public, then
     * secret. Reads the fields, so a key file that is not yet loaded is not considered. Throws
     * ProtocolException 508 when both halves are null.
     */
    private PgpKey selectKey(boolean isSecret) throws ProtocolException {
        if (isSecret && this.secretKey != null) {
            return this.secretKey;
        } else if (this.publicKey != null) {
            return this.publicKey;
        } else if (this.secretKey != null) {
            return this.secretKey;
        } else {
            throw new ProtocolException(508, "No PGPKey.");
        }
    }

    /**
     * Example: with selector "ABC" and keyNumber 99 the result is "ABC"; any other keyNumber
     * yields "*".
     */
    private String keyIdFor(int keyNumber) {
        if (keyNumber == 99) {
            return this.getKeyId();
        } else {
            return "*";
        }
    }

    /**
     * Assigns the other pair's key objects instead of copying them, so this pair and the keyring
     * entry share the same PgpKey instances. The monitor, provider and stored passphrase text are
     * not taken over.
     */
    private void copyStateFrom(PgpKeyPair other) {
        this.setSecretKey(other.secretKey);
        this.setPublicKey(other.publicKey);
        this.keyState = other.keyState;
        this.passphraseBuffer.copyFrom(other.passphraseBuffer);
    }

    /**
     * Reads the fields, so it validates only the keys already present and never triggers the lazy
     * load.
     */
    private void checkKeys() {
        if (this.publicKey != null) {
            this.publicKey.checkState();
        }

        if (this.secretKey != null) {
            this.secretKey.checkState();
        }

    }

    /**
     * In state 1 publicKey is required, because the key file path is built from it. A
     * ProtocolException is reported to the monitor as error 117 and sets state 8. The loader never
     * runs again unless setGpg2KeyDirectory is called again.
     */
    private void loadGpg2SecretKey() {
        if (this.keyState == 1) {
            TextBuffer keyPath = new TextBuffer();

            try {
                this.publicKey.buildKeyFilePath(this.passphraseBuffer.getText(), keyPath);
                // The secret key object is created only when the file exists, so state 4 leaves
                // secretKey null.
                if (PgpUtil.fileExists(keyPath.getText())) {
                    this.secretKey = new PgpKey();
                    this.secretKey.loadGpg2SecretKey(this.publicKey, keyPath.getText(), this.passphraseBuffer.getText());
                    this.keyState = 2;
                } else {
                    this.keyState = 4;
                }
            } catch (ProtocolException error) {
                if (this.monitor != null) {
                    TextBuffer message = new TextBuffer();
                    message.set("Failed to load GPG2 private key \"");
                    message.append(keyPath.getText());
                    message.append("\". Error: ");
                    message.append(ProtocolException.describe(error));
                    this.monitor.onError(117, message.getText());
                }

                this.keyState = 8;
            }

        }
    }

    /**
     * Log lines go to the monitor's dropTable and are discarded when there is no monitor.
     */
    private void logMessage(String warningMessage) {
        if (this.monitor != null) {
            this.monitor.dropTable(warningMessage);
        }

    }

    /**
     * Replaces any previous keyring and hands it the monitor that is current at this moment; the
     * loading constructors run before a monitor can be set, so their keyring gets none.
     */
    void createKeyring() {
        this.keyRing = new Keyring();
        this.keyRing.setMonitor(this.monitor);
    }

    /**
     * This loader, the two that follow and findKey throw ProtocolException 508 when createKeyring
     * has not run.
     */
    void loadKeyring(String prefix, String suffix, String domain) {
        if (this.keyRing == null) {
            throw new ProtocolException(508, "keyring is null.");
        } else {
            this.keyRing.load(prefix, suffix, domain);
        }
    }

    void loadKeyringData(byte[] keyData, int version) {
        if (this.keyRing == null) {
            throw new ProtocolException(508, "keyring is null.");
        } else {
            this.keyRing.loadData(keyData, version);
        }
    }

    void loadKeyringPair(byte[] publicData, int publicLength, byte[] secretData, int secretLength) {
        if (this.keyRing == null) {
            throw new ProtocolException(508, "keyring is null.");
        } else {
            this.keyRing.loadPair(publicData, publicLength, secretData, secretLength);
        }
    }

    PgpKeyPair findKey(String keyId) {
        if (this.keyRing == null) {
            throw new ProtocolException(508, "keyring is null.");
        } else {
            return this.keyRing.findKey(keyId);
        }
    }

    /**
     * The header line calls appendFormattedKeyId, whose isEmpty check runs any pending key-file
     * load before the secretKey field is tested below. Each section appears only when its flag is
     * set, and a missing key is noted in place of its packets.
     */
    public String dump(boolean verbose, boolean includePublic, boolean includeSecret) {
        this.outputBuffer.clear();
        this.outputBuffer.append("[KeyId: ");
        this.appendFormattedKeyId(this.outputBuffer);
        this.outputBuffer.append("]\r\n");
        Vector packets;
        if (includeSecret) {
            if (this.secretKey != null) {
                this.outputBuffer.append(">Secret Key:\r\n");
                packets = new Vector();
                PgpKey.collectPackets(this.secretKey, false, packets);
                AbstractPacket.dump(this.outputBuffer, packets, verbose);
            } else {
                this.outputBuffer.append(">No Secret Key\r\n");
            }
        }

        if (includePublic) {
            if (this.publicKey != null && includePublic) {
                this.outputBuffer.append(">Public Key:\r\n");
                packets = new Vector();
                PgpKey.collectPackets(this.publicKey, false, packets);
                AbstractPacket.dump(this.outputBuffer, packets, verbose);
            } else {
                this.outputBuffer.append(">No Public Key\r\n");
            }
        }

        return this.outputBuffer.getText();
    }

    @Override
    public String toString() {
        // Produces a verbose dump of both halves and shares outputBuffer with dump.
        return this.dump(true, true, true);
    }

    /**
     * Generates the secret key from the parameters, stores description as the text getPassphrase
     * returns, and derives the public half from the new secret key. The pair has no keyring, so
     * setKeyId does nothing until a keyring is loaded.
     */
    public static PgpKeyPair generate(String keyName, String description,
                                      int keyType, byte cipherId, byte hashId, byte encodingId,
                                      int keySizeInBits, byte keyFlags, int periodicity,
                                      int validationType, int validationSize, int validationPeriod,
                                      boolean generateCderFile, boolean saveToDatabase) throws CryptoException {
        PgpKeyPair generated = new PgpKeyPair();
        generated.publicKey = new PgpKey();
        generated.secretKey = PgpKey.generate(keyName, description, keyType,
                cipherId, hashId, encodingId, keySizeInBits, keyFlags,
                periodicity, validationType, validationSize,
                validationPeriod, generateCderFile, saveToDatabase);
        generated.userIdBuffer.set(description);
        generated.secretKey.extractPublicKey(generated.publicKey);
        return generated;
    }
}
