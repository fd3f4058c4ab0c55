package JalraTor;

import java.util.Vector;

/**
 * One transferable OpenPGP key (RFC 4880 section 11.1): the primary public or secret key packet,
 * its direct and revocation signatures (as KeyPacketState), its user ids (UserIdPacket, each with
 * its self-signature and certifications) and its subkeys (UserIdEntry, each with its bindings).
 */
class PgpKey extends ElementBase {
    private PublicKeyPacket primaryKey;
    private Vector signatures = new Vector();
    private Vector userIds = new Vector();
    private Vector subkeys = new Vector();
    private int ownerTrust;
    private int validityLevel;

    public PgpKey() {
        this.primaryKey = null;
    }

    public PublicKeyPacket getPrimaryKey() {
        return this.primaryKey;
    }

    public boolean isSecret() {
        return this.primaryKey != null && this.primaryKey.getTag() == 5;
    }

    public Vector getSignatures() {
        return this.signatures;
    }

    public Vector getUserIds() {
        return this.userIds;
    }

    public Vector getSubkeys() {
        return this.subkeys;
    }

    /**
     * Creation time of the primary key in milliseconds since the epoch.
     */
    public long getCreationTime() {
        return this.primaryKey.getCreationTime() * 1000;
    }

    public int getVersion() {
        return this.primaryKey.getVersion();
    }

    public int getBitStrength() {
        return this.primaryKey.getKeyBits();
    }

    /**
     * Appends the primary key's fingerprint: the raw digest, or its hex digits when hex is set.
     */
    public void writeFingerprint(TextBuffer out, boolean hex) {
        TextBuffer digest = new TextBuffer();
        this.primaryKey.encodeBody(digest);
        if (hex) {
            PgpUtil.toHex(digest.getBytes(), digest.size(), out);
        } else {
            out.appendBuffer(digest);
        }
    }

    public void appendFingerprint(TextBuffer out) {
        this.writeFingerprint(out, true);
    }

    public void appendKeyIdString(TextBuffer out) {
        TextBuffer id = new TextBuffer();
        this.primaryKey.writeKeyId(id);
        PgpUtil.toHex(id.getBytes(), 8, out);
    }

    /**
     * The low 32 bits of the primary key id.
     */
    public int getKeyIdValue() {
        TextBuffer id = new TextBuffer();
        this.primaryKey.writeKeyId(id);
        byte[] bytes = id.getBytes();
        int value = 0;
        for (int index = 4; index < 8; ++index) {
            value = (value << 8) | (bytes[index] & 0xFF);
        }
        return value;
    }

    /**
     * The last 8 hex digits of the key id.
     */
    public void appendShortKeyId(TextBuffer out) {
        TextBuffer id = new TextBuffer();
        this.appendKeyIdString(id);
        out.append(id.getText().substring(8));
    }

    public void appendAlgorithm(TextBuffer out) {
        out.append(PgpUtil.publicKeyAlgorithmName(this.primaryKey.getAlgorithm() & 0xFF));
    }

    /**
     * The curve name of an elliptic curve key, empty for other algorithms.
     */
    public String getCurve() {
        int curve = this.primaryKey.getCurveOid();
        return curve == -1 ? "" : PgpUtil.curveName(curve);
    }

    /**
     * The key flags of the primary user id's self-signature; with includeSubkeys, together with
     * those of each subkey's binding.
     */
    public int getUsageFlags(boolean includeSubkeys) {
        int flags = 0;
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)this.userIds.get(index);
            if (userId.isSelfSigned()) {
                Vector list = new Vector();
                userId.collectSignatures(list);
                flags = ((Attribute2)list.get(0)).getKeyUsage();
                break;
            }
        }
        if (includeSubkeys) {
            for (int index = 0; index < this.subkeys.size(); ++index) {
                flags |= ((UserIdEntry)this.subkeys.get(index)).getUsageFlags();
            }
        }
        return flags;
    }

    /**
     * Seconds the key stays valid after its creation, 0 when it does not expire: the primary user
     * id's self-signature for version 4, the packet's own days for older versions.
     */
    public long getValiditySeconds() {
        if (this.primaryKey.getVersion() < 4) {
            return this.primaryKey.getExpireDays() * 86400L;
        }
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)this.userIds.get(index);
            if (userId.isSelfSigned()) {
                Vector list = new Vector();
                userId.collectSignatures(list);
                return ((Attribute2)list.get(0)).getKeyExpiration();
            }
        }
        return 0;
    }

    public void appendExpirationDate(TextBuffer out) {
        PgpUtil.formatExpiration(this.getValiditySeconds(), this.primaryKey.getCreationTime(), out);
    }

    public void appendUserId(TextBuffer out) {
        out.append(this.getPrimaryUserId());
    }

    public void appendCreationDate(TextBuffer out) {
        PgpUtil.formatDate(this.primaryKey.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", out);
    }

    /**
     * The name of the first user id whose self-signature is current, else of the first user id;
     * empty when the key has none.
     */
    public String getPrimaryUserId() {
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)this.userIds.get(index);
            if (userId.isSelfSigned()) {
                return userId.getUserIdName();
            }
        }
        return this.userIds.isEmpty() ? "" : ((UserIdPacket)this.userIds.get(0)).getUserIdName();
    }

    /**
     * keyId is hex, with or without "0x": the last 8 or 16 digits of the key id, or the whole
     * fingerprint, of the primary key or of a subkey. Case is ignored.
     */
    public boolean matchesKeyId(String keyId) {
        String wanted = keyId.trim().toUpperCase();
        if (wanted.startsWith("0X")) {
            wanted = wanted.substring(2);
        }
        if (wanted.length() == 0) {
            return false;
        }
        TextBuffer fingerprint = new TextBuffer();
        this.appendFingerprint(fingerprint);
        TextBuffer id = new TextBuffer();
        this.appendKeyIdString(id);
        if (fingerprint.getText().equalsIgnoreCase(wanted) || id.getText().toUpperCase().endsWith(wanted)) {
            return true;
        }
        for (int index = 0; index < this.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
            if (subkey.getFingerprint().equalsIgnoreCase(wanted) || subkey.getKeyIdString().toUpperCase().endsWith(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a user id of the key contains value, ignoring case.
     */
    public boolean matchesUserId(String value) {
        String wanted = value.toLowerCase();
        for (int index = 0; index < this.userIds.size(); ++index) {
            if (((UserIdPacket)this.userIds.get(index)).getUserIdName().toLowerCase().contains(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once a key revocation (0x20) made by the key itself verifies.
     */
    public boolean isRevoked() {
        for (int index = 0; index < this.signatures.size(); ++index) {
            KeyPacketState signature = (KeyPacketState)this.signatures.get(index);
            if (signature.getSecretKeyPacket().getSigType() == 0x20) {
                try {
                    signature.checkRevocation(this.primaryKey);
                } catch (ProtocolException e) {
                    continue;
                }
                if (signature.getKeyState() == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes target the public form of this key: the public part of each key packet, as public
     * key and public subkey packets, with the same user ids and signatures.
     */
    public void extractPublicKey(PgpKey target) {
        target.primaryKey = publicPart(this.primaryKey, 6);
        target.signatures.clear();
        for (int index = 0; index < this.signatures.size(); ++index) {
            KeyPacketState state = new KeyPacketState();
            state.setPackets(target.primaryKey, ((KeyPacketState)this.signatures.get(index)).getSecretKeyPacket());
            target.signatures.add(state);
        }
        target.userIds.clear();
        for (int index = 0; index < this.userIds.size(); ++index) {
            try {
                target.userIds.add(((UserIdPacket)this.userIds.get(index)).clone());
            } catch (CloneNotSupportedException e) {
                throw new ProtocolException(e);
            }
        }
        target.subkeys.clear();
        for (int index = 0; index < this.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
            UserIdEntry copy = new UserIdEntry(target.primaryKey, publicPart(subkey.getKeyPacket(), 14));
            for (int sig = 0; sig < subkey.getSignatures().size(); ++sig) {
                copy.addSignature((Attribute2)subkey.getSignatures().get(sig));
            }
            target.subkeys.add(copy);
        }
    }

    private static PublicKeyPacket publicPart(PublicKeyPacket key, int tag) {
        PublicKeyPacket copy = new PublicKeyPacket();
        copy.assignFrom(key);
        copy.setTag(tag);
        return copy;
    }

    /**
     * Checks a key signature (direct, revocation or binding) made by signer over packet.
     */
    public boolean verifyKeySignature(PgpKey signer, Attribute2 signature, PublicKeyPacket packet) {
        return signature.verify(signer.primaryKey, packet);
    }

    /**
     * Checks a certification of userId made by signer.
     */
    public boolean verifyUserIdSignature(PgpKey signer, Attribute2 signature, UserIdData userId) {
        return signature.verify(signer.primaryKey, this.primaryKey, userId);
    }

    /**
     * A revocation certificate: a key that carries a key revocation (0x20) and no user ids.
     */
    public boolean isRevocationCert() {
        if (!this.userIds.isEmpty()) {
            return false;
        }
        for (int index = 0; index < this.signatures.size(); ++index) {
            if (((KeyPacketState)this.signatures.get(index)).getSecretKeyPacket().getSigType() == 0x20) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a direct key signature names a revoker whose fingerprint ends with keyId (hex).
     */
    public boolean hasRevoker(String keyId) {
        String wanted = keyId.trim().toUpperCase();
        if (wanted.startsWith("0X")) {
            wanted = wanted.substring(2);
        }
        for (int index = 0; index < this.signatures.size(); ++index) {
            byte[] revoker = ((KeyPacketState)this.signatures.get(index)).getSecretKeyPacket().getRevokerFingerprint();
            TextBuffer hex = new TextBuffer();
            PgpUtil.toHex(revoker, revoker.length, hex);
            if (revoker.length > 0 && wanted.length() > 0 && hex.getText().toUpperCase().endsWith(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the key revocations of a revocation certificate to this key.
     */
    public void importRevocation(PgpKey revocation) {
        for (int index = 0; index < revocation.signatures.size(); ++index) {
            Attribute2 signature = ((KeyPacketState)revocation.signatures.get(index)).getSecretKeyPacket();
            if (signature.getSigType() == 0x20) {
                this.addKeySignature(signature);
            }
        }
    }

    /**
     * Adds the signatures, user ids and subkeys of other that this key does not hold yet.
     */
    public void mergeFrom(PgpKey other) {
        for (int index = 0; index < other.signatures.size(); ++index) {
            this.addKeySignature(((KeyPacketState)other.signatures.get(index)).getSecretKeyPacket());
        }
        for (int index = 0; index < other.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)other.userIds.get(index);
            if (this.findUserId(userId.getUserIdName()) == null) {
                try {
                    this.userIds.add(userId.clone());
                } catch (CloneNotSupportedException e) {
                    throw new ProtocolException(e);
                }
            }
        }
        for (int index = 0; index < other.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)other.subkeys.get(index);
            if (this.findSubkey(subkey.getFingerprint()) == null) {
                PublicKeyPacket packet = this.isSecret() ? subkey.getKeyPacket() : publicPart(subkey.getKeyPacket(), 14);
                UserIdEntry copy = new UserIdEntry(this.primaryKey, packet);
                copy.getSignatures().addAll(subkey.getSignatures());
                this.subkeys.add(copy);
            }
        }
    }

    private void addKeySignature(Attribute2 signature) {
        byte[] data = signature.getData();
        for (int index = 0; index < this.signatures.size(); ++index) {
            if (java.util.Arrays.equals(((KeyPacketState)this.signatures.get(index)).getSecretKeyPacket().getData(), data)) {
                return;
            }
        }
        KeyPacketState state = new KeyPacketState();
        state.setPackets(this.primaryKey, signature);
        this.signatures.add(state);
    }

    private UserIdPacket findUserId(String name) {
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)this.userIds.get(index);
            if (userId.getUserIdName().equals(name)) {
                return userId;
            }
        }
        return null;
    }

    private UserIdEntry findSubkey(String fingerprint) {
        for (int index = 0; index < this.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
            if (subkey.getFingerprint().equals(fingerprint)) {
                return subkey;
            }
        }
        return null;
    }

    /**
     * Decrypts the secret parts of the primary key and of each secret subkey; a wrong passphrase
     * throws.
     */
    public void unlock(String passphrase) {
        if (this.primaryKey instanceof SecretKeyPacket) {
            ((SecretKeyPacket)this.primaryKey).decryptKey(passphrase);
        }
        for (int index = 0; index < this.subkeys.size(); ++index) {
            PublicKeyPacket packet = ((UserIdEntry)this.subkeys.get(index)).getKeyPacket();
            if (packet instanceof SecretKeyPacket) {
                ((SecretKeyPacket)packet).decryptKey(passphrase);
            }
        }
    }

    /**
     * Applies passphrase to the secret parts read from GPG2 key files.
     */
    public void setPassphrase(String passphrase) {
        if (this.primaryKey instanceof SecretKeyPacket) {
            ((SecretKeyPacket)this.primaryKey).updateKeyRing(passphrase);
        }
        for (int index = 0; index < this.subkeys.size(); ++index) {
            PublicKeyPacket packet = ((UserIdEntry)this.subkeys.get(index)).getKeyPacket();
            if (packet instanceof SecretKeyPacket) {
                ((SecretKeyPacket)packet).updateKeyRing(passphrase);
            }
        }
    }

    public void appendKeyGrip(TextBuffer out) {
        this.primaryKey.writePublicKey(out);
    }

    /**
     * The path of the primary key's file in a GPG2 private-keys directory.
     */
    public void buildKeyFilePath(String directory, TextBuffer out) {
        this.primaryKey.writeKeyFile(directory, out);
    }

    /**
     * Writes the secret primary key to path in the GPG2 private key format.
     */
    public void saveGpg2Key(String path) throws java.io.IOException {
        if (!(this.primaryKey instanceof SecretKeyPacket)) {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        }
        ((SecretKeyPacket)this.primaryKey).writeKey(path);
    }

    /**
     * Makes this the secret form of publicKey from the GPG2 key file at keyPath; each subkey whose
     * key file stands in directory gets its secret part too.
     */
    public void loadGpg2SecretKey(PgpKey publicKey, String keyPath, String directory) {
        publicKey.extractPublicKey(this);
        this.primaryKey = secretPart(this.primaryKey, 5, keyPath);
        for (int index = 0; index < this.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
            TextBuffer path = new TextBuffer();
            subkey.getKeyPacket().writeKeyFile(directory, path);
            if (PgpUtil.fileExists(path.getText())) {
                UserIdEntry secret = new UserIdEntry(this.primaryKey, secretPart(subkey.getKeyPacket(), 7, path.getText()));
                secret.getSignatures().addAll(subkey.getSignatures());
                this.subkeys.set(index, secret);
            }
        }
    }

    private static SecretKeyPacket secretPart(PublicKeyPacket key, int tag, String path) {
        SecretKeyPacket secret = new SecretKeyPacket();
        secret.copyFrom(key);
        secret.setTag(tag);
        TextBuffer text = new TextBuffer();
        PgpUtil.loadFile(path, text);
        secret.loadKeyRing(text.getText());
        return secret;
    }

    /**
     * The primary key id: its 8 bytes, or with full unset its low 4.
     */
    public void appendRawKeyId(TextBuffer out, boolean full) {
        TextBuffer id = new TextBuffer();
        this.primaryKey.writeKeyId(id);
        byte[] bytes = id.getBytes();
        out.append(ByteUtil.copyRange(bytes, full ? 0 : 4, full ? 8 : 4), full ? 8 : 4);
    }

    /**
     * The names of the key flags of the key and its subkeys, comma separated.
     */
    public void appendUsage(TextBuffer out) {
        int flags = this.getUsageFlags(true);
        String[] names = {"Certify", "Sign", "Encrypt Communications", "Encrypt Storage", "Split", "Authenticate", "Shared"};
        int start = out.length();
        for (int bit = 0; bit < names.length; ++bit) {
            if ((flags & (1 << bit)) != 0) {
                out.append(out.length() > start ? ", " : "").append(names[bit]);
            }
        }
    }

    /**
     * The owner trust of the trust packet that follows the primary key in a keyring: 0 unknown,
     * 1 expired, 2 undefined, 3 never, 4 marginal, 5 full, 6 ultimate.
     */
    public void appendOwnerTrust(TextBuffer out) {
        String[] names = {"Unknown", "Expired", "Undefined", "Never", "Marginal", "Full", "Ultimate"};
        out.append(this.ownerTrust < names.length ? names[this.ownerTrust] : names[0]);
    }

    /**
     * 0 when the key is usable, 1 once it has expired, 2 once it is revoked.
     */
    public int getValidity() {
        if (this.isRevoked()) {
            return 2;
        }
        long validity = this.getValiditySeconds();
        if (validity != 0 && this.primaryKey.getCreationTime() + validity < PgpUtil.currentTime()) {
            return 1;
        }
        return 0;
    }

    public void appendValidityText(TextBuffer out) {
        String[] names = {"Valid", "Expired", "Revoked"};
        out.append(names[this.getValidity()]);
    }

    /**
     * The highest validity that the trust packets of the user ids record, by the codes of the
     * owner trust.
     */
    public int getValidityLevel() {
        return this.validityLevel;
    }

    /**
     * A key must hold its primary key packet before anything is done with it.
     */
    public void checkState() {
        if (this.primaryKey == null) {
            throw new ProtocolException(508, "The key holds no key packet.");
        }
    }

    /**
     * Starts a signature by the signing key named by keyId ("*" for the first that may sign):
     * options receive the signature packet and the hash for hashAlgorithm that the data goes
     * through before sign completes it.
     */
    public void createSignature(byte hashAlgorithm, SignatureOptions options, String keyId, int keyNumber) {
        PublicKeyPacket key = this.selectKeyPacket(keyId, 0x02);
        Attribute2 signature = new Attribute2();
        signature.setSigType(options.getSignatureType());
        signature.setHashType(hashAlgorithm & 0xFF);
        signature.setKeyAlgorithm(key.getAlgorithm());
        options.setSignature(signature);
        try {
            options.setHash(PgpUtil.createHash(hashAlgorithm & 0xFF));
        } catch (CryptoException e) {
            throw new ProtocolException(e, 109, e.getMessage());
        }
    }

    /**
     * Completes signature over the data that went through signer, with the signing key named by
     * keyId unlocked by passphrase.
     */
    public void sign(CryptoFacade signer, byte signatureType, String passphrase, Attribute2 signature, String keyId, int keyNumber, boolean includeData) {
        SecretKeyPacket key = this.secretPacket(this.selectKeyPacket(keyId, 0x02));
        signature.setSigType(signatureType & 0xFF);
        signature.setTime(PgpUtil.currentTime());
        signature.signHash(key, passphrase, signer);
    }

    /**
     * Checks signature over the data that went through signer, with the key named by keyId, or
     * with "*" the key that issued it; false when this key did not issue it.
     */
    public boolean verify(Attribute2 signature, String keyId, CryptoFacade signer) {
        PublicKeyPacket issuer = null;
        if (!"*".equals(keyId)) {
            issuer = this.selectKeyPacket(keyId, 0);
        } else {
            for (int index = -1; index < this.subkeys.size() && issuer == null; ++index) {
                PublicKeyPacket packet = index < 0 ? this.primaryKey : ((UserIdEntry)this.subkeys.get(index)).getKeyPacket();
                TextBuffer id = new TextBuffer();
                packet.writeKeyId(id);
                if (id.equalsBytes(signature.getIssuerKeyId(), 8)) {
                    issuer = packet;
                }
            }
        }
        return issuer != null && signature.verifyHash(issuer, signer);
    }

    /**
     * Hands request the secret key packet it asks for, unlocked by passphrase.
     */
    public void applySecretKey(SignatureRequest request, String passphrase) {
        SecretKeyPacket key = this.secretPacket(this.selectKeyPacket(request.getKeyId(), request.getUsage()));
        request.setKey(key, key.getKeyPacket(passphrase));
    }

    /**
     * Hands request the public key packet named by keyId for the use it asks for.
     */
    public void applyPublicKey(SignatureRequest request, String keyId, int keyNumber) {
        PublicKeyPacket key = this.selectKeyPacket(keyId, request.getUsage());
        request.setKey(key, key.createKey());
    }

    /**
     * The key packet whose id or fingerprint is keyId; for "*", the first that the usage flags
     * allow (the primary key first when signing, the subkeys first when encrypting).
     */
    private PublicKeyPacket selectKeyPacket(String keyId, int usage) {
        if (!"*".equals(keyId)) {
            if (this.matchesPrimary(keyId)) {
                return this.primaryKey;
            }
            for (int index = 0; index < this.subkeys.size(); ++index) {
                UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
                if (keyMatches(subkey.getFingerprint(), subkey.getKeyIdString(), keyId)) {
                    return subkey.getKeyPacket();
                }
            }
            throw new ProtocolException(114, PgpUtil.errorMessage(114));
        }
        int primaryFlags = this.getUsageFlags(false);
        boolean primaryFits = usage == 0 || primaryFlags == 0 || (primaryFlags & usage) != 0;
        if (primaryFits && (usage & 0x0C) == 0) {
            return this.primaryKey;
        }
        for (int index = 0; index < this.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
            if ((subkey.getUsageFlags() & usage) != 0) {
                return subkey.getKeyPacket();
            }
        }
        if (primaryFits) {
            return this.primaryKey;
        }
        throw new ProtocolException(114, PgpUtil.errorMessage(114));
    }

    private boolean matchesPrimary(String keyId) {
        TextBuffer fingerprint = new TextBuffer();
        this.appendFingerprint(fingerprint);
        TextBuffer id = new TextBuffer();
        this.appendKeyIdString(id);
        return keyMatches(fingerprint.getText(), id.getText(), keyId);
    }

    private static boolean keyMatches(String fingerprint, String id, String keyId) {
        String wanted = keyId.trim().toUpperCase();
        if (wanted.startsWith("0X")) {
            wanted = wanted.substring(2);
        }
        return wanted.length() > 0 && (fingerprint.equalsIgnoreCase(wanted) || id.toUpperCase().endsWith(wanted));
    }

    private SecretKeyPacket secretPacket(PublicKeyPacket packet) {
        if (!(packet instanceof SecretKeyPacket)) {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        }
        return (SecretKeyPacket)packet;
    }

    private void checkTarget(String targetKeyId) {
        if (!"*".equals(targetKeyId) && !this.matchesKeyId(targetKeyId)) {
            throw new ProtocolException(114, PgpUtil.errorMessage(114));
        }
    }

    /**
     * A new version 4 signature of the given type, hashed with SHA-256 and dated now.
     */
    private static Attribute2 newSignature(int signatureType) {
        Attribute2 signature = new Attribute2();
        signature.setSigType(signatureType & 0xFF);
        signature.setHashType(8);
        signature.setTime(PgpUtil.currentTime());
        return signature;
    }

    private static byte[] fourBytes(long value) {
        return new byte[] {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
    }

    /**
     * The user ids named userId, or all of them for "*"; error 121 when there is none.
     */
    private Vector userIdsNamed(String userId) {
        Vector found = new Vector();
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket packet = (UserIdPacket)this.userIds.get(index);
            if ("*".equals(userId) || packet.getUserIdName().equals(userId)) {
                found.add(packet);
            }
        }
        if (found.isEmpty()) {
            throw new ProtocolException(121, PgpUtil.errorMessage(121));
        }
        return found;
    }

    /**
     * issuer certifies each user id named userId of this key with a signature of signatureType.
     */
    public void certifyUserId(PgpKey issuer, String passphrase, byte signatureType, String userId, String targetKeyId, int keyNumber) {
        this.certify(issuer, passphrase, signatureType, userId, targetKeyId, -1, null);
    }

    /**
     * A certification that also makes the key a trusted introducer: a trust signature of depth
     * level and full trust amount (120), limited to the user ids that match expression when one is
     * given.
     */
    public void addCertification(PgpKey issuer, String passphrase, String userId, byte signatureType, int level, String expression, String targetKeyId, int keyNumber) {
        this.certify(issuer, passphrase, signatureType, userId, targetKeyId, level, expression);
    }

    private void certify(PgpKey issuer, String passphrase, byte signatureType, String userId, String targetKeyId, int level, String expression) {
        this.checkTarget(targetKeyId);
        SecretKeyPacket key = issuer.secretPacket(issuer.primaryKey);
        Vector named = this.userIdsNamed(userId);
        for (int index = 0; index < named.size(); ++index) {
            UserIdPacket packet = (UserIdPacket)named.get(index);
            Attribute2 signature = newSignature(signatureType);
            if (level >= 0) {
                signature.addSubpacket(5, new byte[] {(byte)level, (byte)120});
            }
            if (expression != null && expression.length() > 0) {
                byte[] text = expression.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                signature.addSubpacket(6, java.util.Arrays.copyOf(text, text.length + 1));
            }
            signature.sign(key, passphrase, this.primaryKey, packet.getUserId());
            packet.appendSignature(signature, 0);
        }
    }

    /**
     * A self-signature for this key's user id that carries the key flags and validity in force.
     */
    private static Attribute2 selfSignature(int signatureType, int flags, long validitySeconds) {
        Attribute2 signature = newSignature(signatureType);
        if (flags != 0) {
            signature.addSubpacket(27, new byte[] {(byte)flags});
        }
        if (validitySeconds != 0) {
            signature.addSubpacket(9, fourBytes(validitySeconds));
        }
        return signature;
    }

    /**
     * Adds userId, self-signed by signer unlocked by passphrase with a signature of signatureType.
     */
    public void addUserId(PgpKey signer, String passphrase, byte signatureType, String userId) {
        UserIdData name = new UserIdData();
        byte[] text = userId.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        name.setData(text, text.length);
        UserIdPacket packet = new UserIdPacket();
        packet.setUserId(name);
        Attribute2 signature = selfSignature(signatureType, this.getUsageFlags(false), this.getValiditySeconds());
        signature.sign(signer.secretPacket(signer.primaryKey), passphrase, this.primaryKey, packet.getUserId());
        packet.setSignature(signature, 2);
        this.userIds.add(packet);
    }

    /**
     * The key expires seconds after its creation, 0 for never: each self-signed user id gets a new
     * self-signature by signer that says so.
     */
    public void setExpiration(PgpKey signer, String passphrase, int seconds) {
        long validity = seconds & 0xFFFFFFFFL;
        if (this.primaryKey.getVersion() < 4) {
            this.primaryKey.setExpireDays((int)(validity / 86400));
            return;
        }
        SecretKeyPacket key = signer.secretPacket(signer.primaryKey);
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket packet = (UserIdPacket)this.userIds.get(index);
            if (packet.isSelfSigned()) {
                Vector list = new Vector();
                packet.collectSignatures(list);
                Attribute2 current = (Attribute2)list.get(0);
                Attribute2 signature = selfSignature(current.getSigType(), current.getKeyUsage(), validity);
                signature.sign(key, passphrase, this.primaryKey, packet.getUserId());
                packet.setSignature(signature, 2);
            }
        }
    }

    /**
     * Names the key with fingerprint revokerFingerprint (hex) as allowed to revoke this key, in a
     * direct key signature of signatureType by signer; sensitive marks it not to be exported.
     */
    public void addRevoker(PgpKey signer, String passphrase, byte signatureType, String revokerFingerprint, boolean sensitive, String targetKeyId, int keyNumber) {
        this.checkTarget(targetKeyId);
        String hex = revokerFingerprint.trim();
        if (hex.length() != 40) {
            throw new ProtocolException(114, "A revoker is named by its fingerprint.");
        }
        byte[] value = new byte[22];
        value[0] = (byte)(sensitive ? 0xC0 : 0x80);
        for (int index = 0; index < 20; ++index) {
            value[2 + index] = (byte)Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
        }
        Attribute2 signature = newSignature(signatureType);
        signature.addSubpacket(12, value);
        signature.signKey(signer.secretPacket(signer.primaryKey), passphrase, this.primaryKey);
        this.addKeySignature(signature);
    }

    /**
     * Writes the key with its key revocations and no user ids, armored as a public key block.
     */
    public void generateRevocationCert(String keyId, TextBuffer out) {
        TextBuffer packets = new TextBuffer();
        publicPart(this.primaryKey, 6).writeTo(packets);
        int before = packets.length();
        for (int index = 0; index < this.signatures.size(); ++index) {
            Attribute2 signature = ((KeyPacketState)this.signatures.get(index)).getSecretKeyPacket();
            if (signature.getSigType() == 0x20) {
                signature.writeTo(packets);
            }
        }
        if (packets.length() == before) {
            throw new ProtocolException(508, "The key holds no key revocation.");
        }
        ArmorWriter.armor(out, packets.getBytes(), packets.length(), 1);
    }

    /**
     * Protects the secret parts with newPassphrase instead of passphrase, or leaves them
     * unprotected when protect is unset.
     */
    public void changePassphrase(String passphrase, String newPassphrase, boolean protect) {
        this.unlock(passphrase);
        for (int index = -1; index < this.subkeys.size(); ++index) {
            PublicKeyPacket packet = index < 0 ? this.primaryKey : ((UserIdEntry)this.subkeys.get(index)).getKeyPacket();
            if (packet instanceof SecretKeyPacket) {
                protect((SecretKeyPacket)packet, protect ? newPassphrase : "", 0);
            }
        }
    }

    private static void protect(SecretKeyPacket key, String passphrase, int cipher) {
        if (!PgpUtil.isNullOrEmpty(passphrase) && (cipher != 0 || key.getSymmetricAlgorithm() == 0)) {
            key.setSymmetricAlgorithm(cipher != 0 ? cipher : 9);
        }
        key.encryptKey(passphrase);
    }

    /**
     * A new secret key packet with tag, for the public-key algorithm of RFC 4880: RSA of bits,
     * DSA of bits, or an elliptic curve key on curve.
     */
    private static SecretKeyPacket generateKeyPacket(int tag, int algorithm, int bits, String curve) {
        Object material;
        try {
            switch (algorithm) {
                case 1:
                case 2:
                case 3:
                    material = CryptoFacade.generateRsaKey(bits);
                    break;
                case 17:
                    material = CryptoFacade.generateDsaKey(bits);
                    break;
                case 18:
                case 19:
                case 22:
                    material = CryptoFacade.generateEddsaKey(AsymmetricKey.getAlgorithmCode(curve));
                    break;
                default:
                    throw new ProtocolException(109, "Unsupported public-key algorithm: " + algorithm);
            }
        } catch (CryptoException e) {
            throw new ProtocolException(e, 109, e.getMessage());
        }
        SecretKeyPacket key = new SecretKeyPacket();
        key.setTag(tag);
        key.loadKey(material);
        if (algorithm == 2 || algorithm == 3) {
            key.setAlgorithm((byte)algorithm);
        }
        return key;
    }

    /**
     * Adds a new subkey, bound to this key for usageFlags and valid for expiration seconds (0 for
     * ever), protected with passphrase; publicKey, when given, gets its public part too.
     */
    public void addSubkey(String passphrase, String userId, String curve, int algorithm, int bitStrength, int expiration, byte usageFlags, PgpKey publicKey) {
        SecretKeyPacket primary = this.secretPacket(this.primaryKey);
        SecretKeyPacket subkey = generateKeyPacket(7, algorithm, bitStrength, curve);
        protect(subkey, passphrase, primary.getSymmetricAlgorithm());
        Attribute2 binding = newSignature(0x18);
        binding.addSubpacket(27, new byte[] {usageFlags});
        if (expiration != 0) {
            binding.addSubpacket(9, fourBytes(expiration & 0xFFFFFFFFL));
        }
        binding.signKey(primary, passphrase, subkey);
        UserIdEntry entry = new UserIdEntry(this.primaryKey, subkey);
        entry.addSignature(binding);
        this.subkeys.add(entry);
        if (publicKey != null) {
            UserIdEntry publicEntry = new UserIdEntry(publicKey.primaryKey, publicPart(subkey, 14));
            publicEntry.addSignature(binding);
            publicKey.subkeys.add(publicEntry);
        }
    }

    /**
     * A new secret key: a primary key of keyAlgorithm and keyBits for usageFlags, valid for
     * validity seconds (0 for ever), with the user id userId self-signed with hashAlgorithm and the
     * preferred cipher, hash and compression algorithms; with subkeyAlgorithm set, an encryption
     * subkey of subkeyBits valid for subkeyValidity seconds. Unless exportable, the self-signature
     * is marked as not to be exported. With protect, the secret parts are protected with passphrase
     * under cipherAlgorithm.
     */
    public static PgpKey generate(String userId, String passphrase, int keyAlgorithm, byte cipherAlgorithm, byte hashAlgorithm, byte compressionAlgorithm,
                                  int keyBits, byte usageFlags, int validity, int subkeyAlgorithm, int subkeyBits, int subkeyValidity,
                                  boolean exportable, boolean protect) {
        PgpKey key = new PgpKey();
        key.primaryKey = generateKeyPacket(5, keyAlgorithm, keyBits, "");
        SecretKeyPacket primary = (SecretKeyPacket)key.primaryKey;
        String protection = protect ? passphrase : "";
        protect(primary, protection, cipherAlgorithm);
        UserIdData name = new UserIdData();
        byte[] text = userId.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        name.setData(text, text.length);
        UserIdPacket packet = new UserIdPacket();
        packet.setUserId(name);
        Attribute2 signature = selfSignature(0x13, usageFlags, validity & 0xFFFFFFFFL);
        signature.setHashType(hashAlgorithm & 0xFF);
        signature.addSubpacket(11, new byte[] {cipherAlgorithm});
        signature.addSubpacket(21, new byte[] {hashAlgorithm});
        signature.addSubpacket(22, new byte[] {compressionAlgorithm});
        if (!exportable) {
            signature.addSubpacket(4, new byte[] {0});
        }
        signature.sign(primary, passphrase, primary, packet.getUserId());
        packet.setSignature(signature, 2);
        key.userIds.add(packet);
        if (subkeyAlgorithm != 0) {
            key.addSubkey(protection, userId, "", subkeyAlgorithm, subkeyBits, subkeyValidity, (byte)0x0C, null);
        }
        return key;
    }

    /**
     * All packets of the key in their transferable order: primary key, its signatures, each user
     * id with its signatures, each subkey with its signatures.
     */
    private void addPackets(Vector packets) {
        packets.add(this.primaryKey);
        for (int index = 0; index < this.signatures.size(); ++index) {
            packets.add(((KeyPacketState)this.signatures.get(index)).getSecretKeyPacket());
        }
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)this.userIds.get(index);
            AbstractPacket name = new AbstractPacket();
            name.setTag(13);
            name.setValue(userId.getUserId().getData(), userId.getUserId().getLength());
            packets.add(name);
            userId.collectSignatures(packets);
        }
        for (int index = 0; index < this.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
            packets.add(subkey.getKeyPacket());
            packets.addAll(subkey.getSignatures());
        }
    }

    /**
     * Adds the key's packets to packets; with publicOnly, those of its public form.
     */
    public static void collectPackets(PgpKey key, boolean publicOnly, Vector packets) {
        if (publicOnly && key.isSecret()) {
            PgpKey publicKey = new PgpKey();
            key.extractPublicKey(publicKey);
            publicKey.addPackets(packets);
        } else {
            key.addPackets(packets);
        }
    }

    public static void encode(PgpKey key, TextBuffer out) {
        Vector packets = new Vector();
        key.addPackets(packets);
        for (int index = 0; index < packets.size(); ++index) {
            ((AbstractPacket)packets.get(index)).writeTo(out);
        }
    }

    public static void writePacket(PgpKey key, TextBuffer out) {
        encode(key, out);
    }

    public static void writePackets(Vector keys, TextBuffer out) {
        for (int index = 0; index < keys.size(); ++index) {
            encode((PgpKey)keys.get(index), out);
        }
    }

    /**
     * Splits length bytes of data into keys, each starting at a primary key packet (tag 6 or 5),
     * and adds one PgpKeyPair per key to keys. A key that does not parse is reported in errors
     * and skipped when skipInvalid is set; otherwise its error is thrown.
     */
    public static void parseKeys(byte[] data, int length, Vector keys, boolean skipInvalid, StringList errors) {
        int pos = 0;
        while (pos < length) {
            int start = pos;
            pos = nextPacket(data, pos, length);
            while (pos < length && packetTag(data, pos) != 6 && packetTag(data, pos) != 5) {
                pos = nextPacket(data, pos, length);
            }
            PgpKey key = new PgpKey();
            try {
                key.load(data, start, pos);
            } catch (ProtocolException e) {
                if (!skipInvalid) {
                    throw e;
                }
                errors.add(e.getMessage());
                continue;
            }
            PgpKeyPair info = new PgpKeyPair();
            if (key.isSecret()) {
                info.setSecretKey(key);
            } else {
                info.setPublicKey(key);
            }
            keys.add(info);
        }
    }

    /**
     * Reads the packets from start to end, which must begin with the primary key packet.
     */
    void load(byte[] data, int start, int end) {
        UserIdPacket userId = null;
        UserIdEntry subkey = null;
        int pos = start;
        while (pos < end) {
            int next = nextPacket(data, pos, end);
            byte[] packet = new byte[next - pos];
            System.arraycopy(data, pos, packet, 0, packet.length);
            int tag = packetTag(data, pos);
            if (this.primaryKey == null && tag != 6 && tag != 5) {
                throw new ProtocolException(101, "A key must start with a public or secret key packet.");
            }
            switch (tag) {
                case 5:
                case 6:
                    this.primaryKey = tag == 5 ? new SecretKeyPacket() : new PublicKeyPacket();
                    this.primaryKey.load(packet, packet.length);
                    break;
                case 7:
                case 14:
                    PublicKeyPacket keyPacket = tag == 7 ? new SecretKeyPacket() : new PublicKeyPacket();
                    keyPacket.load(packet, packet.length);
                    subkey = new UserIdEntry(this.primaryKey, keyPacket);
                    this.subkeys.add(subkey);
                    userId = null;
                    break;
                case 13:
                    AbstractPacket name = new AbstractPacket();
                    name.load(packet, packet.length);
                    UserIdData data13 = new UserIdData();
                    data13.setData(name.getBodyBytes(), name.getBodyLength());
                    userId = new UserIdPacket();
                    userId.setUserId(data13);
                    this.userIds.add(userId);
                    subkey = null;
                    break;
                case 2:
                    Attribute2 signature = new Attribute2();
                    signature.setData(packet, packet.length);
                    if (subkey != null) {
                        subkey.addSignature(signature);
                    } else if (userId != null) {
                        if (signature.getSigType() >= 0x10 && signature.getSigType() <= 0x13 && this.isIssuer(signature)) {
                            userId.setSignature(signature, 1);
                        } else {
                            userId.appendSignature(signature, 0);
                        }
                    } else {
                        KeyPacketState state = new KeyPacketState();
                        state.setPackets(this.primaryKey, signature);
                        this.signatures.add(state);
                    }
                    break;
                case 12:
                    // A keyring's trust packet holds the owner trust after the key packet and the
                    // validity after a user id, in the low bits of its first byte.
                    if (packet.length > 2 && userId == null && subkey == null) {
                        this.ownerTrust = packet[2] & 0x0F;
                    } else if (packet.length > 2 && userId != null) {
                        this.validityLevel = Math.max(this.validityLevel, packet[2] & 0x0F);
                    }
                    break;
                default:
                    // User attributes (17) are not kept.
                    break;
            }
            pos = next;
        }
    }

    private boolean isIssuer(Attribute2 signature) {
        TextBuffer id = new TextBuffer();
        this.primaryKey.writeKeyId(id);
        return id.equalsBytes(signature.getIssuerKeyId(), 8);
    }

    private static int packetTag(byte[] data, int pos) {
        int first = data[pos] & 0xFF;
        return (first & 0x40) != 0 ? first & 0x3F : (first >> 2) & 0x0F;
    }

    /**
     * The offset just past the packet that starts at pos.
     */
    private static int nextPacket(byte[] data, int pos, int end) {
        int first = data[pos] & 0xFF;
        if ((first & 0x80) == 0 || pos + 1 >= end) {
            throw new ProtocolException(101, "Invalid packet header.");
        }
        int header;
        long body;
        if ((first & 0x40) != 0) {
            int b = data[pos + 1] & 0xFF;
            if (b < 192) {
                header = 2;
                body = b;
            } else if (b < 224) {
                header = 3;
                body = ((b - 192) << 8) + (data[pos + 2] & 0xFF) + 192;
            } else if (b == 255) {
                header = 6;
                body = number(data, pos + 2, 4);
            } else {
                throw new ProtocolException(101, "Partial body lengths are not supported.");
            }
        } else {
            switch (first & 0x03) {
                case 0:
                    header = 2;
                    body = data[pos + 1] & 0xFF;
                    break;
                case 1:
                    header = 3;
                    body = number(data, pos + 1, 2);
                    break;
                case 2:
                    header = 5;
                    body = number(data, pos + 1, 4);
                    break;
                default:
                    header = 1;
                    body = end - pos - 1;
            }
        }
        if (pos + header + body > end) {
            throw new ProtocolException(101, "The packet is shorter than its header says.");
        }
        return (int)(pos + header + body);
    }

    private static long number(byte[] data, int pos, int size) {
        long value = 0;
        for (int index = 0; index < size; ++index) {
            value = (value << 8) | (data[pos + index] & 0xFF);
        }
        return value;
    }
}
